/*
 * Checks three game rules on a sketch that is never started: how a Key matches the pressed key,
 * the order in which the state stack calls each state's hooks, and how PolygonController.setScale
 * limits what it is given.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import processing.core.PApplet;
import processing.core.PVector;

/**
 * The rules the jobs rest on, on a sketch that is not started.
 */
public class SumogonsRulesTest {

    /**
     * JUnit 4 builds a new test object for each test, so each test gets its own unstarted sketch,
     * which is enough to build its inner classes without a window.
     */
    Sumogons sketch = new Sumogons();

    @Test
    public void keysMatchCodedByKeyCodeAndPlainByCharacter() {
        sketch.key = PApplet.CODED;
        sketch.keyCode = PApplet.UP;
        Sumogons.Key pressed = sketch.new Key(sketch.key, sketch.keyCode);
        // A coded key is matched by keyCode. UP matches and DOWN does not, and a plain Key whose
        // character has UP's code does not match either.
        assertTrue(sketch.new Key(PApplet.UP, true).equals(pressed));
        assertFalse(sketch.new Key(PApplet.DOWN, true).equals(pressed));
        assertFalse(sketch.new Key((char) PApplet.UP).equals(pressed));

        sketch.key = 'w';
        sketch.keyCode = 'W';
        pressed = sketch.new Key(sketch.key, sketch.keyCode);
        assertTrue(sketch.new Key('w').equals(pressed));
        assertFalse(sketch.new Key('s').equals(pressed));
        // A plain 'w' is matched by its character, so a coded key with keyCode 'W' does not match,
        // even though that is the sketch's keyCode.
        assertFalse(sketch.new Key('W', true).equals(pressed));
    }

    @Test
    public void engineStackRunsEachStatesHooksInTurn() {
        List<String> log = new ArrayList<String>();
        sketch.states = sketch.new Stack();
        Sumogons.GameState a = state("a", log), b = state("b", log), c = state("c", log);

        sketch.engineChangeState(a);
        sketch.enginePushState(b);
        sketch.enginePopState();
        sketch.engineChangeState(c);
        sketch.enginePushState(a);
        sketch.engineResetToState(b);
        // Trace: change to a sets it up. Push b pauses a, then sets up b. Pop cleans up b and
        // resumes a from b. Change to c cleans up a and sets up c. Push a pauses c. Reset cleans
        // up a, then c, then sets up b.
        assertEquals(Arrays.asList("setup a", "pause a", "setup b", "cleanup b", "resume a from b"
                                 , "cleanup a", "setup c", "pause c", "setup a"
                                 , "cleanup a", "cleanup c", "setup b"), log);
        assertSame(b, sketch.engineGetState());

        // Popping the last state leaves the stack empty, and engineGetState then gives null.
        sketch.enginePopState();
        assertNull(sketch.engineGetState());
    }

    Sumogons.GameState state( String name, List<String> log ) {
        return sketch.new GameState() {
            public void setup()   { log.add("setup " + name); }
            public void cleanup() { log.add("cleanup " + name); }
            public void pause()   { log.add("pause " + name); }
            // toString gives the name, so the resume line reads "from b" instead of an object id.
            public void resume( Sumogons.GameState fromState ) { log.add("resume " + name + " from " + fromState); }
            public String toString() { return name; }
        };
    }

    @Test
    public void scaleKeepsWithinItsRatioLimits() {
        Sumogons.PolygonController shape = sketch.new PolygonController(3, 50.0f);
        shape.setScale(40.0f, 1.0f);
        shape.setScale(0.01f, 1.0f);
        // After 40 and then 0.01 on x, the scale reads 1 by 1, so neither request stands as given.
        assertEquals(new PVector(1.0f, 1.0f), shape.getScale());
        shape.setScale(2.0f, 1.0f);
        // A 2 to 1 ratio is inside the limits and is kept exactly.
        assertEquals(new PVector(2.0f, 1.0f), shape.getScale());
    }
}
