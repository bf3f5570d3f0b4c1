package kafka.tier.store;

import java.util.List;
import java.util.Optional;

import org.apache.kafka.common.config.types.Password;

/**
 * Settings of S3TierObjectStore. The bucket, prefix and region are required; every other setting
 * has a default and may be changed before the store is built.
 */
public class S3TierObjectStoreConfig {
    public final Optional<String> clusterIdOpt;
    public final Optional<Integer> brokerIdOpt;
    public final String s3Bucket;
    public final String s3Prefix;
    /** With an endpoint override it must be a region name that the SDKs know, e.g. us-west-2. */
    public final String s3Region;
    public Optional<String> s3EndpointOverride = Optional.empty();
    public boolean s3ForcePathStyleAccess = false;
    public boolean s3V2Enabled = false;
    public boolean s3Ipv6Enabled = false;
    /** A properties file with accessKey and secretKey; without it the SDKs' default chains are used. */
    public Optional<String> s3CredFilePath = Optional.empty();
    public Optional<String> assumeRoleArn = Optional.empty();
    public Optional<String> s3SignerOverride = Optional.empty();
    public String s3UserAgentPrefix = "tiered-storage";
    /** Server-side encryption: null, "AES256" or "aws:kms" (with s3SseCustomerEncryptionKey as the KMS key). */
    public String s3SseAlgorithm = null;
    public String s3SseCustomerEncryptionKey = null;
    public Optional<String> s3StorageClass = Optional.empty();
    /** A read closed with more bytes than this left unread aborts its connection instead of draining it. */
    public int s3AutoAbortThresholdBytes = 500_000;
    public boolean tenantAwareEncryptionKeyManagerEnable = false;
    public Optional<String> s3SslTrustStoreLocation = Optional.empty();
    public Optional<String> s3SslTrustStoreType = Optional.empty();
    public Optional<Password> s3SslTrustStorePassword = Optional.empty();
    public Optional<String> s3SslKeyStoreLocation = Optional.empty();
    public Optional<String> s3SslKeyStoreType = Optional.empty();
    public Optional<Password> s3SslKeyStorePassword = Optional.empty();
    public Optional<Password> s3SslKeyPassword = Optional.empty();
    public String s3SslProtocol = "TLSv1.3";
    public List<String> s3SslEnabledProtocols = List.of("TLSv1.2", "TLSv1.3");
    public Optional<String> s3SslProvider = Optional.empty();
    public Optional<String> s3SecurityProviders = Optional.empty();

    public S3TierObjectStoreConfig(Optional<String> clusterIdOpt, Optional<Integer> brokerIdOpt, String s3Bucket,
                                   String s3Prefix, String s3Region) {
        this.clusterIdOpt = clusterIdOpt;
        this.brokerIdOpt = brokerIdOpt;
        this.s3Bucket = s3Bucket;
        this.s3Prefix = s3Prefix;
        this.s3Region = s3Region;
    }

    public boolean usesKms() {
        return "aws:kms".equals(s3SseAlgorithm) && s3SseCustomerEncryptionKey != null
            && !s3SseCustomerEncryptionKey.isEmpty();
    }
}
