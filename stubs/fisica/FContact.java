/*
 * Stand-in for the Fisica library (not served by any registry): a touching
 * pair of bodies, read from a JBox2D contact.
 */
package fisica;

import org.jbox2d.dynamics.contacts.Contact;

public class FContact {

    Contact contact;

    FContact( Contact _contact ) {
        contact = _contact;
    }

    public FBody getBody1() {
        return (FBody) contact.getFixtureA().getBody().getUserData();
    }

    public FBody getBody2() {
        return (FBody) contact.getFixtureB().getBody().getUserData();
    }
}
