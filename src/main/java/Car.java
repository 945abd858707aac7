import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * A car in a race: the player's, driven from the keys, and the base of the computer's (AiCar). It
 * moves on the ground plane, counts laps at the finish line, follows its progress along the lap
 * line (spline slot 7), records split times, takes damage from contact and from leaving the road,
 * and passes the checkpoints of the checkpoint line (slot 9) in checkpoint races.
 */
public class Car {

    protected static final float ROAD_HALF_WIDTH = 8.0F;
    private static final float BRAKING = 28.0F;
    private static final float DRAG = 4.0F;
    private static final float OFF_ROAD_SPEED = 9.0F;
    private static final float OFF_ROAD_DAMAGE = 0.06F;
    private static final float IMPACT_DAMAGE = 0.15F;
    private static final float TURN_RATE = 120.0F;
    private static final float CHECKPOINT_RADIUS = 10.0F;
    private static final float NITRO_BOOST = 1.3F;

    public int lap = 1;
    public boolean lapCompleted;
    public boolean alertPending;
    public float forwardSpeed;
    public float speed;
    /** The race time in ms when the car finished; 0 before. */
    public int place;
    public int rank = 1;
    /** The lap-line point nearest to the car. */
    public int sector;
    public boolean turnLeft;
    public boolean turnRight;
    public boolean brakeHint;
    public boolean boostHint;
    public Spline[] splines;

    protected RaceScene scene;
    protected GameMidlet midlet;
    protected int model;
    protected float maxSpeed;
    protected float x;
    protected float z;
    /** Degrees; 0 drives toward +z, and a larger heading turns toward +x. */
    protected float heading;
    protected boolean started;
    /** Times in ms from the start of each lap to its half-way point (split 0) and to its end (1). */
    private int[][] splits;
    int splitCount;
    int lastSplitLap;
    int lastSplit;
    private Group group;
    private final float[] point = new float[4];
    private final boolean reversed;
    private final boolean unlimitedNitro;
    private float acceleration;
    private float steerFactor;
    private float damage;
    private float nitroLeft;
    /** Seconds of nitro a full tank holds: 0 until the career gives nitro. */
    private final float nitroFull;
    private float skidTime;
    private float finishX;
    private float finishZ;
    private int raceTime;
    private int lapStart;
    private int checkpoint = 1;
    private boolean halfway;
    private boolean finished;
    private boolean nitroActive;

    /** partBits are the car's part bits (see GameResources.updateVisibleParts): they set its pace. */
    public Car(RaceScene scene, GameMidlet midlet, int model, Group group, World world, Light light, int partBits,
            boolean reversed, boolean unlimitedNitro) {
        this.scene = scene;
        this.midlet = midlet;
        this.model = model;
        this.group = group;
        this.reversed = reversed;
        this.unlimitedNitro = unlimitedNitro;
        // Rows are indexed by lap number from 1. The extra row keeps the lap after the last
        // (lapCount + 1) in range; row 0 stays unused.
        this.splits = new int[scene.lapCount + 2][2];
        // Bits 0-1 and 6-7 give engine 0..6, so maxSpeed is 30 to 39. Bits 2-5 give handling 0..6,
        // so acceleration is 9 to 13.5.
        int engine = (partBits & 3) + ((partBits & 192) >> 6);
        int handling = ((partBits & 12) >> 2) + ((partBits & 48) >> 4);
        maxSpeed = 30.0F + 1.5F * engine;
        acceleration = 9.0F + 0.75F * handling;
        // Seconds: a 3000 ms unlock gives a 3-second tank.
        nitroFull = midlet.garage.hasNitro() ? midlet.garage.getNitroUnlockTime() / 1000.0F : 0;
        nitroLeft = nitroFull;
        // A reversed car starts facing -z.
        heading = reversed ? 180.0F : 0.0F;
        applySettings();
    }

    public final void start() {
        started = true;
    }

    public final boolean hasStarted() {
        return started;
    }

