import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A line of points on the track's ground plane, read from one record of /splines.dat: the record's
 * bytes are the points' x and z as floats, one pair after the other.
 */
public final class Spline {

    /** How far each car model's copy of a lane lies to the right of the lane, in track units. */
    private static final float[] CAR_OFFSETS = { -0.6F, 0.6F, 0.0F };

    public int pointCount;
    private float[] xs;
    private float[] zs;

    public Spline(byte[] data, int id) {
        // Each point takes 8 bytes, two 4-byte floats. Trailing bytes are ignored, so 20 bytes
        // give 2 points.
        pointCount = data.length / 8;
        xs = new float[pointCount];
        zs = new float[pointCount];
        // If a read fails, the points after it stay at 0, 0.
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < pointCount; i++) {
                xs[i] = dis.readFloat();
                zs[i] = dis.readFloat();
            }
            dis.close();
        } catch (Exception ex) {
        }
    }

    public Spline(Spline other) {
        pointCount = other.pointCount;
        xs = new float[pointCount];
        zs = new float[pointCount];
        // The copy gets its own arrays, so setEnd on it leaves the original unchanged.
        System.arraycopy(other.xs, 0, xs, 0, pointCount);
        System.arraycopy(other.zs, 0, zs, 0, pointCount);
    }

    /** out[0] is x, out[1] is z; the index wraps, since the tracks are closed loops. */
    public final void getPoint(int index, float[] out) {
        // The index must not be negative. With 10 points, index 23 reads point 3.
        index %= pointCount;
        out[0] = xs[index];
        out[1] = zs[index];
    }

    /** Moves every point sideways, to the right of the line's direction, by the car's offset. */
    public final void applyCarOffset(int car) {
        float offset = CAR_OFFSETS[car];
        // New arrays keep every offset computed from unmoved neighbours.
        float[] nx = new float[pointCount];
        float[] nz = new float[pointCount];
        for (int i = 0; i < pointCount; i++) {
            // The last point takes its direction toward the first, closing the loop.
            int next = (i + 1) % pointCount;
            float dx = xs[next] - xs[i];
            float dz = zs[next] - zs[i];
            float len = (float) Math.sqrt(dx * dx + dz * dz);
            // A point repeated by its successor has no direction and stays put.
            if (len > 0) {
                // (-dz, dx) / len is the unit perpendicular. Heading along +z with offset 0.6
                // moves the point from x to x - 0.6.
                nx[i] = xs[i] - dz / len * offset;
                nz[i] = zs[i] + dx / len * offset;
            } else {
                nx[i] = xs[i];
                nz[i] = zs[i];
            }
        }
        xs = nx;
        zs = nz;
    }

    /** Puts the last point at (x, z). */
    public final void setEnd(float x, float z) {
        xs[pointCount - 1] = x;
        zs[pointCount - 1] = z;
    }

    /** The index of the point nearest to (x, z). */
    public final int findSector(float x, float z) {
        int best = 0;
        // With no points the result is 0.
        float bestSq = Float.MAX_VALUE;
        for (int i = 0; i < pointCount; i++) {
            float dx = xs[i] - x;
            float dz = zs[i] - z;
            // Squared distances order the points the same as distances, without a square root.
            float sq = dx * dx + dz * dz;
            if (sq < bestSq) {
                bestSq = sq;
                best = i;
            }
        }
        return best;
    }

    public final void release() {
        xs = null;
        zs = null;
        pointCount = 0;
    }
}
