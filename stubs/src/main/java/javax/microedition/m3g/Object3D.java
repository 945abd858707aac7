// M3G stand-in (JSR 184) for the game: a plain scene graph with no renderer. Not the real API.
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public Object3D find(int id) {
        return userID == id ? this : null;
    }

    public int animate(int time) {
        // Does nothing here, unlike M3G, which applies animations.
        return 0;
    }

    public final Object3D duplicate() {
        Object3D copy = copy();
        copy.userID = userID;
        return copy;
    }

    abstract Object3D copy();
}
