/*
 * Runs a two-player physics brawl on the fisica engine: each player drives a regular polygon, and
 * a player scores whenever the opponent's center leaves the window, until one reaches maxScore.
 * The applet keeps a stack of GameState objects, and every frame and every mouse or key event goes
 * to the state on top. States move the game along through engineChangeState and its siblings. They
 * share the outer fields (the current FWorld, the players array, the chosen side counts and the
 * leaderboard), and each state that needs physics builds a fresh world in setup. Controllers keep
 * shape, fill, density and scale in fields that updateShape copies into a newly built body, so
 * those setters only take effect at the next updateShape.
 */
import fisica.FBody;
import fisica.FContact;
import fisica.FPoly;
import fisica.FWorld;
import fisica.Fisica;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PGraphics;
import processing.core.PVector;

/**
 * Applet entry for the whole game; Processing calls setup once, then draw every frame and the
 * input callbacks as events arrive, and each of these forwards to the current state.
 */
public class Sumogons extends PApplet
{


    /**
     * FIELDS
     */

    Stack   states;

    /**
     * Physics world of the current state. IntroState, NewGameState and PlayState each replace it
     * in setup, so bodies made earlier stay in the world they were added to.
     */
    FWorld  world;


    /**
     * Index 0 is red and index 1 is blue wherever the array is filled. PlayState's scoring treats
     * 1 - index as the opponent, which only works while numPlayers is 2.
     */
    PlayerController[]   players;
    /**
     * Points per player index. It is allocated only in NewGameState.setup, so it survives the
     * PlayState restarts between knock-outs and resets only when side selection for a new match
     * begins.
     */
    int                  []leaderboard;
    /**
     * Side count each player picked during side selection; PlayState reads it to build the bodies
     * for every round.
     */
    int[]                playerSides;

    /**
     * Non-player bodies added by PlayState, such as the central peg, once per round.
     */
    ArrayList<PolygonController> shapes;
    /**
     * Patrolling bodies. IntroState adds two, PlayState calls update on whatever the list holds
     * unless disableEnemyUpdate is set, and findEnemy searches it.
     */
    ArrayList<EnemyController> enemies;

    PFont omnesSem20
        , omnesSem29
        , omnesSem48
    ;

    /**
     * Sizes players, playerSides and leaderboard in setup. The two sets of controls and the 1 -
     * index opponent rule assume it is 2.
     */
    int    numPlayers   = 2;
    /**
     * A player wins as soon as their leaderboard entry reaches this many points.
     */
    int    maxScore     = 3;

    /**
     * numSides is the side count both players start from in side selection; minSides is the lower
     * clamp when changing it, and 999 is the upper one.
     */
    int    numSides     = 3
         , minSides     = 3
    ;

    /**
     * Created in setup: scale is the starting player scale (1,1), up is (0,1) and is what Input
     * copies as its starting heading, and centerOfScreen is the window middle that enemies spin
     * relative to.
     */
    PVector  scale
           , up
           , down
           , left
           , right
           , centerOfScreen
    ;

    /**
     * scaleAdjustFactor is added or taken away each frame while a scale key is held. movementForce
     * is the push a held move key gives, and enemies use it divided by 350. interstitialLengthMs
     * is how long the timed message screens stay up.
     */
    float    scaleAdjustFactor = 0.3f
           , movementForce     = 1000000.0f
           , interstitialLengthMs    = 1000.0f
    ;

    PVector  gWorkVectorA;

    final static boolean DEBUG = false;
    /**
     * When true, PlayState skips the enemy updates.
     */
    boolean disableEnemyUpdate = false;
    /**
     * EVENTS
     */

    public void setup() {
        // The size call runs before anything reads width or height; with 1024x768, centerOfScreen
        // below becomes (512,384).
        size(1024, 768);
        smooth();
        states = new Stack();
        shapes = new ArrayList<PolygonController>();
        enemies = new ArrayList<EnemyController>();
        scale  = new PVector(1.0f, 1.0f);
        up     = new PVector(0.0f, 1.0f);
        down   = new PVector(0.0f,-1.0f);
        left   = new PVector(1.0f, 0.0f);
        right  = new PVector(-1.0f, 0.0f);
        centerOfScreen = new PVector(width / 2, height / 2);

        // The arrays are sized from numPlayers here, so changing numPlayers after setup does not
        // resize them.
        players = new PlayerController[numPlayers];
        playerSides = new int[numPlayers];

        gWorkVectorA = new PVector();

        // loadFont reads these .vlw files from the sketch's data folder.
        omnesSem20 = loadFont("Omnes-Semibold-20.vlw");
        omnesSem29 = loadFont("Omnes-Semibold-29.vlw");
        omnesSem48 = loadFont("Omnes-Semibold-48.vlw");


        // Fisica must be initialised with the applet before any FWorld is constructed.
        // IntroState.setup builds one, so this call has to come before the first state change.
        Fisica.init(this);

        GameState initialState = new IntroState();
        // engineChangeState on the empty stack only pushes and runs setup, which gives the stack
        // its first state before draw ever asks for one.
        engineChangeState(initialState);
    }

    /**
     * Each input callback goes to whichever state is on top at that moment, so input arriving
     * after a state change reaches the new state.
     */
    public void mouseDragged() {
        engineGetState().mouseDragged();
    }

    public void mousePressed() {
        engineGetState().mousePressed();
    }

    public void mouseReleased() {
        engineGetState().mouseReleased();
    }

    public void keyPressed() {
        engineGetState().keyPressed();
    }

    public void keyReleased() {
        engineGetState().keyReleased();
    }

    /**
     * UTILITY
     */

    public
    PApplet getMainInstance() {
        return this;
    }

    /**
     * Matches each enemy's current body by reference and returns null when none match. updateShape
     * swaps in a new body, so a body replaced earlier no longer matches.
     */
    public
    EnemyController findEnemy( FBody myBody ) {
        for( EnemyController enemy : enemies ) {
            if( enemy.getPoly() == myBody) {
                return enemy;
            }
        }
        return null;
    }

    /**
     * engineGetState is fetched separately for update and for draw, so if update changes state,
     * the new state draws in that same frame.
     */
    public void draw() {
        engineGetState().update();
        engineGetState().draw();
    }

    /**
     * ENGINE
     */

    static class PMath {
        /**
         * Same rotation as rotatePVector2D, but it also prints the input, the angle and the result
         * to the console.
         */
        public static PVector rotatePVector2DDebug( PVector _v, float _theta ) {
            PVector p = rotatePVector2D(_v, _theta);
            println( "_v " + _v + " theta " + _theta + " v " + p );
            println("==========");

            return p;
        }
    
        /**
         * Applies the 2D rotation matrix to a copy of _v, leaving the argument unchanged; the
         * angle is in radians. Example: (1,0) rotated by radians(90) gives about (0,1).
         */
        public static PVector rotatePVector2D( PVector _v, float _theta ) {
            PVector v = _v.get();
            // if we assume rotation is clockwise, then we can replace (cos(0),sin(0))
            // with our vector's unit vector
            v.x = _v.x*cos(_theta) - _v.y*sin(_theta);
            // This uses the original _v.x rather than the already rotated v.x, which is why the
            // results are written into a separate copy.
            v.y = _v.x*sin(_theta) + _v.y*cos(_theta);
            return v;
        }
    }

