// M3G stand-in (JSR 184): a node with children; pick tests a ray against the meshes' boxes.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public void addChild(Node child) {
        if (child == null || child == this)
            throw new IllegalArgumentException();
        if (child.parent != null && child.parent != this)
            throw new IllegalArgumentException("node already has a parent");
        if (child.parent == null) {
            children.addElement(child);
            child.parent = this;
        }
    }

    public void removeChild(Node child) {
        if (child != null && children.removeElement(child))
            child.parent = null;
    }

    public int getChildCount() {
        return children.size();
    }

    public Node getChild(int index) {
        return (Node) children.elementAt(index);
    }

    public Object3D find(int id) {
        if (getUserID() == id)
            return this;
        for (int i = 0; i < children.size(); i++) {
            Object3D o = getChild(i).find(id);
            if (o != null)
                return o;
        }
        return null;
    }

    /**
     * The scope argument is ignored here, unlike M3G, which tests only nodes whose scope shares a
     * bit with it; hits are tested against each mesh's box, not its triangles.
     */
    public boolean pick(int scope, float ox, float oy, float oz, float dx, float dy, float dz, RayIntersection ri) {
        float best = Float.MAX_VALUE;
        Vector meshes = new Vector();
        collectMeshes(this, meshes);
        for (int i = 0; i < meshes.size(); i++) {
            Mesh mesh = (Mesh) meshes.elementAt(i);
            Transform toMesh = new Transform();
            getTransformTo(mesh, toMesh);
            float[] o = { ox, oy, oz, 1F };
            float[] d = { dx, dy, dz, 0F };
            toMesh.transform(o);
            toMesh.transform(d);
            float[] box = mesh.bounds();
            float near = -Float.MAX_VALUE, far = Float.MAX_VALUE;
            for (int a = 0; a < 3 && near <= far; a++) {
                if (d[a] == 0) {
                    if (o[a] < box[a] || o[a] > box[a + 3])
                        near = Float.MAX_VALUE;
                    continue;
                }
                float t1 = (box[a] - o[a]) / d[a], t2 = (box[a + 3] - o[a]) / d[a];
                near = Math.max(near, Math.min(t1, t2));
                far = Math.min(far, Math.max(t1, t2));
            }
            if (near <= far && far >= 0 && Math.max(near, 0) < best)
                best = Math.max(near, 0);
        }
        if (best == Float.MAX_VALUE)
            return false;
        // Only the distance is filled here, whereas M3G also reports the hit node and more.
        if (ri != null)
            ri.distance = best;
        return true;
    }

    private static void collectMeshes(Group g, Vector out) {
        for (int i = 0; i < g.getChildCount(); i++) {
            Node n = g.getChild(i);
            if (!n.isRenderingEnabled() || !n.isPickingEnabled())
                continue;
            if (n instanceof Mesh)
                out.addElement(n);
            else if (n instanceof Group)
                collectMeshes((Group) n, out);
        }
    }

    Object3D copy() {
        Group g = new Group();
        copyChildren(g);
        return g;
    }

    void copyChildren(Group g) {
        copyTo(g);
        for (int i = 0; i < children.size(); i++)
            g.addChild((Node) getChild(i).duplicate());
    }
}
