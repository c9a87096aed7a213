/*
 * Stand-in for the Fisica library (not served by any registry): only the
 * members SumoGONS calls, doing the physics through JBox2D.
 */
package fisica;

import org.jbox2d.common.Vec2;

import processing.core.PApplet;

public class Fisica {

    static PApplet parent;

    // pixels on the sketch for one metre in the JBox2D world
    static final float PIXELS_PER_METRE = 5.0f;

    // a point or vector in the sketch's pixels, in the JBox2D world's metres
    static Vec2 toWorld( float px, float py ) {
        return new Vec2(px / PIXELS_PER_METRE, py / PIXELS_PER_METRE);
    }

    public static void init( PApplet _parent ) {
        parent = _parent;
    }
}
