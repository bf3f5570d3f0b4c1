package kafka.tier.store;

/**
 * Settings of MockInMemoryTierObjectStore: the key prefix of its objects.
 */
public class MockInMemoryTierObjectStoreConfig {
    public final String prefix;

    public MockInMemoryTierObjectStoreConfig(String prefix) {
        this.prefix = prefix;
    }
}
