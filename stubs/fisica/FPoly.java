/*
 * Stand-in for the Fisica library (not served by any registry): a convex
 * polygon body. JBox2D holds at most Settings.maxPolygonVertices corners in a
 * shape, so a polygon with more is built of wedges from its centre, each
 * holding a run of its corners, and its whole outline collides.
 */
package fisica;

import java.util.ArrayList;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Settings;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.FixtureDef;

import processing.core.PConstants;
import processing.core.PGraphics;

public class FPoly extends FBody {

    // corners closer than this to the one before are left out of the physics
    static final float MIN_CORNER_DISTANCE = 1.0f;

    ArrayList<Vec2> vertices = new ArrayList<Vec2>();

    public void vertex( float vx, float vy ) {
        vertices.add(new Vec2(vx, vy));
    }

    void addShapes( Body _body, FixtureDef _fixtureDef ) {
        ArrayList<Vec2> corners = new ArrayList<Vec2>();
        Vec2 center = new Vec2();
        for( Vec2 v : vertices ) {
            if( corners.isEmpty() || (v.sub(corners.get(corners.size() - 1)).length() >= MIN_CORNER_DISTANCE
                    && v.sub(corners.get(0)).length() >= MIN_CORNER_DISTANCE) ) {
                corners.add(v);
                center.addLocal(v);
            }
        }
        int count = corners.size();
        if( count <= Settings.maxPolygonVertices ) {
            addPolygon(_body, _fixtureDef, corners);
            return;
        }
        center.mulLocal(1.0f / count);
        int run = Settings.maxPolygonVertices - 2;
        for( int first = 0; first < count; first += run ) {
            ArrayList<Vec2> wedge = new ArrayList<Vec2>();
            wedge.add(center);
            for( int i = first; i <= Math.min(first + run, count); ++i ) {
                wedge.add(corners.get(i % count));
            }
            addPolygon(_body, _fixtureDef, wedge);
        }
    }

    void addPolygon( Body _body, FixtureDef _fixtureDef, ArrayList<Vec2> corners ) {
        Vec2[] points = new Vec2[corners.size()];
        for( int i = 0; i < points.length; ++i ) {
            points[i] = Fisica.toWorld(corners.get(i).x, corners.get(i).y);
        }
        PolygonShape shape = new PolygonShape();
        shape.set(points, points.length);
        _fixtureDef.shape = shape;
        _body.createFixture(_fixtureDef);
    }

    void drawShape( PGraphics gfx ) {
        gfx.beginShape();
        for( Vec2 v : vertices ) {
            gfx.vertex(v.x, v.y);
        }
        gfx.endShape(PConstants.CLOSE);
    }
}
