import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * The race camera: the intro fly-in (along the intro path when there is one), chase views that
 * control 6 cycles, looking behind while control 5 is held, switching between the cars in the
 * attract demo, and a wider view as the speed grows.
 */
public final class CameraConfig {

    /** Distance behind and height above the car for each view: far chase, near chase, bumper. */
    private static final float[][] VIEWS = { { 7.0F, 2.6F }, { 4.5F, 1.8F }, { 0.2F, 0.9F } };
    private static final float FIELD_OF_VIEW = 60.0F;
    private static final int INTRO_FRAMES = 30;
    /** Frames each car is followed in the attract demo. */
    private static final int ATTRACT_SWITCH = 100;

    public Camera cameraNode;
    public Spline introPath;
    public boolean lookBehindHeld;
    private Group target;
    private Group following;
    private final float[] point = new float[2];
    private final float[] from = new float[3];
    private final float[] carAt = new float[3];
    private float aspect;
    private int view;
    private int introFrame;
    private int attractFrame;
    private final boolean reversed;

    public CameraConfig(boolean reversed) {
        this.reversed = reversed;
    }

    public final void setup(Camera camera, int width, int height) {
        cameraNode = camera;
        // aspect is kept because applySpeed sets the perspective again each time.
        aspect = width / (float) height;
        cameraNode.setPerspective(FIELD_OF_VIEW, aspect, CameraSettings.nearClip, CameraSettings.farClip);
    }

    /** The car the camera follows; the intro flies from where the camera stands now to it. */
    public final void setTarget(Group car, World world) {
        target = car;
        following = car;
        introFrame = 0;
        // The fly-in starts from this position.
        cameraNode.getTranslation(from);
    }

    /** One intro frame; true once the fly-in is over. */
    public final boolean updateIntro() {
        introFrame++;
        if (introPath != null) {
            // Takes one intro path point a frame and ends when the points run out.
            if (introFrame >= introPath.pointCount)
                return true;
            introPath.getPoint(introFrame, point);
            target.getTranslation(carAt);
            // Stands at height 3 on the path, facing the car.
            place(point[0], 3.0F, point[1], carAt[0] - point[0], carAt[2] - point[1], false);
            return false;
        }
        if (introFrame >= INTRO_FRAMES)
            return true;
        // t runs from 1/30 to 29/30. Frame 30 returns true before placing, so track takes over
        // from there.
        float t = introFrame / (float) INTRO_FRAMES;
        target.getTranslation(carAt);
        // The fly-in ends behind the car, which stands on the start line facing the race direction.
        float endX = carAt[0];
        // A reversed car faces -z, so the end point lies on its +z side.
        float endZ = carAt[2] - (reversed ? -1 : 1) * VIEWS[view][0];
        float x = from[0] + (endX - from[0]) * t;
        float y = from[1] + (VIEWS[view][1] - from[1]) * t;
        float z = from[2] + (endZ - from[2]) * t;
        place(x, y, z, carAt[0] - x, carAt[2] - z, false);
        return false;
    }

    /** Ends the intro. */
    public final void start() {
        // With the path cleared and the frame at its end, the next updateIntro returns true at
        // once.
        introFrame = INTRO_FRAMES;
        introPath = null;
    }

    public final void cycleView() {
        // Wraps round the three views.
        view = (view + 1) % VIEWS.length;
    }

    /** Puts the camera behind the car, or in front of it looking back while control 5 is held. */
    public final void track(World world, Car car) {
        float hx = car.getHeadingX();
        float hz = car.getHeadingZ();
        // A negative distance puts the camera in front of the car, one unit further out than the
        // chase distance, looking back along -heading.
        float back = lookBehindHeld ? -VIEWS[view][0] - 1.0F : VIEWS[view][0];
        float x = car.getX() - hx * back;
        float z = car.getZ() - hz * back;
        float lookX = lookBehindHeld ? -hx : hx;
        float lookZ = lookBehindHeld ? -hz : hz;
        place(x, VIEWS[view][1], z, lookX, lookZ, true);
    }

    /** The attract demo follows each car in turn. */
    public final void trackBoth(World world, Group first, Group second) {
        // The counter keeps running, so the view switches every 100 calls.
        if (++attractFrame % ATTRACT_SWITCH == 0)
            following = following == first ? second : first;
    }

    public final boolean isFollowing(Group car) {
        return following == car;
    }

    /** The faster the car, the wider the view. */
    public final void applySpeed(float speed) {
        // 60 degrees at rest, widening to 80 at a speed of 60 or more.
        float fov = FIELD_OF_VIEW + Math.min(Math.abs(speed), 60.0F) / 3.0F;
        cameraNode.setPerspective(fov, aspect, CameraSettings.nearClip, CameraSettings.farClip);
    }

    public final void release() {
        cameraNode = null;
        introPath = null;
        target = null;
        following = null;
    }

    /** Stands the camera at (x, y, z) looking along (dx, dz); M3G cameras look down -z. */
    private void place(float x, float y, float z, float dx, float dz, boolean tilt) {
        cameraNode.setTranslation(x, y, z);
        // Adding 180 degrees turns the -z view axis onto (dx, dz).
        float yaw = GameResources.atan2Degrees(dx, dz, false) + 180.0F;
        cameraNode.setOrientation(yaw, 0.0F, 1.0F, 0.0F);
        if (tilt)
            cameraNode.postRotate(-8.0F, 1.0F, 0.0F, 0.0F);
    }
}
