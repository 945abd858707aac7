// M3G stand-in (JSR 184): positions with their scale and bias.
package javax.microedition.m3g;

/**
 * Stores positions with scale and bias, skipping M3G's check that positions have three components.
 */
public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private final float[] scaleBias = new float[4];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        scaleBias[0] = scale;
        for (int i = 0; i < 3; i++)
            scaleBias[i + 1] = bias == null ? 0F : bias[i];
    }

    public VertexArray getPositions(float[] scaleBias) {
        if (scaleBias != null)
            System.arraycopy(this.scaleBias, 0, scaleBias, 0, 4);
        return positions;
    }

    public int getVertexCount() {
        return positions == null ? 0 : positions.getVertexCount();
    }

    Object3D copy() {
        VertexBuffer v = new VertexBuffer();
        v.setPositions(positions, scaleBias[0], new float[] { scaleBias[1], scaleBias[2], scaleBias[3] });
        return v;
    }
}
