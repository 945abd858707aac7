// M3G stand-in (JSR 184): a node with vertex positions and one appearance per submesh.
package javax.microedition.m3g;

public class Mesh extends Node {
    private final VertexBuffer vertices;
    private final Appearance[] appearances;

    public Mesh(VertexBuffer vertices, Appearance appearance) {
        // A null vertex buffer is accepted here; M3G throws NullPointerException.
        this.vertices = vertices;
        this.appearances = new Appearance[] { appearance };
    }

    public VertexBuffer getVertexBuffer() {
        return vertices;
    }

    public int getSubmeshCount() {
        return appearances.length;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    /** The box around the positions in this mesh's coordinates: min x, y, z, then max x, y, z. */
    float[] bounds() {
        float[] sb = new float[4];
        VertexArray va = vertices.getPositions(sb);
        int n = va.getVertexCount();
        short[] s = new short[n * 3];
        va.get(0, n, s);
        float[] box = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        for (int i = 0; i < s.length; i++) {
            float v = s[i] * sb[0] + sb[1 + i % 3];
            box[i % 3] = Math.min(box[i % 3], v);
            box[3 + i % 3] = Math.max(box[3 + i % 3], v);
        }
        return box;
    }

    Object3D copy() {
        Mesh m = new Mesh(vertices, null);
        copyTo(m);
        for (int i = 0; i < appearances.length; i++)
            m.appearances[i] = appearances[i] == null ? null : (Appearance) appearances[i].duplicate();
        return m;
    }
}
