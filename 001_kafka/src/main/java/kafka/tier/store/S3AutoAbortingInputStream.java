package kafka.tier.store;

import com.amazonaws.services.s3.model.S3ObjectInputStream;

import java.io.InputStream;

import software.amazon.awssdk.http.Abortable;

/**
 * An S3 read from either SDK: v1 returns an S3ObjectInputStream, v2 an abortable response stream.
 */
public class S3AutoAbortingInputStream extends AutoAbortingGenericInputStream {
    public S3AutoAbortingInputStream(InputStream sdkStream, long autoAbortSize, long streamSize) {
        super(sdkStream, autoAbortSize, streamSize);
    }

    @Override
    protected void abort() {
        if (in instanceof S3ObjectInputStream) {
            ((S3ObjectInputStream) in).abort();
        } else if (in instanceof Abortable) {
            ((Abortable) in).abort();
        }
    }
}
