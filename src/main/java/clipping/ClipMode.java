package clipping;

/**
 * The clip types that a clip record is tagged with under clipType. Only DIFFERENCE is tagged;
 * its value is the same number as Region.Op.DIFFERENCE's.
 */
public enum ClipMode {
    CLIP_DIFFERENCE(0);

    private final int value;

    ClipMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
