package kafka.tier.store;

/**
 * A stored object's key and one of its versions; a null version means the current object.
 */
public record KeyAndVersion(String key, String versionId) { }