    /** The player's frame: accelerate, brake and steer from the key states and combined controls. */
    public final void update(float seconds, int keyStates, Car other) {
        // Brake wins over throttle. The combined keys add brake or nitro to a steering direction.
        boolean brake = scene.hasKeyBinding(1, 2, keyStates) || scene.keyBrakeLeft || scene.keyBrakeRight;
        boolean throttle = !brake && scene.hasKeyBinding(0, 2, keyStates);
        boolean left = scene.hasKeyBinding(2, 2, keyStates) || scene.keyNitroLeft || scene.keyBrakeLeft;
        boolean right = scene.hasKeyBinding(3, 2, keyStates) || scene.keyNitroRight || scene.keyBrakeRight;
        boolean nitro = scene.keyNitro || scene.keyNitroLeft || scene.keyNitroRight;
        step(seconds, throttle, brake, (right ? 1 : 0) - (left ? 1 : 0), nitro);
    }

    /** Moves the car one frame. steer is -1 (left) to 1 (right). */
    protected final void step(float seconds, boolean throttle, boolean brake, float steer, boolean nitro) {
        // Cleared before the started check so both flags hold only for the frame that set them.
        lapCompleted = false;
        alertPending = false;
        if (!started)
            return;
        // A crashed car cannot accelerate. It only loses speed at DRAG or BRAKING.
        if (isCrashed())
            throttle = false;
        // Nitro engages only with throttle held and fuel left. onNitro fires once for each
        // engagement, not every frame.
        if (nitro && !nitroActive && nitroLeft > 0 && throttle) {
            nitroActive = true;
            scene.onNitro();
        }
        if (nitroActive && (!nitro || nitroLeft <= 0))
            nitroActive = false;
        if (nitroActive && !unlimitedNitro)
            nitroLeft = Math.max(0, nitroLeft - seconds);
        float top = nitroActive ? maxSpeed * NITRO_BOOST : maxSpeed;
        if (throttle)
            forwardSpeed += acceleration * (nitroActive ? 2 : 1) * seconds;
        else
            forwardSpeed -= (brake ? BRAKING : DRAG) * seconds;
        // Above top speed, for example after nitro ends, speed is shed at the braking rate, not
        // clamped.
        if (forwardSpeed > top)
            forwardSpeed -= BRAKING * seconds;
        // Off road means more than 2 * ROAD_HALF_WIDTH (16) from the nearest lap-line point. Below
        // OFF_ROAD_SPEED it costs neither speed nor damage.
        if (offRoad() && forwardSpeed > OFF_ROAD_SPEED) {
            forwardSpeed -= BRAKING * seconds;
            addDamage(OFF_ROAD_DAMAGE * seconds);
        }
        if (forwardSpeed < 0)
            forwardSpeed = 0;
        speed = forwardSpeed;
        // Turning scales with speed up to 6, so a standing car does not turn. Positive (right)
        // steer lowers the heading, toward -x.
        heading = GameResources.normalizeAngle(heading - steer * TURN_RATE * steerFactor * seconds * Math.min(1.0F, forwardSpeed / 6.0F));
        skidTime -= seconds;
        // The skid sound fires at most once every 0.6 s.
        if (steer != 0 && forwardSpeed > maxSpeed * 0.8F && skidTime <= 0) {
            scene.onSkid();
            skidTime = 0.6F;
        }
        float prevZ = z;
        x += getHeadingX() * forwardSpeed * seconds;
        z += getHeadingZ() * forwardSpeed * seconds;
        // Each frame's milliseconds are truncated before they are added.
        if (!finished)
            raceTime += (int) (seconds * 1000);
        followTrack(prevZ);
        placeGroup();
    }

