// M3G stand-in (JSR 184): an array of 3-component short vertices.
package javax.microedition.m3g;

/**
 * Stores all components as shorts, ignoring componentSize, unlike M3G, which uses bytes for size
 * 1.
 */
public class VertexArray extends Object3D {
    private final short[] values;
    private final int components;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        values = new short[numVertices * numComponents];
        components = numComponents;
    }

    public int getVertexCount() {
        return values.length / components;
    }

    public void set(int first, int count, short[] src) {
        System.arraycopy(src, 0, values, first * components, count * components);
    }

    public void get(int first, int count, short[] dst) {
        System.arraycopy(values, first * components, dst, 0, count * components);
    }

    Object3D copy() {
        VertexArray v = new VertexArray(getVertexCount(), components, 2);
        System.arraycopy(values, 0, v.values, 0, values.length);
        return v;
    }
}
