package kafka.tier.store;

import java.io.InputStream;

/**
 * An object read from the tier object store. The caller reads the stream and closes the response.
 */
public interface TierObjectStoreResponse extends AutoCloseable {
    InputStream getInputStream();

    @Override
    void close();
}
