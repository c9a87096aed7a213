/*
 * Stand-in for the Fisica library (not served by any registry): only the
 * members SumoGONS calls, doing the physics through JBox2D.
 */
package fisica;

import processing.core.PApplet;

public class Fisica {

    static PApplet parent;

    // pixels on the sketch for one metre in the JBox2D world
    static final float PIXELS_PER_METRE = 5.0f;

    public static void init( PApplet _parent ) {
        parent = _parent;
    }
}