    /**
     * Returns the top state without removing it, or null when the stack is empty.
     */
    public
    GameState engineGetState() {
        if( !states.isEmpty() ) {
            return (GameState) states.peek();
        }
        return null;
    }

    /**
     * Replaces the top state: the old one gets cleanup, not pause, and is dropped. The new state
     * is pushed before its setup runs, so engineGetState already returns it during setup.
     */
    public void engineChangeState( GameState _state ) {
        if( !states.isEmpty() ) {
            ((GameState)states.peek()).cleanup();
            states.pop();
        }

        states.push(_state);
        _state.setup();
    }

    /**
     * Stacks a state over the current one, which gets pause and stays below for a later
     * enginePopState.
     */
    public
    void enginePushState( GameState _state ) {
        if( !states.isEmpty() ) {
            ((GameState)states.peek()).pause();
        }
        states.push(_state);
        _state.setup();
    }

    /**
     * Cleans up and removes the top state, then calls resume on the state beneath it with the
     * removed state. With one state or none on the stack, nothing is resumed.
     */
    public
    void enginePopState() {
        GameState gameState = null;

        if( !states.isEmpty() ) {
            gameState = (GameState) states.peek();
            gameState.cleanup();
            states.pop();
        }

        if( !states.isEmpty() ) {
            ((GameState) states.peek()).resume(gameState);
        }
    }

    /**
     * Cleans up and pops every state from top to bottom, then installs _state through
     * engineChangeState, which on the now-empty stack only pushes it and runs setup.
     */
    public
    void engineResetToState( GameState _state ) {
        if( !states.isEmpty() ) {
            // stackDepth is read again after each pop, so the loop stops exactly when the stack is
            // empty.
            int stackDepth = states.size();
            while( stackDepth > 0 ) {
                ((GameState) states.peek()).cleanup();
                states.pop();
                stackDepth = states.size();
            }
        }
        engineChangeState(_state);
    }

    /**
     * OTHER
     */

    class Stack extends ArrayList {
        /**
         * Appends to the list, so the top of the stack is its last element.
         */
        public
        void push ( Object object ) {
            add(object);
        }

        /**
         * Removes and returns the last element. On an empty list it returns null and changes
         * nothing.
         */
        public
        Object pop() {
            int lastElementIndex = lastElementIndex();
            Object object = null;

            if( lastElementIndex >= 0) {
                object = get( lastElementIndex );
                remove( lastElementIndex );
            }
            return object;
        }

        /**
         * Returns the last element without removing it, or null when the list is empty.
         */
        public
        Object peek() {
            int lastElementIndex = lastElementIndex();
            Object object = null;

            if( lastElementIndex >= 0 ) {
                object = get( lastElementIndex );
            }
            return object;
        }

        /**
         * Gives -1 for an empty list, which pop and peek test for.
         */
        private
        int lastElementIndex() {
            return size() - 1;
        }
    }

    /**
     * Base state whose hooks all do nothing. setup runs on entry, cleanup on removal, pause and
     * resume around a push and pop, update then draw every frame, plus the input callbacks.
     * Subclasses override only what they need.
     */
    class GameState {

        public void setup()   {}
        public void cleanup() {}
        public void pause()   {}
        public void resume( GameState fromState ) {}
        public void update()  {}
        public void draw()    {}

        public void mouseDragged()  {}
        public void mousePressed()  {}
        public void mouseReleased() {}
        public void keyPressed()    {}
        public void keyReleased()   {}
    }

    /**
     * Title screen with two patrolling enemies in a walled world. Releasing Return, Enter or space
     * moves on to the instructions.
     */
    class IntroState extends GameState {
        public void setup() {
            // A fresh world with no gravity and walls on the window edges with restitution 0.5, so
            // the enemies bounce and stay on screen.
            world = new FWorld();
            world.setGrabbable(false);
            world.setGravity(0.0f, 0.0f);
            world.setEdges();
            world.setEdgesRestitution(0.5f);

            // Position and fill are set before updateShape because the body copies those fields
            // only when it is built; updateShape also adds the body to this world.
            EnemyController blob = new EnemyController(3,58f,world);
            blob.setPosition(width/3, height/3);
            blob.setFill(new PVector(255.0f,0.0f,0.0f));
            blob.updateShape();
            // Both enemies go into the shared list and stay there when this state is replaced.
            enemies.add(blob);

            EnemyController player = new EnemyController(5,50.0f,world);
            player.setPosition(width/3+100, height/3);
            player.setFill(new PVector(0.0f,0.0f,255.0f));
            player.updateShape();
            enemies.add(player);
        }

        public void cleanup() {
        }

        public void pause() {
        }

        public void resume(GameState fromState) {
        }

        /**
         * Enemies set their forces first so that this frame's step applies them.
         */
        public void update() {
            for( EnemyController enemy : enemies ) {
                enemy.update();
            }
            world.step();
        }

        public void draw() {
            background(99);

            world.draw();

            textAlign(CENTER);
            fill(255);

            textFont(omnesSem48);
            text("SumoGONS!", width / 2, 200);
            textFont(omnesSem29);
            text("by Sam Example\nfor GDC Pirate Kart 2012", width / 2, 300);

            text("Press Space", width / 2, height / 2 + 300);
        }

        public void mouseDragged() {
        }

        public void mousePressed() {
        }

        public void mouseReleased() {
        }

        public void keyPressed() {
        }

        /**
         * This screen advances on key release, so the press that ended it is already over by the
         * time InstructionState, which reacts to presses, is on top.
         */
        public void keyReleased() {
            if (RETURN == key || ENTER == key || ' ' == key) {
                engineChangeState( new InstructionState() );
            }
        }
    }

    /**
     * Controls screen; Return, Enter or space goes on to the side-selection state that the
     * constructor creates.
     */
    class InstructionState extends GameState {
        String message;
        /**
         * Built once in the constructor, so every advance from this instance uses the same
         * NewGameState object.
         */
        GameState nextState;
        /**
         * When true, goToNextState clears the whole stack instead of replacing only the top.
         */
        boolean resetStateStack = false;
        int backgroundColor = color(66);
        /**
         * Added to height/2 to place the text block; -50 puts the first rules line at y 334 on a
         * 768-pixel window.
         */
        int verticalOffset = -50;

        InstructionState() {
            super();
            nextState = new NewGameState();
        }

        public void setup() {
        }

        public void draw() {
            smooth();
            background(backgroundColor);
            textAlign(CENTER);
            fill(255);

            textFont(omnesSem48);
            text("SumoGONS!", width / 2, 200);
            textFont(omnesSem29);
            text("Knock the other player's center off the screen 3 times to win.", width / 2,height / 2 + verticalOffset);
            text("Red moves with arrow keys, changes shape with IJKL keys.", width / 2,height / 2 + verticalOffset + 100);
            text("Blue moves with WASD keys, changes shape with TFGH keys.", width / 2,height / 2 + verticalOffset + 200);

            text("Press space to start.", width / 2, height / 2 + verticalOffset + 300);
        }

