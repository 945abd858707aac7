// M3G stand-in (JSR 184): a scene graph node with one parent and a rendering flag.
package javax.microedition.m3g;

public abstract class Node extends Transformable {
    Node parent;
    private boolean rendering = true;
    private boolean picking = true;

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        rendering = enable;
    }

    public boolean isRenderingEnabled() {
        return rendering;
    }

    public void setPickingEnable(boolean enable) {
        picking = enable;
    }

    public boolean isPickingEnabled() {
        return picking;
    }

    /** Maps this node's coordinates into target's; both must share a root. */
    public boolean getTransformTo(Node target, Transform out) {
        Transform from = toRoot(this);
        Transform to = toRoot(target);
        to.invert();
        to.postMultiply(from);
        out.set(to);
        // This is always true here; M3G returns false when the nodes share no ancestor.
        return true;
    }

    static Transform toRoot(Node n) {
        Transform t = new Transform();
        Transform c = new Transform();
        for (; n != null; n = n.parent) {
            n.getCompositeTransform(c);
            c.postMultiply(t);
            t.set(c);
        }
        return t;
    }

    void copyTo(Node other) {
        super.copyTo(other);
        other.rendering = rendering;
        other.picking = picking;
    }
}
