package kafka.tier.store;

/**
 * Outcome of a bucket probe: healthy, a failure of the customer's key, missing permissions, or any
 * other failure.
 */
public enum BucketHealthResult {
    HEALTHY,
    BYOK,
    PERMISSION,
    UNCLASSIFIED
}
