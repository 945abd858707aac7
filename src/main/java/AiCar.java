import javax.microedition.m3g.Group;
import javax.microedition.m3g.World;

/**
 * A car the computer drives along its line (its car line, or the demo route in the attract demo).
 * Against the player it eases off when ahead and pushes when behind, taunts when it takes the
 * lead, and has the scene announce the gap at each split both cars have passed.
 */
public final class AiCar extends Car {

    private static final float LOOK_AHEAD = 2;
    private static final float STEER_ANGLE = 25.0F;
    private final float[] point = new float[2];
    private int routeSlot;
    private int ownSplits;
    private int otherSplits;
    private boolean wasAhead;

    public AiCar(RaceScene scene, GameMidlet midlet, int model, Group group, World world, int partBits, boolean reversed) {
        super(scene, midlet, model, group, world, null, partBits, reversed, false);
        // Until setSpline picks a slot, the car follows spline slot 3 + model.
        routeSlot = 3 + model;
    }

    public final void setSpline(Spline spline, int slot) {
        super.setSpline(spline, slot);
        routeSlot = slot;
    }

    public final void drive(float seconds, Car other, boolean attract) {
        Spline line = splines[routeSlot];
        // Aims at the point LOOK_AHEAD points past the nearest one on its line; the int cast makes
        // that 2 points.
        line.getPoint(line.findSector(x, z) + (int) LOOK_AHEAD, point);
        float turn = turnTo(point[0], point[1]);
        // turnTo is positive to the left and step takes positive as right, hence the sign flip. A
        // 12.5-degree left turn gives steer -0.5.
        float steer = -Math.max(-1.0F, Math.min(1.0F, turn / STEER_ANGLE));
        // The target speed falls with the turn, capped at 60 degrees: 30 degrees gives 0.8 *
        // maxSpeed, 60 or more gives 0.6 * maxSpeed.
        float target = maxSpeed * (1.0F - Math.min(Math.abs(turn), 60.0F) / 150.0F);
        boolean ahead = other != null && isAheadOf(other);
        if (!attract && other != null)
            target *= ahead ? 0.9F : 1.05F;
        // The car brakes only when more than 3 over the target, so inside that band it coasts.
        step(seconds, forwardSpeed < target, forwardSpeed > target + 3, steer, false);
        if (attract || other == null || !started)
            return;
        if (ahead && !wasAhead)
            scene.showTaunt();
        wasAhead = ahead;
        // Each new split is announced only once the other car has a nonzero time for the same lap
        // and split, so both times exist.
        if (splitCount != ownSplits) {
            ownSplits = splitCount;
            if (other.segmentCost(lastSplitLap, lastSplit) != 0)
                scene.announceGap(true, lastSplitLap, lastSplit);
        }
        if (other.splitCount != otherSplits) {
            otherSplits = other.splitCount;
            if (segmentCost(other.lastSplitLap, other.lastSplit) != 0)
                scene.announceGap(false, other.lastSplitLap, other.lastSplit);
        }
    }
}
