package kafka.tier.store;

/**
 * Whether an object exists and, when it does, its size in bytes.
 */
public class TierObjectAttribute {
    public boolean exist;
    public long size;

    public TierObjectAttribute(boolean exist) {
        this(exist, 0);
    }

    public TierObjectAttribute(boolean exist, long size) {
        this.exist = exist;
        this.size = size;
    }
}