        public void mousePressed() {
        }

        public void goToNextState() {
            if( resetStateStack ) {
                engineResetToState(nextState);
            } else {
                engineChangeState(nextState);
            }
        }

        public void keyPressed() {
            if (RETURN == key || ENTER == key || ' ' == key) {
                goToNextState();
            }
        }
    }

    /**
     * Side-selection screen: each player changes their polygon's side count and sees the preview
     * body rebuilt live before the round starts.
     */
    class NewGameState extends GameState {
        int backgroundColor = color(66);
        int verticalOffset = -50;

        public void setup() {
            // This new zeroed leaderboard is what resets the scores between matches; the PlayState
            // rounds keep reusing it.
            leaderboard = new int[numPlayers];
            world = new FWorld();
            world.setGrabbable(false);
            world.setGravity(0.0f, 0.0f);
            // The window-edge walls keep the preview bodies in view.
            world.setEdges();
            world.setEdgesRestitution(0.5f);

            // Both players start again from numSides, so the counts picked for the previous match
            // are discarded.
            for( int i = 0; i <numPlayers; ++i ) {
                playerSides[i] = numSides;
            }

            // Preview bodies are sized from numSides; updateShape builds each body and adds it to
            // the world.
            PlayerController redPlayer = new PlayerController(numSides, 50.0f, world );
            redPlayer.setPosition(width/2 - 100, height/2 + 100);
            redPlayer.setScale(scale.x, scale.y);
            redPlayer.setFill(new PVector(255.0f,0.0f,0.0f));
            redPlayer.updateShape();
            redPlayer.tag = "Red";
            players[0] = redPlayer;

            PlayerController bluePlayer = new PlayerController(numSides, 50.0f, world);
            bluePlayer.setPosition(width/2 + 100, height/2 + 100);
            bluePlayer.setScale(scale.x, scale.y);
            bluePlayer.setFill(new PVector(0.0f,0.0f,255.0f));
            bluePlayer.updateShape();
            bluePlayer.tag = "Blue";
            players[1] = bluePlayer;
        }

        public void cleanup() {}

        public void pause() {
        }

        public void resume(GameState fromState) {
        }

        /**
         * Rebuilds each preview body every frame from playerSides, so a key press shows on the
         * next frame. A new body takes over the old one's position and motion.
         */
        public void update() {
            world.step();

            for( int i = 0; i < numPlayers; ++i ) {
                PlayerController player = players[i];
                player.setNumSides(playerSides[i]);
                player.updateShape();
            }
        }

        public void draw() {
            background(backgroundColor);
            world.draw();

            textFont(omnesSem48);
            textAlign(CENTER);
            fill(255);
            text("Choose your sides!", width / 2, height / 2 - 100);

            textFont(omnesSem29);
            text("Red: Left & right arrow keys to select sides", width / 2,height / 2 + 200);
            text("Blue: A&D keys to select sides", width / 2,height / 2 + 250);

            text("Space to play", width / 2, height / 2 + 300);
            world.draw(getMainInstance());
        }

        public void mouseDragged() {
        }

        public void mousePressed() {
        }

        public void mouseReleased() {
        }

        /**
         * Red uses the coded LEFT and RIGHT arrow keys, blue the lowercase letters a and d. Each
         * change is clamped to [minSides, 999], so pressing left at 3 sides stays at 3.
         */
        public void keyPressed() {
            if( CODED == key ) {
                if( LEFT == keyCode ) {
                    playerSides[0] = playerSides[0] - 1;
                    playerSides[0] = constrain( playerSides[0], minSides, 999 );
                } else if( RIGHT == keyCode ) {
                    playerSides[0] = playerSides[0] + 1;
                    playerSides[0] = constrain( playerSides[0], minSides, 999 );
                }
            } else if (RETURN == key || ENTER == key || ' ' == key) {
                // The timed screen shows Fight! for interstitialLengthMs and then replaces itself
                // with a new PlayState, which reads playerSides in its setup.
                engineChangeState(new InterstitialState("Fight!",new PlayState(),interstitialLengthMs));
            } else if ('a' == key) {
                playerSides[1] = playerSides[1] - 1;
                playerSides[1] = constrain( playerSides[1], minSides, 999 );
            } else if ('d' == key) {
                playerSides[1] = playerSides[1] + 1;
                playerSides[1] = constrain( playerSides[1], minSides, 999 );
            }
        }

        public void keyReleased() {
        }
    }

    /**
     * One round: builds both players from playerSides and a heavy central peg, turns held keys
     * into force, spin and scale each frame, and ends the round when a player's center leaves the
     * window.
     */
    class PlayState extends GameState
    {
        public void setup()
        {
            // Unlike the intro and side-selection worlds, this one has no setEdges call, so bodies
            // can leave the window, and the knock-out test in update depends on that.
            world = new FWorld();
            world.setGrabbable(false);
            world.setGravity(0.0f, 0.0f);
            world.setEdgesRestitution(0.5f);
            // RADIUS mode makes PlayerController.draw use centerDotRadius as a radius.
            ellipseMode(RADIUS);


            PlayerController redPlayer = new PlayerController(playerSides[0], 50.0f, world );
            redPlayer.setPosition(width/2 - 100, height/2 - 100);
            redPlayer.setScale(scale.x, scale.y);
            redPlayer.setFill(new PVector(255.0f,0.0f,0.0f));
            redPlayer.updateShape();
            redPlayer.tag = "Red";

            // Bindings are written into the player's own Input and then set back on the player.
            // Red moves with the arrow keys, resets scale with '/', and stretches with i, j, k and
            // l.
            Input input = redPlayer.getInput();
            input.CENTER_KEY = new Key('/');
            // Arrow and modifier bindings are coded Keys compared by keyCode. Letter bindings are
            // compared by character, so they match only the exact case given.
            input.UP_KEY = new Key(UP,true);
            input.DOWN_KEY = new Key(DOWN,true);
            input.LEFT_KEY = new Key(LEFT,true);
            input.RIGHT_KEY = new Key(RIGHT,true);
            input.SCALE_MOD_KEY = new Key(ALT,true);
            input.SCALE_X_NEGATIVE_KEY = new Key('j');
            input.SCALE_X_POSITIVE_KEY = new Key('l');
            input.SCALE_Y_NEGATIVE_KEY = new Key('k');
            input.SCALE_Y_POSITIVE_KEY = new Key('i');
            redPlayer.setInput(input);

            players[0] = redPlayer;

            PlayerController bluePlayer = new PlayerController(playerSides[1], 50.0f, world);
            bluePlayer.setPosition(width/2 + 100, height/2 + 100);
            bluePlayer.setScale(scale.x, scale.y);
            bluePlayer.setFill(new PVector(0.0f,0.0f,255.0f));
            bluePlayer.updateShape();
            bluePlayer.tag = "Blue";

            Input blueInput = bluePlayer.getInput();
            blueInput.CENTER_KEY = new Key('c');
            blueInput.UP_KEY = new Key('w');
            blueInput.DOWN_KEY = new Key('s');
            blueInput.LEFT_KEY = new Key('a');
            blueInput.RIGHT_KEY = new Key('d');
            blueInput.SCALE_MOD_KEY = new Key(SHIFT,true);
            blueInput.SCALE_X_NEGATIVE_KEY = new Key('f');
            blueInput.SCALE_X_POSITIVE_KEY = new Key('h');
            blueInput.SCALE_Y_NEGATIVE_KEY = new Key('g');
            blueInput.SCALE_Y_POSITIVE_KEY = new Key('t');
            bluePlayer.setInput(blueInput);

            players[1] = bluePlayer;

            // A square of radius 25 at the window center. Density is set before updateShape
            // because the body reads density only when it is built, and the very large value makes
            // the peg hard to shove.
            PolygonController peg = new PolygonController(4, 25.0f, world);
            peg.setPosition(width/2,height/2);
            peg.setScale(scale.x, scale.y);
            peg.tag = "peg";
            peg.setDensity(10000000000.0f);
            peg.updateShape();
            shapes.add(peg);

        }