    private void followTrack(float prevZ) {
        Spline lapLine = splines[7];
        sector = lapLine.findSector(x, z);
        // Half way is marked once a lap, when the sector is in the window from 1/2 to 3/4 of the
        // points. A lap counts only after it.
        if (!halfway && sector >= lapLine.pointCount / 2 && sector < lapLine.pointCount * 3 / 4) {
            halfway = true;
            recordSplit(0);
        }
        float dir = reversed ? -1 : 1;
        // A lap ends on crossing finishZ in the race direction within 16 of finishX, and only
        // after half way.
        if (halfway && (prevZ - finishZ) * dir < 0 && (z - finishZ) * dir >= 0 && Math.abs(x - finishX) < 2 * ROAD_HALF_WIDTH) {
            recordSplit(1);
            lap++;
            lapCompleted = true;
            halfway = false;
            lapStart = raceTime;
            // place is set once, the first time lap passes lapCount.
            if (lap > scene.lapCount && place == 0)
                place = raceTime;
        }
        // Wrong way: the car runs against the lap line's direction.
        lapLine.getPoint(sector + 1, point);
        float dx = point[0], dz = point[1];
        lapLine.getPoint(sector, point);
        dx -= point[0];
        dz -= point[1];
        // Wrong way means moving faster than 2 with the heading more than about 107 degrees off
        // the segment (cosine below -0.3).
        alertPending = forwardSpeed > 2 && dx * getHeadingX() + dz * getHeadingZ() < -0.3F * (float) Math.sqrt(dx * dx + dz * dz);
        // Hints from the turn between the heading and the line a few points ahead.
        lapLine.getPoint(sector + 3, point);
        float turn = turnTo(point[0], point[1]);
        brakeHint = Math.abs(turn) > 40 && forwardSpeed > maxSpeed * 0.6F;
        turnLeft = turn > 20;
        turnRight = turn < -20;
        boostHint = Math.abs(turn) < 8 && nitroLeft > 0 && !nitroActive;
        if (splines.length > 9 && splines[9] != null) {
            Spline line = splines[9];
            if (checkpoint < (line.pointCount + 5) / 6) {
                line.getPoint(checkpoint * 6, point);
                if (distSqTo(point[0], point[1]) < CHECKPOINT_RADIUS * CHECKPOINT_RADIUS) {
                    scene.applyPenalty(checkpoint);
                    checkpoint++;
                }
            }
        }
    }

    /** Degrees from the heading to the point, -180 to 180: positive turns left (toward +x). */
    protected final float turnTo(float px, float pz) {
        float turn = GameResources.atan2Degrees(px - x, pz - z, false) - heading;
        if (turn > 180)
            turn -= 360;
        else if (turn < -180)
            turn += 360;
        return turn;
    }

    private void recordSplit(int split) {
        if (lap < splits.length) {
            // At least 1, because segmentCost returns 0 to mean no time yet.
            splits[lap][split] = Math.max(1, raceTime - lapStart);
            splitCount++;
            lastSplitLap = lap;
            lastSplit = split;
        }
    }

    /** ms from the start of the lap to split 0 (half way) or split 1 (the lap's end); 0 if not yet. */
    public final int segmentCost(int lapNumber, int split) {
        return lapNumber < splits.length ? splits[lapNumber][split] : 0;
    }

    private boolean offRoad() {
        Spline lapLine = splines[7];
        lapLine.getPoint(lapLine.findSector(x, z), point);
        return distSqTo(point[0], point[1]) > ROAD_HALF_WIDTH * ROAD_HALF_WIDTH * 4;
    }

    private void addDamage(float amount) {
        boolean wasCrashed = isCrashed();
        damage += amount;
        if (!wasCrashed && isCrashed())
            scene.onCrash();
    }

    /** A knock from the other car: pushed along angle (radians), slowed and damaged. */
    public final void applyImpact(float angle, float otherHeadingX, float otherHeadingZ) {
        // angle is in radians, with sin for x as in the heading.
        x += (float) Math.sin(angle) * 0.8F + otherHeadingX * 0.3F;
        z += (float) Math.cos(angle) * 0.8F + otherHeadingZ * 0.3F;
        forwardSpeed *= 0.7F;
        addDamage(IMPACT_DAMAGE);
        placeGroup();
    }

    /** Whether the two cars' footprints overlap; the other's placement is its 4x4 transform. */
    public final boolean collidesWith(float[] matrix, Group other) {
        // meshSizes[model]: [0] is width, [2] is length.
        float halfWidth = GameResources.meshSizes[model][0] / 2;
        float halfLength = GameResources.meshSizes[model][2] / 2;
        // Transform.get is row-major: [3] and [11] are the translation x and z, [2] and [10] the
        // local z axis, which is the other car's heading.
        float ox = matrix[3], oz = matrix[11];
        float len = (float) Math.sqrt(matrix[2] * matrix[2] + matrix[10] * matrix[10]);
        float ohx = len == 0 ? 0 : matrix[2] / len, ohz = len == 0 ? 1 : matrix[10] / len;
        // Separating-axis test on both rectangles' edge normals. Any axis with a gap means no
        // contact.
        float[][] axes = { { getHeadingX(), getHeadingZ() }, { getHeadingZ(), -getHeadingX() }, { ohx, ohz }, { ohz, -ohx } };
        for (int i = 0; i < axes.length; i++) {
            float ax = axes[i][0], az = axes[i][1];
            float distance = Math.abs((ox - x) * ax + (oz - z) * az);
            float mine = halfLength * Math.abs(getHeadingX() * ax + getHeadingZ() * az)
                    + halfWidth * Math.abs(getHeadingZ() * ax - getHeadingX() * az);
            float theirs = halfLength * Math.abs(ohx * ax + ohz * az) + halfWidth * Math.abs(ohz * ax - ohx * az);
            if (distance > mine + theirs)
                return false;
        }
        return true;
    }

