// M3G stand-in (JSR 184): the distance along the ray to the nearest box that pick hit.
package javax.microedition.m3g;

public class RayIntersection {
    float distance;

    public float getDistance() {
        return distance;
    }
}