        public void cleanup() {
        }

        public void pause() {
        }

        public void resume(GameState fromState) {
        }

        /**
         * For each player, held keys become force, spin and scale. Then the enemies update, then
         * the knock-out check runs, then the world takes one physics step.
         */
        public void update()
        {
            for( PlayerController player : players ) {
                Input input = player.getInput();

                float
                    centripetalForce = 0.0f
                  , forwardForce = 0.0f
                ;
                // Up gives -movementForce and down +movementForce; when both are held, up wins.
                if( input.upKeyDown )
                {
                    forwardForce = -movementForce;
                }
                else if( input.downKeyDown )
                {
                    forwardForce = movementForce;
                }

                // Spin is an angular velocity of turnMagnitude converted to radians, so 135 gives
                // about 2.36. With neither key held it is set to 0, so turning stops at once.
                if( input.rightKeyDown )
                {
                    input.rotation = radians( player.turnMagnitude );
                }
                else if( input.leftKeyDown )
                {
                    input.rotation = radians( -player.turnMagnitude );
                }
                else {
                    input.rotation = radians( 0.0f );
                }

                // getScale returns a copy, so the changes below reach the player only through
                // setScale, which may reject them. A rejected value is read again next frame from
                // the unchanged scale.
                PVector playerScale = player.getScale();
                // Input sets the flag of opposite sign for each scale binding, so holding red's j
                // (bound as X negative) raises scale.x by 0.3 each frame: 1.0, 1.3, 1.6.
                if( input.scaleXNegativeKeyDown )
                {
                    playerScale.x -= scaleAdjustFactor;
                }
                else if( input.scaleXPositiveKeyDown )
                {
                    playerScale.x += scaleAdjustFactor;
                }
                if( input.scaleYNegativeKeyDown )
                {
                    println(player + "scaleY-");
                    playerScale.y -= scaleAdjustFactor;
                }
                else if( input.scaleYPositiveKeyDown )
                {
                    playerScale.y += scaleAdjustFactor;
                }
                player.setScale(playerScale.x,playerScale.y);

                // Resetting comes after the adjustments, so the center key overrides any scale key
                // held in the same frame.
                if( input.centerKeyDown ) {
                    player.resetScale();
                }
                // Because the body is rebuilt every frame, the force and spin applied next go onto
                // the new body.
                player.updateShape();
                // centripetalForce, always 0 in this method, is the heading component and
                // forwardForce is the heading-normal component. At rotation 0 the normal is (0,1),
                // so holding up gives (0,-1000000), toward the polygon's top vertex.
                player.setRelativeForce(centripetalForce, forwardForce);
                player.update();
            }

            if( !disableEnemyUpdate ) {
                for( EnemyController enemy : enemies ) {
                    enemy.update();
                }
            }

            // A player is out when its center leaves [0,width] x [0,height]. The point goes to
            // index 1 - playerIdx, so red leaving the window scores for blue.
            for( int playerIdx = 0; playerIdx < numPlayers; ++playerIdx )
            {
                PlayerController player = players[playerIdx];
                PVector playerPosition = player.getPosition();

                if( playerPosition.x > width || playerPosition.x < 0 || playerPosition.y > height || playerPosition.y < 0 ) {
                    println( width + "," + height );
                    println( playerPosition );

                    // player has been knocked off screen. increase score for opponent.
                    leaderboard[1 - playerIdx] = leaderboard[1 - playerIdx] + 1;

                    boolean gameOver = false;
                    int winnerIdx = -1;

                    // Every entry is checked, and the last one at maxScore is taken as the winner,
                    // so if both reach it in the same frame the higher index is named.
                    for( int leaderboardIdx = 0; leaderboardIdx < numPlayers; ++leaderboardIdx )
                    {
                        if( leaderboard[leaderboardIdx] >= maxScore )
                        {
                            gameOver = true;
                            winnerIdx = leaderboardIdx;
                        }
                    }

                    if( gameOver )
                    {
                        // This screen has no timer and waits for Return, Enter or space. It then
                        // starts side selection, which allocates a fresh leaderboard.
                        engineChangeState(new InterstitialState(players[winnerIdx] + " wins game!",new NewGameState()));
                    }
                    else
                    {
                        // Otherwise two timed screens of interstitialLengthMs each run in turn,
                        // first the knock-out message and then Fight!, before a new PlayState
                        // rebuilds the round with the scores kept.
                        engineChangeState(new InterstitialState(player + " was knocked out!", new InterstitialState("Fight!",new PlayState(),interstitialLengthMs),interstitialLengthMs));
                    }
                }
            }
            // InterstitialState.setup leaves world unchanged, so even after a knock-out this still
            // steps the round's world once.
            world.step();
        }

        /**
         * world.draw renders all the bodies, and each player's center dot is then drawn on top.
         */
        public void draw()
        {
            background(66);
            world.draw(getMainInstance());

            for( PlayerController player : players ) {
                player.draw();
            }
        }

        public void mouseDragged() {
        }

        public void mousePressed()
        {
        }

        public void mouseReleased()
        {
        }

        /**
         * Builds one Key from the event and passes it to both players' Inputs; an Input ignores
         * keys it has no binding for.
         */
        public void keyPressed()
        {
            Key key_ = new Key(key,keyCode);
            for( PlayerController player : players )
            {
                Input input = player.getInput();
                input.keyPressed(key_);
                player.setInput(input);
            }
        }

        public void keyReleased()
        {
            // Release clears the flag that the press set, so each flag stays set for as long as
            // its key is held.
            Key key_ = new Key(key,keyCode);
            for( PlayerController player : players )
            {
                Input input = player.getInput();
                input.keyReleased(key_);
                player.setInput(input);
            }
        }
    }

    /**
     * Message screen that hands over to nextState after displayLengthMs, or sooner when Return,
     * Enter or space is pressed.
     */
    class InterstitialState extends GameState {
        String message;
        GameState nextState;
        boolean resetStateStack = false;
        int backgroundColor = color(66);
        int verticalOffset = -50;
        /**
         * A negative value, -1 by default, means no timer, and the screen waits for a key. Only
         * the constructor taking a float sets it.
         */
        float displayLengthMs = -1;
        /**
         * 0 means the timer has not started yet; the first update records the start time.
         */
        float displayStartMs = 0;

