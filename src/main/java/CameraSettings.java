/**
 * The clip planes of the game's cameras, in track units.
 */
public final class CameraSettings {

    /**
     * Both apply to every perspective CameraConfig sets, the widened one too.
     */
    public static final float nearClip = 0.5F;
    public static final float farClip = 400.0F;
}
