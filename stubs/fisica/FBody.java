/*
 * Stand-in for the Fisica library (not served by any registry): a body in
 * pixels. Its settings are kept here until it is added to a world, and go
 * straight to its JBox2D body while it is in one.
 */
package fisica;

import java.util.ArrayList;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;
import org.jbox2d.dynamics.contacts.ContactEdge;

import processing.core.PGraphics;

public abstract class FBody {

    Body     body;

    float    x, y, rotation
           , velocityX, velocityY, angularVelocity
           , forceX, forceY
           , density = 1.0f, restitution
           , fillR = 255, fillG = 255, fillB = 255
           , strokeWeight = 1.0f
    ;

    boolean  isStatic, bullet;

    // the fixtures that make up the body's shape, in metres around its position
    abstract void addShapes( Body _body, FixtureDef _fixtureDef );

    // the body's outline, in pixels around its position
    abstract void drawShape( PGraphics gfx );

    void addTo( World world ) {
        BodyDef def = new BodyDef();
        def.type = isStatic ? BodyType.STATIC : BodyType.DYNAMIC;
        def.position = Fisica.toWorld(x, y);
        def.angle = rotation;
        def.linearVelocity = Fisica.toWorld(velocityX, velocityY);
        def.angularVelocity = angularVelocity;
        def.bullet = bullet;
        def.userData = this;
        body = world.createBody(def);

        FixtureDef fixtureDef = new FixtureDef();
        fixtureDef.density = density;
        fixtureDef.restitution = restitution;
        addShapes(body, fixtureDef);
    }

    void removeFrom( World world ) {
        x = getX(); y = getY(); rotation = getRotation();
        velocityX = getVelocityX(); velocityY = getVelocityY();
        angularVelocity = getAngularVelocity();
        world.destroyBody(body);
        body = null;
    }

    void applyForce() {
        if( body != null ) {
            body.applyForceToCenter(Fisica.toWorld(forceX, forceY));
        }
    }

    public float getX() {
        return body != null ? body.getPosition().x * Fisica.PIXELS_PER_METRE : x;
    }

    public float getY() {
        return body != null ? body.getPosition().y * Fisica.PIXELS_PER_METRE : y;
    }

    public void setPosition( float _x, float _y ) {
        x = _x; y = _y;
        if( body != null ) {
            body.setTransform(Fisica.toWorld(x, y), body.getAngle());
        }
    }

    public float getRotation() {
        return body != null ? body.getAngle() : rotation;
    }

    public void setRotation( float _rotation ) {
        rotation = _rotation;
        if( body != null ) {
            body.setTransform(body.getPosition(), rotation);
        }
    }

    public float getAngularVelocity() {
        return body != null ? body.getAngularVelocity() : angularVelocity;
    }

    public void setAngularVelocity( float _angularVelocity ) {
        angularVelocity = _angularVelocity;
        if( body != null ) {
            body.setAngularVelocity(angularVelocity);
        }
    }

    public float getVelocityX() {
        return body != null ? body.getLinearVelocity().x * Fisica.PIXELS_PER_METRE : velocityX;
    }

    public float getVelocityY() {
        return body != null ? body.getLinearVelocity().y * Fisica.PIXELS_PER_METRE : velocityY;
    }

    public void setVelocity( float vx, float vy ) {
        velocityX = vx; velocityY = vy;
        if( body != null ) {
            body.setLinearVelocity(Fisica.toWorld(vx, vy));
        }
    }

    public float getForceX() {
        return forceX;
    }

    public float getForceY() {
        return forceY;
    }

    // the force pushes the body at every step until it is set again
    public void setForce( float fx, float fy ) {
        forceX = fx; forceY = fy;
    }

    public void setDensity( float _density ) {
        density = _density;
        if( body != null ) {
            for( Fixture f = body.getFixtureList(); f != null; f = f.getNext() ) {
                f.setDensity(density);
            }
            body.resetMassData();
        }
    }

    public void setRestitution( float _restitution ) {
        restitution = _restitution;
        if( body != null ) {
            for( Fixture f = body.getFixtureList(); f != null; f = f.getNext() ) {
                f.setRestitution(restitution);
            }
        }
    }

    public void setStatic( boolean _isStatic ) {
        isStatic = _isStatic;
        if( body != null ) {
            body.setType(isStatic ? BodyType.STATIC : BodyType.DYNAMIC);
        }
    }

    public void setBullet( boolean _bullet ) {
        bullet = _bullet;
        if( body != null ) {
            body.setBullet(bullet);
        }
    }

    public void setFill( float r, float g, float b ) {
        fillR = r; fillG = g; fillB = b;
    }

    public void setStrokeWeight( float _strokeWeight ) {
        strokeWeight = _strokeWeight;
    }

    // the contacts this body is touching now
    public ArrayList<FContact> getContacts() {
        ArrayList<FContact> contacts = new ArrayList<FContact>();
        if( body != null ) {
            for( ContactEdge edge = body.getContactList(); edge != null; edge = edge.next ) {
                if( edge.contact.isTouching() ) {
                    contacts.add(new FContact(edge.contact));
                }
            }
        }
        return contacts;
    }

    public void draw( PGraphics gfx ) {
        gfx.pushStyle();
        gfx.pushMatrix();
        gfx.translate(getX(), getY());
        gfx.rotate(getRotation());
        gfx.fill(fillR, fillG, fillB);
        gfx.stroke(0);
        gfx.strokeWeight(strokeWeight);
        drawShape(gfx);
        gfx.popMatrix();
        gfx.popStyle();
    }
}