        InterstitialState( String _message, GameState _nextState, boolean _resetStateStack, int _backgroundColor ) {
            super();
            message = _message;
            nextState = _nextState;
            resetStateStack = _resetStateStack;
            backgroundColor = _backgroundColor;
        }

        InterstitialState( String _message, GameState _nextState, boolean _resetStateStack ) {
            super();
            message = _message;
            nextState = _nextState;
            resetStateStack = _resetStateStack;
        }

        /**
         * Java picks this overload for an int third argument and the float one below for a float,
         * so passing 1000 instead of 1000.0f would move the text rather than set a timer.
         */
        InterstitialState( String _message, GameState _nextState, int _verticalOffset ) {
            super();
            message = _message;
            nextState = _nextState;
            verticalOffset = _verticalOffset;
        }

        InterstitialState( String _message, GameState _nextState, float _displayLengthMs ) {
            super();
            message = _message;
            nextState = _nextState;
            displayLengthMs = _displayLengthMs;
        }

        InterstitialState( String _message, GameState _nextState ) {
            super();
            message = _message;
            nextState = _nextState;
        }

        public void setup() {
        }

        /**
         * Example with 1000 ms: the first update stores millis(), and the first later frame more
         * than 1000 ms after that calls goToNextState.
         */
        public void update() {
            if( displayLengthMs >= 0) {
                if( displayStartMs == 0 ) {
                    displayStartMs = millis();
                } else {
                    if( millis() - displayStartMs > displayLengthMs ) {
                        goToNextState();
                    }
                }
            }
        }

        public void draw() {
            smooth();
            background(backgroundColor);
            textFont(omnesSem48);
            textAlign(CENTER);
            fill(255);

            text(message, width / 2, height / 2 + verticalOffset);
        }

        public void mousePressed() {
        }

        /**
         * With resetStateStack set, the whole stack is cleared first; otherwise only this screen
         * is replaced.
         */
        public void goToNextState() {
            if( resetStateStack ) {
                engineResetToState(nextState);
            } else {
                engineChangeState(nextState);
            }
        }

        /**
         * A key press skips the wait on timed screens as well.
         */
        public void keyPressed() {
            if (RETURN == key || ENTER == key || ' ' == key) {
                goToNextState();
            }
        }
    }

    /**
    * OTHER UTILITY
    */
    class Key
    {
        /**
         * True when the key is identified by keyCode (arrows, modifiers) rather than by its
         * character.
         */
        boolean   coded
        ;
        char      myKey
        ;
        int       myKeyCode
        ;

        /**
         * Unbound placeholder: not coded, with character 0 and keyCode 0.
         */
        Key() {
            coded   = false;
            myKey   = 0;
            myKeyCode = 0;
        }

        /**
         * Character binding; myKeyCode keeps its default of 0.
         */
        Key( char _key ) {
            coded = false;
            myKey = _key;
        }

        /**
         * coded is taken from the applet's current key field rather than from _key. PlayState
         * passes that same key, so for its events coded is true exactly for coded keys such as the
         * arrows.
         */
        Key( char _key, int _keyCode )
        {
            coded   = (CODED == key);
            myKey = _key;
            myKeyCode = _keyCode;
        }

        /**
         * keyCode binding; myKey keeps its default of 0. Passing false only prints a notice and
         * leaves an uncoded key with character 0.
         */
        Key( int _keyCode, boolean _coded ) {
            coded = _coded;
            myKeyCode = _keyCode;
            
            if( !coded ) {
                println( "Unexpected invocation of Key(int, boolean) with boolean set to false. Continuing." );
            }
        }


        /**
         * Compares keyCode when both keys are coded and the character when neither is; a coded key
         * never matches an uncoded one. This overloads rather than overrides Object.equals, so
         * collections do not use it. Example: Key(UP,true) matches an up-arrow event, while
         * Key('w') matches only a lowercase w.
         */
        public
        boolean equals( Key _key )
        {
            if (coded && _key.coded) {
                if( myKeyCode == _key.myKeyCode ) {
                    return true;
                }
            } else if (!coded && !_key.coded) {
                if( myKey == _key.myKey ) {
                    return true;
                }
            }

            return false;
        }
        public
        String toString() {
            return new StringBuilder("Key : ").append( myKey    )
                .append(" KeyCode : "       ).append( myKeyCode )
                .append(" Coded : "         ).append( coded     ).toString()
            ;
        }
    }

    class Input
    {
        /**
         * Held-state flags that setKeyDown updates and PlayState reads every frame.
         */
        boolean   useMouse         = false
                , centerKeyDown    = false
                , upKeyDown        = false
                , downKeyDown      = false
                , leftKeyDown      = false
                , rightKeyDown     = false
                , scaleXNegativeKeyDown = false
                , scaleXPositiveKeyDown = false
                , scaleYNegativeKeyDown = false
                , scaleYPositiveKeyDown = false
                , scaleModKeyDown = false
        ;
        /**
         * Starts as a copy of the outer up vector (0,1).
         */
        PVector   heading
        ;
        /**
         * Angular velocity in radians; PlayState writes it and PlayerController.update applies it
         * to the body.
         */
        float     rotation
        ;

        /**
         * Bindings each player receives in PlayState.setup; until then each one is the placeholder
         * Key().
         */
        Key      CENTER_KEY
               , UP_KEY
               , DOWN_KEY
               , LEFT_KEY
               , RIGHT_KEY
               , SCALE_MOD_KEY
               , SCALE_X_POSITIVE_KEY
               , SCALE_X_NEGATIVE_KEY
               , SCALE_Y_POSITIVE_KEY
               , SCALE_Y_NEGATIVE_KEY
        ;

        /**
         * Reads the outer up field, so an Input can only be built after the applet's setup has
         * created it.
         */
        Input() {
            super();
            heading    = up.get();
            CENTER_KEY = new Key();
            UP_KEY     = new Key();
            DOWN_KEY   = new Key();
            LEFT_KEY   = new Key();
            RIGHT_KEY  = new Key();
            SCALE_MOD_KEY  = new Key();
            SCALE_X_POSITIVE_KEY = new Key();
            SCALE_X_NEGATIVE_KEY = new Key();
            SCALE_Y_POSITIVE_KEY = new Key();
            SCALE_Y_NEGATIVE_KEY = new Key();
        }

        /**
         * Copies the held flags and shares the same Key objects by reference.
         */
        Input( Input _i ) {
            super();
            scaleModKeyDown = _i.scaleModKeyDown;
            upKeyDown       = _i.upKeyDown;
            downKeyDown     = _i.downKeyDown;
            leftKeyDown     = _i.leftKeyDown;
            rightKeyDown    = _i.rightKeyDown;
            scaleXNegativeKeyDown = _i.scaleXNegativeKeyDown;
            scaleXPositiveKeyDown = _i.scaleXPositiveKeyDown;
            scaleYNegativeKeyDown = _i.scaleYNegativeKeyDown;
            scaleYPositiveKeyDown = _i.scaleYPositiveKeyDown;

            CENTER_KEY = _i.CENTER_KEY;
            UP_KEY       = _i.UP_KEY;
            DOWN_KEY     = _i.DOWN_KEY;
            LEFT_KEY     = _i.LEFT_KEY;
            RIGHT_KEY    = _i.RIGHT_KEY;
            SCALE_MOD_KEY = _i.SCALE_MOD_KEY;
            SCALE_X_POSITIVE_KEY = _i.SCALE_X_POSITIVE_KEY;
            SCALE_X_NEGATIVE_KEY = _i.SCALE_X_NEGATIVE_KEY;
            SCALE_Y_POSITIVE_KEY = _i.SCALE_Y_POSITIVE_KEY;
            SCALE_Y_NEGATIVE_KEY = _i.SCALE_Y_NEGATIVE_KEY;
        }

