/*
 * Starts the real sketch before each test, drives it with posted key events, and reads its fields
 * only on the sketch's animation thread. A read is wrapped in a FutureTask and queued. The Probe,
 * registered for Processing's "post" hook, drains that queue after every drawn frame while the
 * test thread blocks on the task. waitFor repeats such a read each frame until it holds or 30
 * seconds pass. The helpers walk the screens in order: intro, instructions, side selection, then a
 * match.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;
import processing.event.KeyEvent;

/**
 * One test for each job of the game: the real sketch, started as main() starts
 * it, played with key events that the sketch hands to its own key handlers.
 */
public class SumogonsTest {

    /**
     * Processing gives this key value for arrows and other coded keys, whose identity is then
     * carried in keyCode.
     */
    static final char CODED = PApplet.CODED;

    Sumogons sketch;
    /**
     * Filled by the test thread and polled by the sketch thread, so it has to be a concurrent
     * queue.
     */
    final ConcurrentLinkedQueue<FutureTask<?>> reads = new ConcurrentLinkedQueue<FutureTask<?>>();

    // runs the test's reads on the sketch's own thread, after each frame
    public class Probe {
        /**
         * Processing calls this after each draw, so every read queued so far runs between frames,
         * never while the game updates.
         */
        public void post() {
            for( FutureTask<?> read; (read = reads.poll()) != null; ) {
                read.run();
            }
        }
    }

    @Before
    public void start() throws Exception {
        sketch = new Sumogons() {
            protected void exitActual() {} // no System.exit inside the test JVM
        };
        sketch.registerMethod("post", new Probe());
        // The sketch then draws on its own animation thread, and this thread only posts events and
        // queues reads.
        PApplet.runSketch(new String[] { "Sumogons" }, sketch);
        // Reaching the intro state means setup has run, so later reads find the players, shapes
        // and leaderboard filled.
        waitFor(() -> sketch.engineGetState() instanceof Sumogons.IntroState);
    }

    @After
    public void stop() {
        sketch.dispose();
        // The window is closed separately from the sketch.
        sketch.frame.dispose();
    }

    <T> T onSketch( Callable<T> read ) throws Exception {
        FutureTask<T> task = new FutureTask<T>(read);
        reads.add(task);
        // Blocks until the Probe runs the task after a frame. If no frame is drawn for 30 seconds,
        // it fails with a TimeoutException, and an exception inside the read comes back wrapped in
        // an ExecutionException.
        return task.get(30, TimeUnit.SECONDS);
    }

