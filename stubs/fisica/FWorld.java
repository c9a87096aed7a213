/*
 * Stand-in for the Fisica library (not served by any registry): a JBox2D
 * world in the sketch's pixels, stepped once a frame at 60 frames a second.
 */
package fisica;

import java.util.ArrayList;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.World;

import processing.core.PApplet;

public class FWorld {

    static final float EDGE_THICKNESS = 20.0f;

    World            world  = new World(new Vec2());
    ArrayList<FBody> bodies = new ArrayList<FBody>();
    Body             edges;

    public void setGravity( float gx, float gy ) {
        world.setGravity(Fisica.toWorld(gx, gy));
    }

    // the sketch turns mouse grabbing off, so there is no grabbing to turn on
    public void setGrabbable( boolean _grabbable ) {
    }

    // four static walls whose inner faces lie on the sketch's borders
    public void setEdges() {
        float w = Fisica.parent.width, h = Fisica.parent.height, t = EDGE_THICKNESS;
        edges = world.createBody(new BodyDef());
        addEdge(w / 2, -t / 2, w / 2 + t, t / 2);
        addEdge(w / 2, h + t / 2, w / 2 + t, t / 2);
        addEdge(-t / 2, h / 2, t / 2, h / 2 + t);
        addEdge(w + t / 2, h / 2, t / 2, h / 2 + t);
    }

    void addEdge( float x, float y, float halfWidth, float halfHeight ) {
        Vec2 half = Fisica.toWorld(halfWidth, halfHeight);
        PolygonShape box = new PolygonShape();
        box.setAsBox(half.x, half.y, Fisica.toWorld(x, y), 0);
        edges.createFixture(box, 0);
    }

    public void setEdgesRestitution( float restitution ) {
        if( edges != null ) {
            for( Fixture f = edges.getFixtureList(); f != null; f = f.getNext() ) {
                f.setRestitution(restitution);
            }
        }
    }

    public void add( FBody body ) {
        bodies.add(body);
        body.addTo(world);
    }

    public void remove( FBody body ) {
        if( body != null && bodies.remove(body) ) {
            body.removeFrom(world);
        }
    }

    public void step() {
        for( FBody body : bodies ) {
            body.applyForce();
        }
        world.step(1.0f / 60.0f, 8, 3);
    }

    public void draw() {
        draw(Fisica.parent);
    }

    public void draw( PApplet applet ) {
        for( FBody body : bodies ) {
            body.draw(applet.g);
        }
    }
}