        public void keyPressed( Key key ) {
            setKeyDown( key, true );
        }

        public void keyReleased( Key key ) {
            setKeyDown( key, false );
        }

        /**
         * The first binding in this chain that equals the key wins, so a key bound twice only
         * drives the earlier flag. The scale bindings are paired crosswise: each negative key sets
         * the positive flag and each positive key sets the negative flag.
         */
        private
        void setKeyDown( Key key, boolean isDown ) {
            if( CENTER_KEY.equals(key) ) {
                centerKeyDown = isDown;
            } else if (UP_KEY.equals(key)) {
                upKeyDown    = isDown;
            } else if (DOWN_KEY.equals(key)) {
                downKeyDown    = isDown;
            } else if (LEFT_KEY.equals(key)) {
                leftKeyDown    = isDown;
            } else if (RIGHT_KEY.equals(key)) {
                rightKeyDown    = isDown;
            } else if (SCALE_MOD_KEY.equals(key)) {
                scaleModKeyDown = isDown;
            } else if (SCALE_X_NEGATIVE_KEY.equals(key)) {
                scaleXPositiveKeyDown    = isDown;
            } else if (SCALE_X_POSITIVE_KEY.equals(key)) {
                scaleXNegativeKeyDown    = isDown;
            } else if (SCALE_Y_NEGATIVE_KEY.equals(key)) {
                scaleYPositiveKeyDown    = isDown;
            } else if (SCALE_Y_POSITIVE_KEY.equals(key)) {
                scaleYNegativeKeyDown    = isDown;
            }
        }
    }

    /**
     * Owns one fisica body built as a regular polygon of numSides vertices at radius, stretched by
     * scale. Settings live in fields, and updateShape copies them into a new body and swaps it
     * into the world.
     */
    class PolygonController
    {
        /**
         * Null until the first updateShape, and replaced by every later call.
         */
        Polygon  poly;
        FWorld   world;
        int      numSides
        ;
        float    radius
        ;

        /**
         * defaultScale is what resetScale restores. position is both the spawn point and a cache
         * that getPosition refreshes, and heading is a cache that getHeading refreshes.
         */
        PVector  defaultScale
               , scale
               , position
               , heading
        ;
        /**
         * Gain that EnemyController uses for its spin; EnemyController sets it to 4.
         */
        float    turnSpeed = 7.0f
        ;

        boolean   invincible = true
        ;
        int       health = 50
        ;

        PVector   fillColor
        ;

        String    tag
        ;

        final static
        float centerDotRadius = 3;

        boolean   isStatic = false
        ;

        float     density = 10.0f
               , deltaTime = 0
               , lastUpdate = 0
        ;

        /**
         * scaleLimit: setScale rejects any x/y ratio within 0.02 of zero.
         */
        final static
        float     polyCalcRotationOffset = -HALF_PI //polygon calculation will always start at the right, so rotate it so it starts at top.
               , scaleLimit = .02f
        ;

        /**
         * Scratch vectors reused by setRelativeForce and updateShape to avoid allocating; values
         * built on them must be used before the next call overwrites them.
         */
        PVector   workVectorA,workVectorB,workVectorC
        ;

        PolygonController( int _numSides, float _radius ) {
            construct(_numSides,_radius,null);
        }

        PolygonController( int _numSides, float _radius, FWorld _world ) {
            construct(_numSides,_radius,_world);
        }

        /**
         * Shared by both constructors. No body is built here, so callers run updateShape before
         * anything touches poly. A null world leaves the body out of any world.
         */
        public void construct( int _numSides, float _radius, FWorld _world ) {
            defaultScale = new PVector(1.f,1.f);
            scale    = new PVector(1.f,1.f);
            position = new PVector();
            heading  = new PVector();
            fillColor= new PVector(120,30,90);

            workVectorA = new PVector();
            workVectorB = new PVector();
            workVectorC = new PVector();

            numSides = _numSides;
            radius     = _radius;

            if( _world != null ) {
                setWorld(_world);
            }
        }

        /**
         * Works before any body exists, because the stored position is what updateShape uses to
         * place the first body.
         */
        public void setPosition( float x, float y ) {
            position.x = x; position.y = y;
            if( poly != null ) {
                poly.setPosition(x,y);
            }
        }

        /**
         * Returns the position field itself after refreshing it from the body, so a caller that
         * edits the result changes the stored spawn point.
         */
        public PVector getPosition() {
            if( poly != null ) {
                position.x = poly.getX(); position.y = poly.getY();
            }
            return position;
        }

        /**
         * Unit vector (cos r, sin r) of the body's rotation r, so rotation 0 points along +x.
         * Without a body it returns the last value, (0,0) at first.
         */
        public PVector getHeading() {
            if( poly != null ) {
                float rotation = poly.getRotation();
                heading.x = cos( rotation );
                heading.y = sin( rotation );
            }
            return heading;
         }

         /**
          * Rotates the cached heading field by 90 degrees without refreshing it from the body, so
          * it reflects the last getHeading call; from (1,0) it gives about (0,1).
          */
         public
         PVector getHeadingNormal() {
            return PMath.rotatePVector2D( heading, radians(90) );
         }

         /**
          * Takes effect at the next updateShape.
          */
         public
         void setNumSides( int _numSides ) {
            numSides = _numSides;
        }

         /**
          * Returns a copy, so edits to it take effect only through setScale.
          */
         public
         PVector getScale() {
            return scale.get();
         }

         public
         void resetScale() {
             setScale(defaultScale.x,defaultScale.y);
         }

         public
         void setScale(float _scale) {
             setScale(_scale,_scale);
         }

         /**
          * Accepts the pair only when x/y lies between -33 and 33 and is more than 0.02 away from
          * zero; otherwise the current scale stays as it is, with no notice. For example, (1,0.1)
          * gives a ratio of 10 and is kept, (1,0.02) gives 50 and is dropped, and (0,1) gives 0
          * and is dropped. A zero y gives an infinite or NaN ratio, and both fail the checks.
          */
         public
         void setScale(float _scaleX, float _scaleY) {
             float scaleRatio = _scaleX/_scaleY;
             // 33:1 is the max ratio
             if( isFurtherThan(scaleRatio, 0.0f, scaleLimit) && scaleRatio < 33.0f && scaleRatio > -33.0f ) {
                 scale.x = _scaleX;
                 scale.y = _scaleY;
             }
        }

        /**
         * The test is strictly greater, so a value exactly distance away does not count as
         * further.
         */
        public
        boolean isFurtherThan( float value, float from, float distance ) {
            if( abs(value - from) > distance ) {
                return true;
            }
            return false;
        }