    public final void getTransform(float[] matrix) {
        // A new Transform is allocated on every call.
        Transform t = new Transform();
        group.getCompositeTransform(t);
        t.get(matrix);
    }

    public final float getHeadingX() {
        return (float) Math.sin(Math.toRadians(heading));
    }

    public final float getHeadingZ() {
        return (float) Math.cos(Math.toRadians(heading));
    }

    public final float getX() {
        return x;
    }

    public final float getZ() {
        return z;
    }

    public final float distSqTo(float px, float pz) {
        return (px - x) * (px - x) + (pz - z) * (pz - z);
    }

    /** Squared distance to the next lap-line point. */
    public final float remainingDistance() {
        splines[7].getPoint(sector + 1, point);
        return distSqTo(point[0], point[1]);
    }

    /** Further round the race: more laps, then further along the lap line. */
    public final boolean isAheadOf(Car other) {
        if (lap != other.lap)
            return lap > other.lap;
        if (progress() != other.progress())
            return progress() > other.progress();
        // On the same lap and sector, the car nearer its next point is ahead.
        return remainingDistance() < other.remainingDistance();
    }

    /** The sector, counted from the start of the lap: points behind the line before half way are -1. */
    private int progress() {
        // Just past the line, the nearest point can still be near the end of the lap line. Before
        // half way such sectors count as -1, not as far ahead.
        return !halfway && sector > splines[7].pointCount / 2 ? -1 : sector;
    }

    public final boolean isCrashed() {
        return damage >= 1.0F;
    }

    public final float getDamageFraction() {
        return Math.min(damage, 1.0F);
    }

    public final float getNitroFraction() {
        // 0 without nitro, avoiding a division by zero.
        return nitroFull == 0 ? 0 : Math.min(nitroLeft / nitroFull, 1.0F);
    }

    /** km/h for the HUD. */
    public final int getSpeed() {
        // Units per second times 3.6: 30 shows as 108.
        return (int) (forwardSpeed * 3.6F);
    }

    /** The race time for the HUD. */
    public final String getLabel() {
        return GameResources.formatTime(raceTime);
    }

    /** While finished the race time stands still. */
    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /** A new lap of a checkpoint race starts its checkpoints again. */
    public final void stop() {
        checkpoint = 1;
    }

    /** The steering slider (midlet.steeringSensitivity, -10..10) scales the steering. */
    public final void applySettings() {
        // -10..10 gives a factor of 0.5 to 1.5.
        steerFactor = 1.0F + midlet.steeringSensitivity / 20.0F;
    }

    public final void setFinishLine(float lineX, float lineZ) {
        finishX = lineX;
        finishZ = lineZ;
    }

    public void setSpline(Spline spline, int slot) {
        // The spline being replaced is released first.
        if (splines[slot] != null)
            splines[slot].release();
        splines[slot] = spline;
    }

    public final Spline getRaceLine() {
        return splines[9];
    }

    /** Takes the position the scene gave the car's group. */
    public final void syncPosition() {
        group.getTranslation(point);
        x = point[0];
        z = point[2];
        placeGroup();
    }

    private void placeGroup() {
        // The group always sits 0.5 above the ground plane.
        group.setTranslation(x, 0.5F, z);
        group.setOrientation(heading, 0.0F, 1.0F, 0.0F);
    }

    public final void release() {
        if (splines != null)
            for (int i = 0; i < splines.length; i++)
                if (splines[i] != null)
                    splines[i].release();
        splines = null;
        group = null;
        scene = null;
        midlet = null;
    }
}