    void waitFor( Callable<Boolean> condition ) throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // Each check waits for a frame, so the condition is tested about once per frame rather
        // than in a busy loop.
        while( !onSketch(condition) ) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
        }
    }

    void key( int action, char key, int keyCode ) {
        // postEvent only queues the event, and the sketch hands it to its key handlers on its own
        // thread before a later frame.
        sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
    }

    void tap( char key, int keyCode ) {
        // Both events may be handled before the same frame, so tap only suits actions taken in the
        // key handlers, not steering, which uses hold.
        key(KeyEvent.PRESS, key, keyCode);
        key(KeyEvent.RELEASE, key, keyCode);
    }

    // holds a key down until the condition holds, and returns once the sketch has seen it let go
    void hold( char key, int keyCode, Callable<Boolean> until ) throws Exception {
        key(KeyEvent.PRESS, key, keyCode);
        waitFor(until);
        key(KeyEvent.RELEASE, key, keyCode);
        // Waiting until the sketch sees the key up keeps the next pressed key from overlapping
        // this one.
        waitFor(() -> !sketch.keyPressed);
    }

    Callable<Boolean> showing( String message ) {
        return () -> sketch.engineGetState() instanceof Sumogons.InterstitialState
            && message.equals(((Sumogons.InterstitialState) sketch.engineGetState()).message);
    }

    Callable<Boolean> playing() {
        return () -> sketch.engineGetState() instanceof Sumogons.PlayState;
    }

    Callable<Boolean> framesLater( int frames ) throws Exception {
        int last = onSketch(() -> sketch.frameCount) + frames;
        // Example: with frameCount at 100 and frames 2, this holds once frame 102 has been drawn.
        return () -> sketch.frameCount >= last;
    }

    void toInstructions() throws Exception {
        // The intro reacts to the release of space, so a release alone moves it on.
        key(KeyEvent.RELEASE, ' ', ' ');
        waitFor(() -> sketch.engineGetState() instanceof Sumogons.InstructionState);
    }

    void toSideSelection() throws Exception {
        toInstructions();
        tap(' ', ' ');
        waitFor(() -> sketch.engineGetState() instanceof Sumogons.NewGameState);
    }

    void toMatch() throws Exception {
        toSideSelection();
        tap(' ', ' ');
        waitFor(playing());
    }

    @Test
    public void startShowsTheIntroWithItsTwoShapesMoving() throws Exception {
        // Both positions are read in one frame, so any change in the string after two frames shows
        // that a shape moved.
        Callable<String> shapes = () -> sketch.enemies.get(0).getPosition() + " " + sketch.enemies.get(1).getPosition();
        String before = onSketch(shapes);
        waitFor(framesLater(2));
        assertNotEquals(before, onSketch(shapes));
    }

    @Test
    public void releasingSpaceOnTheIntroShowsTheInstructions() throws Exception {
        toInstructions();
    }

    @Test
    public void spaceOnTheInstructionsShowsSideSelection() throws Exception {
        toSideSelection();
    }

    @Test
    public void sideSelectionSetsEachPlayersSidesThenFights() throws Exception {
        toSideSelection();
        tap(CODED, PApplet.LEFT);
        tap(CODED, PApplet.RIGHT);
        tap(CODED, PApplet.RIGHT);
        tap('a', 'A');
        tap('d', 'D');
        // Red presses left once and right twice, and Blue a and d once each. The wait checks only
        // the totals: 5 sides for Red and 4 for Blue.
        waitFor(() -> sketch.players[0].poly.getSideCount() == 5 && sketch.players[1].poly.getSideCount() == 4);

        tap(' ', ' ');
        waitFor(showing("Fight!"));
        long fightShown = System.currentTimeMillis();
        waitFor(playing());
        // "Fight!" stays up for more than 800 ms before play begins, and the chosen side counts
        // carry into the match.
        assertTrue(System.currentTimeMillis() - fightShown > 800);
        assertEquals(5, (int) onSketch(() -> sketch.players[0].poly.getSideCount()));
        assertEquals(4, (int) onSketch(() -> sketch.players[1].poly.getSideCount()));
    }

    @Test
    public void eachPlayerMovesTurnsAndStretchesWithItsKeys() throws Exception {
        toMatch();
        // up, left, right, the SCALE_X_NEGATIVE, X_POSITIVE, Y_NEGATIVE and Y_POSITIVE keys, and the reset key
        char[][] keys = { { CODED, PApplet.UP, CODED, PApplet.LEFT, CODED, PApplet.RIGHT, 'j', 'l', 'k', 'i', '/' }
                        , { 'w', 'W', 'a', 'A', 'd', 'D', 'f', 'h', 'g', 't', 'c' } };
        for( int i = 0; i < 2; ++i ) {
            Sumogons.PlayerController player = sketch.players[i];
            // k[0] and k[1] are forward, k[2] and k[3] turn left, k[4] and k[5] turn right, k[6]
            // to k[9] are the scale keys, and k[10] is reset. Each key is a key value followed by
            // its keyCode.
            char[] k = keys[i];

            PVector xNegative = stretch(player, k[6]), xPositive = stretch(player, k[7]);
            PVector yNegative = stretch(player, k[8]), yPositive = stretch(player, k[9]);
            // Each scale key changes one axis only, and the two keys of a pair change it in
            // opposite directions, so the product of their changes is negative.
            assertTrue(xNegative + " " + xPositive, xNegative.x * xPositive.x < 0 && xNegative.y == 0 && xPositive.y == 0);
            assertTrue(yNegative + " " + yPositive, yNegative.y * yPositive.y < 0 && yNegative.x == 0 && yPositive.x == 0);
            hold(k[10], k[10], () -> player.getScale().x == 1 && player.getScale().y == 1);

            hold(k[2], k[3], () -> player.getPoly().getRotation() < -0.3f);
            // Left drives the rotation below -0.3 radians, then right drives it past 3π/4, about
            // 2.36 radians.
            hold(k[4], k[5], () -> player.getPoly().getRotation() > 3 * PApplet.QUARTER_PI);
            PVector from = onSketch(() -> player.getPosition().get());
            // Facing this way, forward must raise both coordinates by more than 15 pixels.
            hold(k[0], k[1], () -> player.getPosition().x > from.x + 15 && player.getPosition().y > from.y + 15);
        }

        // Red now drifts at the heavy peg in the middle: it stops there, and the peg stays
        PVector peg = onSketch(() -> sketch.shapes.get(sketch.shapes.size() - 1).getPosition().get());
        waitFor(framesLater(90));
        PVector red = onSketch(() -> sketch.players[0].getPosition().get());
        assertTrue(red.x < peg.x - 30 && red.y < peg.y - 30);
        // After 90 frames Red is still more than 30 pixels up and left of the peg, and the peg has
        // moved less than 1 pixel.
        assertEquals(0, PVector.dist(peg, onSketch(() -> sketch.shapes.get(sketch.shapes.size() - 1).getPosition().get())), 1);
    }

    // the change in a player's scale while a key is held
    PVector stretch( Sumogons.PlayerController player, char key ) throws Exception {
        PVector before = onSketch(() -> player.getScale());
        hold(key, key, () -> !player.getScale().equals(before));
        // The change is whatever one or more frames of holding produced, since hold waits only for
        // a change of any size.
        return PVector.sub(onSketch(() -> player.getScale()), before);
    }

    @Test
    public void knockedOutPlayerGivesTheOtherAPointAndANewMatchStarts() throws Exception {
        toMatch();
        // Holding up from the start drives Red out, and Blue's point is stored at index 1. The
        // array is copied on the sketch thread so the assertion sees that moment's scores.
        hold(CODED, PApplet.UP, showing("Red was knocked out!"));
        assertArrayEquals(new int[] { 0, 1 }, onSketch(() -> sketch.leaderboard.clone()));
        waitFor(showing("Fight!"));
        waitFor(playing());
    }

    @Test
    public void thirdPointWinsAndSpaceStartsSideSelectionAnew() throws Exception {
        toMatch();
        for( int point = 1; point <= 3; ++point ) {
            // A final copy of the loop counter for the lambda below.
            int points = point;
            waitFor(playing());
            // Each round waits for play, then drives Red out until Blue has that round's point,
            // giving Blue 3.
            hold(CODED, PApplet.UP, () -> sketch.leaderboard[1] == points);
        }
        waitFor(showing("Blue wins game!"));
        tap(' ', ' ');
        // After the win, space goes back to side selection with both scores reset to 0.
        waitFor(() -> sketch.engineGetState() instanceof Sumogons.NewGameState
            && sketch.leaderboard[0] == 0 && sketch.leaderboard[1] == 0);
    }
}