        /**
         * Needs an existing body. The force goes onto the current body, and updateShape carries it
         * over to the next one.
         */
        public
        void setForce( float fx, float fy ) {
            poly.setForce( fx, fy );
        }

        /**
         * Combines heading times forwardFx with the heading normal times sideFx into one
         * world-space force. getHeadingNormal runs before getHeading refreshes the cache, so the
         * side direction comes from the heading read on the previous call.
         */
        public
        void setRelativeForce( float forwardFx, float sideFx ) {
            PVector sideDirection = getHeadingNormal();
            PVector heading = getHeading();
            workVectorA.x = heading.x;
            workVectorA.y = heading.y;
            workVectorB.x = sideDirection.x;
            workVectorB.y = sideDirection.y;
            workVectorA.mult(forwardFx);
            workVectorB.mult(sideFx);
            PVector transformedForce = PVector.add(workVectorA,workVectorB);
            poly.setForce(transformedForce.x, transformedForce.y);
        }

        public
        void setWorld( FWorld w ) {
            world = w;
        }

        public
        void setStatic( boolean s ) {
            isStatic = s;
        }

        /**
         * Requires both world and poly to be set.
         */
        public
        void addToWorld() {
            world.add(poly);
        }

        public
        void setFill( PVector _fillColor ) {
            fillColor = _fillColor;
        }

        public
        FPoly getPoly() {
            return poly;
        }

        public
        boolean isInvincible() {
            return invincible;
        }

        /**
         * Read when updateShape builds the next body.
         */
        public
        void setDensity( float _density ) {
            density = _density;
        }

        /**
         * Builds a new body on every call. It computes the vertex offsets, creates the body with
         * the stored fill, density, static flag and restitution 0.5, places it, stretches the
         * vertices by scale, and finally swaps it into the world in place of the old body.
         */
        public
        void updateShape() {


            //first calculate the poly's radius vertexes based on struct values
            int vertexCount = numSides;
            int vertexIndex;
            float[][] polyVertexOffsets = new float[vertexCount][2];
            for(vertexIndex = 0; vertexIndex < vertexCount; vertexIndex++) {
                // Vertex i sits at angle 2*PI*i/n - PI/2. Example with n=4 and radius 25: (0,-25),
                // (25,0), (0,25), (-25,0), a diamond with its first vertex on top.
                polyVertexOffsets[vertexIndex][0] = (radius * cos(((2 * PI * vertexIndex)/vertexCount) + polyCalcRotationOffset));
                polyVertexOffsets[vertexIndex][1] = (radius * sin(((2 * PI * vertexIndex)/vertexCount) + polyCalcRotationOffset));
            }

            Polygon oldPoly = poly;

            poly = new Polygon();
            poly.setBullet(true);
            poly.setStrokeWeight(3);
            poly.setFill(fillColor.x,fillColor.y,fillColor.z);
            poly.setDensity( density );
            poly.setRestitution( 0.5f );
            poly.setStatic( isStatic );


            // A replacement body inherits position, rotation, spin, force and velocity, so a
            // reshaped player keeps moving.
            if (oldPoly != null) {

                PVector oldPolyPosition = workVectorC;
                oldPolyPosition.x = oldPoly.getX();
                oldPolyPosition.y = oldPoly.getY();

                // An old body at exactly (0,0) is treated as never placed, and the stored position
                // is used instead; oldPolyPosition then refers to position itself, which is only
                // read.
                if( oldPolyPosition.x == 0 && oldPolyPosition.y == 0 ) {
                    oldPolyPosition = position;
                }

                poly.setPosition(oldPolyPosition.x, oldPolyPosition.y);
                poly.setRotation(oldPoly.getRotation());
                poly.setAngularVelocity(oldPoly.getAngularVelocity());
                poly.setForce(oldPoly.getForceX(), oldPoly.getForceY());
                poly.setVelocity(oldPoly.getVelocityX(), oldPoly.getVelocityY());
            } else {                
                poly.setPosition(position.x, position.y);
            }
            // Records the side count on the body itself.
            poly.setSideCount(numSides);

            for (vertexIndex = 0; vertexIndex < vertexCount; vertexIndex++) {
                float pvx,pvy;

                pvx = polyVertexOffsets[vertexIndex][0];
                pvy = polyVertexOffsets[vertexIndex][1];

                // scale the offset independently along x and y
                workVectorA.x = scale.x;
                workVectorA.y = 0;
                workVectorB.x = 0;
                workVectorB.y = scale.y;
                workVectorA.mult(pvx);
                workVectorB.mult(pvy);
                // The vertex becomes (pvx*scale.x, pvy*scale.y). With scale (2,1), the top vertex
                // (0,-25) stays put and the right one (25,0) moves to (50,0).
                PVector modVec = PVector.add(workVectorA,workVectorB);

                poly.vertex(modVec.x,modVec.y);
            }

            // Bodies without a world are built but never added to one.
            if( world != null ) {
                world.remove(oldPoly);
                addToWorld();
            }
        }

        /**
         * deltaTime is the milliseconds since the previous update. On the first call it is the
         * time since the sketch started, because lastUpdate begins at 0.
         */
        public void update() {
            float currentTime = millis();
            deltaTime = currentTime - lastUpdate;
            lastUpdate = currentTime;
        }

        public
        void draw() {
        }

        /**
         * Players print as their tag, Red or Blue, which is the text the knock-out and win
         * messages show.
         */
        public
        String toString() {
            if( tag != null ) {
                return tag;
            }
            return super.toString();
        }
    }

    /**
     * Player polygon with an Input. Its update applies the Input's spin to the body and draws a
     * line for each contact with an enemy.
     */
    class PlayerController extends PolygonController {
        PVector mousePosition;
        Input input;
        /**
         * Turn rate in degrees, which PlayState converts to radians for input.rotation.
         */
        float turnMagnitude = 135;
        PlayerController( int _numSides, float _radius) {
            super(_numSides,_radius);
            construct();
        }

        PlayerController( int _numSides, float _radius, FWorld _world ) {
            super(_numSides,_radius,_world);
            construct();
        }

        /**
         * This construct() is a separate overload from the base construct(int, float, FWorld), and
         * it runs after the base constructor has set up the shape fields.
         */
        public void construct() {
            mousePosition = new PVector();
            invincible = false;
            input = new Input();

        }

        public
        Input getInput() {
            return input;
        }

        public
        void setInput( Input _input ) {
            input = _input;
        }

        /**
         * PlayState calls this after rebuilding the body for the frame, so the spin goes onto the
         * current body.
         */
        public
        void update() {
            super.update();
            if( poly != null )
            {
                poly.setAngularVelocity(input.rotation);

                ArrayList<FContact> polyContacts = poly.getContacts();
                EnemyController enemyPushed = null;
                for( FContact fc : polyContacts ) {
                    // A contact's bodies can come in either order, so body 2 is tried before body
                    // 1. The line is drawn only when one of them is a listed enemy.
                    enemyPushed = findEnemy(fc.getBody2());

                    if( enemyPushed == null ) { // out of order contacts
                        enemyPushed = findEnemy(fc.getBody1());
                    }

                    if( enemyPushed != null )
                    {
                        line(fc.getBody1().getX(),fc.getBody1().getY(),fc.getBody2().getX(),fc.getBody2().getY());
                    }
                }
            }
        }

        /**
         * Black dot at the body's center with radius centerDotRadius, given the RADIUS ellipse
         * mode set in PlayState.setup.
         */
        public
        void draw() {
            PVector position = getPosition();
            pushStyle();
            fill(0);
            ellipse(position.x,position.y,centerDotRadius,centerDotRadius);
            popStyle();
        }
    }

    /**
     * Polygon that pushes toward the nodes of a fixed loop around the window and spins according
     * to its heading relative to the window center.
     */
    class EnemyController extends PolygonController
    {
        float     patrolRadius = 5.0f;
        Path      path;
        int       nextPathNodeIndex = 0;
        /**
         * A node counts as reached within this many pixels, and the next node then becomes the
         * target.
         */
        static final
        float     targetNodeDistance = 150;
        float     enemyMovementForce
        ;
        boolean   attackPlayer = true
        ;

        EnemyController(int _numSides, float _radius)
        {
            super(_numSides,_radius);
            construct();
        }
        EnemyController(int _numSides, float _radius, FWorld _world)
        {
            super(_numSides,_radius,_world);
            construct();
        }
        /**
         * The force gain is movementForce/350, about 2857 per pixel of distance to the target. The
         * nodes are the midpoints of the left, bottom, right and top window edges, read at
         * construction; for 1024x768 these are (0,384), (512,768), (1024,384) and (512,0), each
         * 640 from the one before.
         */
        public
        void construct() {
            invincible = false;
            enemyMovementForce = movementForce / 350.0f;
            path = new Path();
            turnSpeed = 4;
            path.add(new PVector(0,height/2));
            path.add(new PVector(width/2 ,height));
            path.add(new PVector(width, height/2));
            path.add(new PVector(width /2, 0));

        }

        public
        void update()
        {
            super.update();

            if( poly != null )
            {
                PVector    position = getPosition();

                if( path.size() > 0 ) {
                    PVector pathNode = path.get(nextPathNodeIndex);
                    if( pathNode != null ) {
                        // The force grows with distance. From (341,256) to the node (0,384), the
                        // offset is (-341,128), about 364 pixels, giving a force of about
                        // (-974286, 365714).
                        PVector seekVector = PVector.sub(pathNode, position);
                        float dist = seekVector.mag();
                        seekVector.mult(enemyMovementForce);

                        setForce( seekVector.x, seekVector.y );
                        // Within 150 pixels the target moves to the next node, wrapping to index 0
                        // after the last one, so the enemy keeps looping the path.
                        if( dist <= targetNodeDistance ) {
                            nextPathNodeIndex++;
                            if( nextPathNodeIndex >= path.size() ) { // end of path reached, return to begin
                                nextPathNodeIndex = 0;
                            }
                        }
                    }
                }

                // Spin is -dot(unit vector from the center to the enemy, heading) * turnSpeed. A
                // heading straight away from the center gives -4, straight toward it gives +4, and
                // sideways gives 0.
                PVector fromMiddle = PVector.sub( position, centerOfScreen );
                fromMiddle.normalize();
                PVector heading = getHeading();
                float dot = PVector.dot( fromMiddle, heading );
                float angVel = -1 * dot * turnSpeed;
                poly.setAngularVelocity( angVel );

            }
        }
        public
        void drawPath() {
            path.draw();
        }
    }

    /**
     * FPoly that also records the side count it was built with.
     */
    class Polygon extends FPoly
    {
        int sideCount = 0;

        public
        void setSideCount( int _sideCount ) {
            sideCount = _sideCount;
        }

        public
        int getSideCount() {
            return sideCount;
        }

        public
        void draw(PGraphics gfx) {
            super.draw(gfx);
        }
    }

    /**
     * Ordered points with a cached total length; enemies use it as a looping list of targets.
     */
    class Path
    {
        ArrayList<PVector> points;
        /**
         * Cached sum of the segment lengths, used as it is only while lengthChanged is false.
         */
        float length = 0;
        boolean lengthChanged = false;
        Path() {
            points = new ArrayList<PVector>();
        }

        /**
         * The length is computed before the point is appended, because newLength measures from the
         * current last point. For the enemy path this gives 0, 640, 1280 and 1920 after each add.
         */
        public
        boolean add( PVector p ) {
            float newLen = newLength(p);
            points.add(p);
            length = newLen;
            return true;
        }

        /**
         * Adding to an empty path resets the cached length to 0 and clears lengthChanged.
         */
        public
        float newLength(PVector withNewPoint) {
            PVector lastPoint = lastPoint();
            if( lastPoint != null ) {
                return length() + withNewPoint.dist(lastPoint);
            } else {
                length = 0;
                lengthChanged = false;
                return length;
            }
        }

        /**
         * When set or remove has flagged a change, it sums the distances between consecutive
         * points; the first point is measured against itself and adds 0.
         */
        public
        float length() {
            float currentLength = 0;
            if( lengthChanged ) {
                PVector lastPoint = null;
                for( PVector point : points ) {
                    PVector previousPoint = lastPoint != null ? lastPoint : point;
                    currentLength += point.dist(previousPoint);
                    lastPoint = point;
                }
            } else {
                currentLength = length;
            }
            return currentLength;
        }

        public
        PVector get( int _index ) {
            return points.get(_index);
        }

        public
        void set( int _index, PVector _point ) {
            points.set(_index,_point);
            lengthChanged = true;
        }

        public
        void clear() {
            points = new ArrayList<PVector>();
            length = 0;
        }

        public
        void remove( int _index ) {
            points.remove( _index );
            lengthChanged = true;
        }

        public
        int size() {
           return points.size();
        }

        public
        PVector lastPoint() {
            PVector lastPoint = null;
            if( lastElementIndex() >= 0 ) {
                lastPoint = points.get(lastElementIndex());
            }
            return lastPoint;
        }

        public
        int lastElementIndex() {
            return points.size() - 1;
        }

        /**
         * For each i up to size-3, draws the segments i to i+1 and i+1 to i+2. No segment joins
         * the last point back to the first, a path of fewer than three points draws nothing, and
         * with four points the segment from 1 to 2 is drawn twice.
         */
        public
        void draw() {
            PVector    p
            ;
            pushStyle();
            stroke(color(255,0,0));
            strokeWeight(2);
            strokeJoin( ROUND );
            for( int i = 0; i < points.size() - 2; i+= 1 ) {
                p = points.get( i );
                PVector p1 = points.get(i+1);
                PVector p2 = points.get(i+2);

                line( p.x,p.y,p1.x,p1.y );
                line( p1.x,p1.y,p2.x,p2.y );
            }
            popStyle();
        }

        public
        String toString() {
            return points.toString();
        }
    }

    /**
     * Starts the sketch by class name in present mode, with a grey background and no stop button.
     */
    public static void main(String[] args) {
        PApplet.main(new String[]{"--present", "--bgcolor=#666666", "--hide-stop", "Sumogons"});
    }

}
