/*
 * Implements the tiered object store on S3. Every operation is offered both as a blocking call on
 * the v1 SDK client and as a CompletableFuture on the optional v2 async client. When v2 is
 * enabled, each blocking public method waits on its async twin; otherwise it builds v1 requests
 * and runs them through checkExpiredCredentialsExceptionAndTryRefresh, which refreshes credentials
 * after an expired-token error. Uploads choose server-side encryption per object, either a
 * per-object customer key from the tenant-aware key manager or the configured SSE algorithm and
 * KMS key, and attach a CRC32C checksum when one is available. Failures are mapped to retriable,
 * fatal or checksum-invalid exceptions, and segment uploads inspect local files to tell disk
 * corruption from network corruption. Static factory methods build both SDK clients, their TLS
 * setup and credentials from the config, and the constructor checks the bucket region before the
 * store is used.
 */
package kafka.tier.store;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.ResetException;
import com.amazonaws.SdkClientException;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.auth.PropertiesFileCredentialsProvider;
import com.amazonaws.auth.STSAssumeRoleSessionCredentialsProvider;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.DeleteObjectsRequest;
import com.amazonaws.services.s3.model.GetObjectMetadataRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsV2Request;
import com.amazonaws.services.s3.model.ListObjectsV2Result;
import com.amazonaws.services.s3.model.ListVersionsRequest;
import com.amazonaws.services.s3.model.MultiObjectDeleteException;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3ObjectInputStream;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.model.S3VersionSummary;
import com.amazonaws.services.s3.model.SSEAwsKeyManagementParams;
import com.amazonaws.services.s3.model.SSECustomerKey;
import com.amazonaws.services.s3.model.VersionListing;
import com.amazonaws.services.securitytoken.AWSSecurityTokenService;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClient;
import com.amazonaws.services.securitytoken.AWSSecurityTokenServiceClientBuilder;

import io.confluent.kafka.encryption.ByokKeyHolder;
import io.confluent.kafka.encryption.CleartextDataKey;
import io.confluent.kafka.encryption.DataEncryptionKeyHolder;
import io.confluent.kafka.encryption.KeySha;
import io.confluent.kafka.encryption.TenantAwareEncryptionKeyManager;
import io.confluent.kafka.storage.checksum.E2EChecksumProtectedObjectType;
import io.confluent.kafka.storage.checksum.E2EChecksumStore;
import io.confluent.kafka.storage.checksum.E2EChecksumUtils;
import io.confluent.kafka.storage.tier.TopicIdPartition;
import io.confluent.kafka.storage.tier.store.CombinedObjectStream;
import io.confluent.kafka.storage.tier.store.ThrottledFileInputStream;
import io.confluent.kafka.storage.tier.store.objects.FragmentType;
import io.confluent.kafka.storage.tier.store.objects.ObjectType;
import io.confluent.kafka.storage.tier.store.objects.TierSegmentUpload;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectMetadata;
import io.confluent.kafka.storage.tier.store.objects.metadata.ObjectStoreMetadata;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import kafka.server.ReplicaManager;
import kafka.tier.S3TierObjectStoreUtils;
import kafka.tier.exceptions.E2EChecksumInvalidException;
import kafka.tier.exceptions.TierObjectStoreFatalException;
import kafka.tier.exceptions.TierObjectStoreRetriableException;
import kafka.tier.store.encryption.AwsTenantAwareEncryptionManager;
import kafka.tier.store.encryption.EncryptionKeyCacheRefiller;
import kafka.tier.store.encryption.FtpsEncryptionKeyCacheRefiller;
import kafka.tier.store.objects.metadata.HealthMetadata;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.ByteBufferInputStream;
import org.apache.kafka.common.utils.internals.SecurityUtils;
import org.apache.kafka.server.multitenant.MultiTenantMetadata;
import org.apache.kafka.storage.internals.utils.Throttler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.signer.Aws4Signer;
import software.amazon.awssdk.auth.signer.Aws4UnsignedPayloadSigner;
import software.amazon.awssdk.auth.signer.AwsS3V4Signer;
import software.amazon.awssdk.awscore.exception.AwsErrorDetails;
import software.amazon.awssdk.awscore.exception.AwsServiceException;
import software.amazon.awssdk.core.async.AsyncRequestBody;
import software.amazon.awssdk.core.async.AsyncRequestBodyFromInputStreamConfiguration;
import software.amazon.awssdk.core.async.AsyncResponseTransformer;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.core.client.config.SdkAdvancedClientOption;
import software.amazon.awssdk.core.exception.NonRetryableException;
import software.amazon.awssdk.core.exception.SdkException;
import software.amazon.awssdk.core.internal.retry.SdkDefaultRetrySetting;
import software.amazon.awssdk.core.signer.NoOpSigner;
import software.amazon.awssdk.core.signer.Signer;
import software.amazon.awssdk.http.async.SdkAsyncHttpClient;
import software.amazon.awssdk.http.nio.netty.NettyNioAsyncHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.s3.S3AsyncClient;
import software.amazon.awssdk.services.s3.S3AsyncClientBuilder;
import software.amazon.awssdk.services.s3.model.Delete;
import software.amazon.awssdk.services.s3.model.HeadBucketRequest;
import software.amazon.awssdk.services.s3.model.HeadObjectRequest;
import software.amazon.awssdk.services.s3.model.ListObjectVersionsRequest;
import software.amazon.awssdk.services.s3.model.NoSuchKeyException;
import software.amazon.awssdk.services.s3.model.ObjectIdentifier;
import software.amazon.awssdk.services.s3.model.PutObjectResponse;
import software.amazon.awssdk.services.s3.model.S3Exception;
import software.amazon.awssdk.services.s3.model.ServerSideEncryption;
import software.amazon.awssdk.services.sts.StsClient;
import software.amazon.awssdk.services.sts.auth.StsAssumeRoleCredentialsProvider;
import software.amazon.awssdk.services.sts.model.AssumeRoleRequest;

/**
 * All calls on one instance share the two SDK clients and the credential refresh counter. The
 * encryption key manager and cache refiller stay empty until initEncryptionKeyManager or the
 * setters run, so objects handled before that are never given customer keys.
 */
public class S3TierObjectStore extends TierObjectStore {
    private static final Logger log = LoggerFactory.getLogger(S3TierObjectStore.class);
    private final Optional<String> clusterIdOpt;
    private final Optional<Integer> brokerIdOpt;
    /**
     * The v1 client serves every blocking path when v2 is disabled. It also backs the v1 key
     * manager in initEncryptionKeyManager and is shut down in close.
     */
    private final AmazonS3 client;
    /**
     * Empty when buildAsyncClient declined to build a client. Every async entry point calls
     * checkAsyncClientPresent, which turns that case into a TierObjectStoreFatalException.
     */
    private final Optional<S3AsyncClient> asyncClientOpt;
    private final S3TierObjectStoreConfig config;
    /**
     * Wraps a possibly null provider, so tryRefreshCredentials can skip the refresh when no
     * provider was supplied.
     */
    private final Optional<AWSCredentialsProvider> credentialsProvider;
    private final String bucket;
    private final String prefix;
    private final String sseAlgorithm;
    private final String sseCustomerEncryptionKey;
    /**
     * Passed to every S3TierObjectStoreResponse as the threshold for its auto-aborting input
     * stream.
     */
    private final int autoAbortThresholdBytes;
    /**
     * Chooses the SDK for the whole store. The constructor's region check also reads it, which is
     * why it must be assigned before expectBucket runs.
     */
    private final boolean v2Enabled;
    /**
     * Counts credential refresh attempts made since the last request that did not fail with an
     * expired token. It is shared by all threads and reset to zero by any such request.
     */
    private AtomicInteger credentialsRefreshRetries = new AtomicInteger();
    /**
     * Mutable because it is filled in after construction by initEncryptionKeyManager or
     * setEncryptionKeyManagerOpt.
     */
    private Optional<TenantAwareEncryptionKeyManager> encryptionKeyManagerOpt = Optional.empty();
    /**
     * Handed to the BYOK helper so a key missing from the cache can be refilled when an encrypted
     * object is read.
     */
    private Optional<EncryptionKeyCacheRefiller<Void>> encryptionKeyCacheRefillerOpt =
            Optional.empty();
    private final Optional<E2EChecksumStore> checksumStoreOpt;
    private final Time time;
    private final Metrics metrics;
    /**
     * With a limit of 5, refreshes happen on the first five consecutive expired-token failures and
     * are skipped after that until a request gets through.
     */
    private static final int DEFAULT_S3_MAX_CREDENTIAL_REFRESH_RETRIES = 5;
    /**
     * S3 DeleteObjects accepts at most 1000 keys per request, so deleteVersions splits larger
     * inputs into batches of this size.
     */
    private static final int DEFAULT_S3_DELETE_BATCH_SIZE = 1000;
    /**
     * Page size for the list calls. Larger results are fetched page by page through continuation
     * tokens or truncation markers.
     */
    private static final int DEFAULT_S3_MAX_LIST_KEYS = 1000;
    private static final String CRC32C = "CRC32C";
    /**
     * Raw header name for a base64 CRC32C on v1 requests. The v2 builders set the same value
     * through checksumCRC32C instead.
     */
    private static final String CRC32C_HEADER = "x-amz-checksum-crc32c";
    /**
     * S3 returns this error code when the checksum sent with an upload does not match the bytes it
     * received. Upload paths map it to checksum exceptions.
     */
    private static final String ERROR_CODE_BAD_DIGEST = "BadDigest";
    /**
     * Only this error code, on a v1 AmazonS3Exception, triggers a credentials refresh.
     */
    static final String ERROR_CODE_EXPIRED_TOKEN = "ExpiredToken";
    public static final String ERROR_CODE_NO_SUCH_KEY = "NoSuchKey";
    /**
     * Used with status 400 by isKmsXKSProxyTimeoutException to recognise a KMS key store timeout.
     */
    private static final String KMS_INVALID_STATE_ERROR_CODE = "KMS.KMSInvalidStateException";

    public S3TierObjectStore(S3TierObjectStoreConfig config,
                             Optional<E2EChecksumStore> checksumStoreOpt,
                             Time time,
                             Metrics metrics) {
        // Builds the v1 client, the optional async client and the credentials provider from the
        // config before delegating to the main constructor.
        this(client(config), config, checksumStoreOpt, time, metrics);
    }

    S3TierObjectStore(AmazonS3ClientAndCredentialsProvider clientAndCredentialsProvider,
                      S3TierObjectStoreConfig config,
                      Optional<E2EChecksumStore> checksumStoreOpt,
                      Time time,
                      Metrics metrics) {
        // Unpacks the holder returned by client(config). The provider it carries is the one that
        // gets refreshed when a v1 token expires.
        this(clientAndCredentialsProvider.client(),
                clientAndCredentialsProvider.asyncClientOpt(),
                clientAndCredentialsProvider.credentialsProvider(),
                config,
                checksumStoreOpt,
                time,
                metrics);
    }

    S3TierObjectStore(AmazonS3 client,
                      AWSCredentialsProvider credentialsProvider,
                      S3TierObjectStoreConfig config,
                      Optional<E2EChecksumStore> checksumStoreOpt,
                      Time time,
                      Metrics metrics) {
        // Builds a store without an async client. Async methods then fail fast, and a config with
        // v2 enabled makes the constructor's bucket check throw.
        this(client, Optional.empty(), credentialsProvider, config, checksumStoreOpt, time, metrics);
    }

    S3TierObjectStore(AmazonS3 client,
                      Optional<S3AsyncClient> asyncClientOpt,
                      AWSCredentialsProvider credentialsProvider,
                      S3TierObjectStoreConfig config,
                      Optional<E2EChecksumStore> checksumStoreOpt,
                      Time time,
                      Metrics metrics) {
        // The cluster and broker ids are added to the user metadata of every object this store
        // writes.
        this.clusterIdOpt = config.clusterIdOpt;
        this.brokerIdOpt = config.brokerIdOpt;
        this.client = client;
        this.asyncClientOpt = asyncClientOpt;
        this.config = config;
        // ofNullable lets tests and callers pass null when no refreshable provider exists.
        this.credentialsProvider = Optional.ofNullable(credentialsProvider);
        this.bucket = config.s3Bucket;
        this.prefix = config.s3Prefix;
        this.sseAlgorithm = config.s3SseAlgorithm;
        this.sseCustomerEncryptionKey = config.s3SseCustomerEncryptionKey;
        this.autoAbortThresholdBytes = config.s3AutoAbortThresholdBytes;
        this.v2Enabled = config.s3V2Enabled;
        this.checksumStoreOpt = checksumStoreOpt;
        this.time = time;
        this.metrics = metrics;
        // Runs last because it needs the client, the async client and v2Enabled already set. A
        // region mismatch only logs a warning, while a failed lookup throws a fatal exception
        // unless an endpoint override is configured.
        expectBucket(bucket, config.s3Region, config.s3EndpointOverride);
    }

    @Override
    public String keyPrefix() {
        return prefix;
    }

    @Override
    public Backend getBackend() {
        return Backend.S3;
    }

    private Set<String> listObjectsWithoutVersions(String keyPrefix) {
        // The keys are gathered into a set, so a key that appears on more than one page is kept
        // once.
        Set<String> objects = new HashSet<>();
        try {
            // The whole paging loop is one credential-checked call. An expired token on any page
            // aborts the listing after a single refresh attempt, and the earlier pages are not
            // retried.
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                ListObjectsV2Request req = new ListObjectsV2Request()
                        .withBucketName(bucket)
                        .withPrefix(keyPrefix)
                        .withMaxKeys(DEFAULT_S3_MAX_LIST_KEYS);

                ListObjectsV2Result result;
                // Pages through results with continuation tokens. For example, 2500 matching keys
                // arrive as pages of 1000, 1000 and 500, and the loop stops after the third
                // because it is not truncated.
                do {
                    result = client.listObjectsV2(req);
                    for (S3ObjectSummary objectSummary : result.getObjectSummaries()) {
                        objects.add(objectSummary.getKey());
                    }
                    String token = result.getNextContinuationToken();
                    // On the last page the token is null, but the loop exits before the request is
                    // sent again.
                    req.setContinuationToken(token);
                } while (result.isTruncated());

                log.debug("TierObjectStore listObjects versions: false keyPrefix:  "
                        + keyPrefix + " # of objects returned: " + objects.size());
                return null;
            });

            return objects;
        } catch (SdkClientException e) {
            // SdkClientException and its subclasses become retriable errors; any other exception
            // from the listing becomes fatal.
            throw new TierObjectStoreRetriableException("Failed to list the objects (without versions) with prefix: " + keyPrefix, e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Unknown exception while listing objects (without versions) with prefix: " + keyPrefix, e);
        }
    }

    @Override
    public Map<String, List<VersionInformation>> listObject(String keyPrefix, boolean getVersionInfo) {
        // With v2 enabled, the result comes from the async variant. Interruption or cancellation
        // is reported as fatal, and execution failures go to handleAwsSdkV2Exception.
        if (v2Enabled) {
            try {
                return listObjectAsync(keyPrefix, getVersionInfo).get();
            } catch (InterruptedException | CancellationException e) {
                // Uses the cause when there is one, so the fatal exception points at the
                // underlying failure rather than the wrapper.
                throw new TierObjectStoreFatalException("Unknown exception while listing objects with prefix: " + keyPrefix,
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception while listing objects with prefix: " + keyPrefix, e);
            }
        }

        Map<String, List<VersionInformation>> results = new HashMap<>();
        // Without version info, each live key maps to an empty list. Callers get the same map
        // shape in both modes.
        if (!getVersionInfo) {
            for (String object : listObjectsWithoutVersions(keyPrefix)) {
                results.put(object, new ArrayList<>());
            }
            return results;
        }
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                // Lists every version and delete marker under the prefix, up to 1000 per page,
                // then follows truncation through listNextBatchOfVersions.
                ListVersionsRequest request = new ListVersionsRequest()
                        .withBucketName(bucket)
                        .withPrefix(keyPrefix)
                        .withMaxResults(DEFAULT_S3_MAX_LIST_KEYS);
                VersionListing versionListings = client.listVersions(request);

                while (true) {
                    for (S3VersionSummary versionSummary : versionListings.getVersionSummaries()) {
                        // Versions of one key are appended in the order S3 returns them, and
                        // delete markers are flagged through isDeleteMarker. A key with three
                        // versions ends up with a list of three entries.
                        results.putIfAbsent(versionSummary.getKey(),  new ArrayList<>());
                        S3VersionInformation versionInfo =
                                new S3VersionInformation(versionSummary.getVersionId(),
                                        versionSummary.isDeleteMarker(),
                                        versionSummary.isLatest());
                        results.get(versionSummary.getKey()).add(versionInfo);
                    }
                    if (versionListings.isTruncated()) {
                        versionListings = client.listNextBatchOfVersions(versionListings);
                    } else {
                        break;
                    }
                }

                // The debug string is only built when debug logging is on, since it covers every
                // key and version in the result.
                if (log.isDebugEnabled()) {
                    StringBuilder allBlobs = new StringBuilder();
                    results.forEach((key, versions) -> allBlobs
                            .append("[")
                            .append(key)
                            .append("->")
                            .append(Arrays.toString(versions.toArray()))
                            .append("] "));
                    log.debug("TierObjectStore listObjects versions: true keyPrefix: " + keyPrefix + " " + allBlobs);
                }
                return null;
            });
            return results;
        } catch (SdkClientException e) {
            // Client-side SDK failures, including service errors derived from them, are reported
            // as retriable; everything else as fatal.
            throw new TierObjectStoreRetriableException("Failed to list the objects with prefix: " + keyPrefix, e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Unknown exception while listing objects with prefix: " + keyPrefix, e);
        }
    }

    private CompletableFuture<Map<String, List<VersionInformation>>> listObjectsWithoutVersionsAsync(String keyPrefix) {
        // The returned future completes only from the paginator's completion callback or from the
        // catch block below, never directly by the caller.
        CompletableFuture<Map<String, List<VersionInformation>>> future = new CompletableFuture<>();
        try {
            Map<String, List<VersionInformation>> objects = new HashMap<>();
            software.amazon.awssdk.services.s3.model.ListObjectsV2Request request =
                    software.amazon.awssdk.services.s3.model.ListObjectsV2Request.builder()
                            .bucket(bucket)
                            .prefix(keyPrefix)
                            .maxKeys(DEFAULT_S3_MAX_LIST_KEYS)
                            .build();

            // The paginator fetches pages in turn and feeds each page's contents to the callback.
            // The whenComplete stage fires once, after the last page or on the first error.
            asyncClientOpt.get().listObjectsV2Paginator(request)
                    .subscribe(response -> response.contents().forEach(
                            object -> objects.putIfAbsent(object.key(),  new ArrayList<>())))
                    .whenComplete((response, e) -> {
                        if (e != null) {
                            // Failures are unwrapped from CompletionException and mapped to
                            // retriable or fatal errors under the LIST_LIVE_OBJECTS action, with
                            // the prefix as the reported path.
                            future.completeExceptionally(
                                    convertOperationException(
                                            S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                                            TierObjectStoreAction.LIST_LIVE_OBJECTS.action(),
                                            Optional.empty(),
                                            Optional.empty(),
                                            Optional.empty(),
                                            Optional.empty(),
                                            Optional.of(keyPrefix),
                                            Optional.empty()));
                        } else {
                            future.complete(objects);
                        }
                    });
        } catch (Exception e) {
            log.error("Failed to send async list request without version, keyPrefix: {}",
                    keyPrefix, e);
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public CompletableFuture<Map<String, List<VersionInformation>>> listObjectAsync(String keyPrefix, boolean getVersionInfo) {
        // Throws synchronously when no async client exists, unlike the request errors that are
        // reported through the future.
        checkAsyncClientPresent("listObject");

        if (!getVersionInfo) {
            return listObjectsWithoutVersionsAsync(keyPrefix);
        }
        CompletableFuture<Map<String, List<VersionInformation>>> future = new CompletableFuture<>();
        try {
            Map<String, List<VersionInformation>> results = new HashMap<>();
            ListObjectVersionsRequest request =
                    ListObjectVersionsRequest.builder()
                            .bucket(bucket)
                            .prefix(keyPrefix)
                            .maxKeys(DEFAULT_S3_MAX_LIST_KEYS)
                            .build();

            // Each page carries versions and delete markers in separate lists. Both are appended
            // per key, so within one page a key's versions come before its delete markers.
            asyncClientOpt.get().listObjectVersionsPaginator(request)
                    .subscribe(response -> {
                        response.versions().forEach(version -> {
                            results.putIfAbsent(version.key(),  new ArrayList<>());
                            results.get(version.key()).add(new S3VersionInformation(
                                    version.versionId(),
                                    false,
                                    version.isLatest()));
                        });
                        response.deleteMarkers().forEach(deleteMarker -> {
                            results.putIfAbsent(deleteMarker.key(),  new ArrayList<>());
                            results.get(deleteMarker.key()).add(new S3VersionInformation(
                                    deleteMarker.versionId(),
                                    true,
                                    deleteMarker.isLatest()));
                        });
                    }).whenComplete((response, e) -> {
                        if (e != null) {
                            future.completeExceptionally(
                                    convertOperationException(
                                            S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                                            TierObjectStoreAction.LIST_OBJECT.action(),
                                            Optional.empty(),
                                            Optional.empty(),
                                            Optional.empty(),
                                            Optional.empty(),
                                            Optional.of(keyPrefix),
                                            Optional.empty()));
                        } else {
                            if (log.isDebugEnabled()) {
                                StringBuilder allBlobs = new StringBuilder();
                                results.forEach((key, versions) -> allBlobs
                                        .append("[")
                                        .append(key)
                                        .append("->")
                                        .append(Arrays.toString(versions.toArray()))
                                        .append("] "));
                                log.debug("TierObjectStore listObjects versions: true keyPrefix: " + keyPrefix + " " + allBlobs);
                            }
                            future.complete(results);
                        }
                    });
        } catch (Exception e) {
            log.error("Failed to send async list request, keyPrefix: {}, getVersionInfo: {}",
                    keyPrefix, getVersionInfo, e);
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Returns null when the BYOK helper yields no data key for this object, for example when it is
     * not stored encrypted. The v1 read and head requests then go out without SSE-C parameters.
     */
    private SSECustomerKey maybeGetSseCustomerKeyForObject(String key,
                                                           ObjectType objectType,
                                                           ObjectStoreMetadata objectMetadata) {
        CleartextDataKey cleartextDataKey = TierObjectStoreByokUtils.maybeGetEncryptionKeyForObject(key,
                objectType,
                objectMetadata,
                Optional.empty(),
                encryptionKeyManagerOpt,
                encryptionKeyCacheRefillerOpt,
                log);

        if (cleartextDataKey == null) {
            return null;
        }

        byte[] rawEncryptionKey = cleartextDataKey.rawKeyMaterial();
        // The algorithm comes from the key manager, so this relies on the manager being present
        // whenever a data key is returned. The whole raw key array becomes the secret.
        SecretKey encryptionKey = new SecretKeySpec(rawEncryptionKey,
                0,
                rawEncryptionKey.length,
                encryptionKeyManagerOpt.get()
                        .getKeyManagementClientEncryptionAlgorithm());
        return new SSECustomerKey(encryptionKey);
    }

    /**
     * The v2 counterpart. It wraps the data key in SseCustomerKeyV2, which precomputes the base64
     * key and MD5 that the v2 builders expect.
     */
    private Optional<SseCustomerKeyV2> maybeGetSseCustomerKeyV2ForObject(
            String key, ObjectType objectType, ObjectStoreMetadata objectMetadata) {
        CleartextDataKey cleartextDataKey = TierObjectStoreByokUtils.maybeGetEncryptionKeyForObject(
                key, objectType, objectMetadata, Optional.empty(), encryptionKeyManagerOpt,
                encryptionKeyCacheRefillerOpt, log);
        if (cleartextDataKey == null) {
            return Optional.empty();
        }
        return Optional.of(new SseCustomerKeyV2(cleartextDataKey));
    }

    private GetObjectRequest constructGetRequest(String key,
                                                 ObjectType objectType,
                                                 ObjectStoreMetadata objectMetadata,
                                                 VersionInformation versionInformation) {
        // A non-null versionInformation replaces the request with one that reads that specific
        // version instead of the latest.
        GetObjectRequest request = new GetObjectRequest(bucket, key);

        if (versionInformation != null) {
            request = new GetObjectRequest(bucket, key, versionInformation.getVersionId());
        }

        // S3 requires the same customer key used for the upload to read an SSE-C object, so the
        // key is attached whenever the helper returns one.
        SSECustomerKey sseCustomerKey = maybeGetSseCustomerKeyForObject(key, objectType, objectMetadata);
        if (sseCustomerKey != null) {
            request = request.withSSECustomerKey(sseCustomerKey);
        }
        return request;
    }

    private software.amazon.awssdk.services.s3.model.GetObjectRequest.Builder constructAsyncGetRequestBuilder(
            String key,
            ObjectType objectType,
            ObjectStoreMetadata objectMetadata,
            VersionInformation versionInformation) {
        // Builds the request but leaves the range to the caller, which sets it from the byte
        // offsets.
        software.amazon.awssdk.services.s3.model.GetObjectRequest.Builder requestBuilder =
                software.amazon.awssdk.services.s3.model.GetObjectRequest.builder()
                        .bucket(bucket)
                        .key(key);
        if (versionInformation != null) {
            requestBuilder.versionId(versionInformation.getVersionId());
        }
        Optional<SseCustomerKeyV2> sseCustomerKeyOpt =
                maybeGetSseCustomerKeyV2ForObject(key, objectType, objectMetadata);
        // All three SSE-C fields are set together: the base64 key, its base64 MD5 and the
        // algorithm name.
        sseCustomerKeyOpt.ifPresent(sseCustomerKey ->
                requestBuilder.sseCustomerKey(sseCustomerKey.base64EncodedKey)
                        .sseCustomerKeyMD5(sseCustomerKey.base64EncodedMd5)
                        .sseCustomerAlgorithm(sseCustomerKey.customerAlgorithm));
        return requestBuilder;
    }

    @Override
    protected TierObjectStoreResponse getObject(ObjectStoreMetadata objectMetadata,
                                                ObjectType objectType,
                                                Long byteOffsetStart,
                                                Long byteOffsetEndExclusive,
                                                VersionInformation versionInformation) {
        // With v2 enabled, the result comes from getObjectAsync. Its failures are reported like
        // those of the other blocking wrappers.
        if (v2Enabled) {
            try {
                return getObjectAsync(objectMetadata, objectType, byteOffsetStart,
                        byteOffsetEndExclusive, versionInformation).get();
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception while getting objects",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception while getting objects", e);
            }
        }

        String key = keyPath(objectMetadata, objectType);
        String fullPath = fullKeyPath(key);
        GetObjectRequest request = constructGetRequest(key, objectType, objectMetadata, versionInformation);

        // HTTP ranges are inclusive, so the exclusive end is reduced by one. Start 100 and end 200
        // request bytes 100 to 199, which is 100 bytes.
        if (byteOffsetStart != null && byteOffsetEndExclusive != null) {
            request.setRange(byteOffsetStart, byteOffsetEndExclusive - 1);
        } else if (byteOffsetStart != null && byteOffsetStart != 0) {
            request.setRange(byteOffsetStart);
        } else if (byteOffsetEndExclusive != null) {
            // An end offset without a start is rejected before any request is made. This happens
            // outside the try, so the exception is not converted.
            throw new IllegalStateException(
                    String.format("Cannot specify a byteOffsetEndExclusive=%d without specifying a byteOffsetStart",
                            byteOffsetEndExclusive));
        }

        log.debug("Fetching object from S3 key: {}/{}, with range {} - {}",
                bucket,
                key,
                byteOffsetStart,
                byteOffsetEndExclusive);

        com.amazonaws.services.s3.model.S3Object object;
        try {
            // The object is requested inside the credential check. An expired token triggers a
            // refresh and the failure is still reported to the caller.
            object = checkExpiredCredentialsExceptionAndTryRefresh(() -> client.getObject(request));
        } catch (Exception e) {
            throw convertFetchException(e,
                    fullPath,
                    objectMetadata,
                    objectType,
                    byteOffsetStart,
                    byteOffsetEndExclusive);
        }

        // The caller owns the stream through the response. It is wrapped in an auto-aborting
        // stream sized by the object's content length.
        S3ObjectInputStream inputStream = object.getObjectContent();
        return new S3TierObjectStoreResponse(inputStream,
                autoAbortThresholdBytes,
                object.getObjectMetadata().getContentLength());
    }

    @Override
    protected CompletableFuture<TierObjectStoreResponse> getObjectAsync(
            ObjectStoreMetadata objectMetadata,
            ObjectType objectType,
            Long byteOffsetStart,
            Long byteOffsetEndExclusive,
            VersionInformation versionInformation) {
        CompletableFuture<TierObjectStoreResponse> future = new CompletableFuture<>();
        try {
            if (asyncClientOpt.isPresent()) {
                String key = keyPath(objectMetadata, objectType);
                String fullPath = fullKeyPath(key);
                software.amazon.awssdk.services.s3.model.GetObjectRequest.Builder requestBuilder =
                        constructAsyncGetRequestBuilder(key, objectType, objectMetadata, versionInformation);

                // Applies the same range rules as the v1 path, in header syntax. Start 100 and end
                // 200 become "bytes=100-199", and start 100 alone becomes "bytes=100-".
                if (byteOffsetStart != null && byteOffsetEndExclusive != null) {
                    requestBuilder.range(String.format("bytes=%d-%d",
                            byteOffsetStart, byteOffsetEndExclusive - 1));
                } else if (byteOffsetStart != null && byteOffsetStart != 0) {
                    requestBuilder.range(String.format("bytes=%d-", byteOffsetStart));
                } else if (byteOffsetEndExclusive != null) {
                    throw new IllegalStateException(
                            "Cannot specify a byteOffsetEndExclusive without specifying a byteOffsetStart");
                }

                log.debug("Fetching object from {}, with range {} - {}",
                        fullPath,
                        byteOffsetStart,
                        byteOffsetEndExclusive);

                // The body is exposed as a blocking input stream, so the future completes when the
                // response starts and the bytes are read later through the returned stream.
                asyncClientOpt.get().getObject(
                                requestBuilder.build(),
                                AsyncResponseTransformer.toBlockingInputStream())
                        .handle((responseInputStream, e) -> {
                            if (e != null) {
                                future.completeExceptionally(
                                        convertOperationException(
                                                S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                                                TierObjectStoreAction.GET_OBJECT.action(),
                                                Optional.of(objectMetadata),
                                                Optional.empty(),
                                                Optional.empty(),
                                                Optional.of(objectType),
                                                Optional.of(fullPath),
                                                Optional.empty()));
                            } else {
                                // A missing content length is passed on as Long.MAX_VALUE, so the
                                // auto-aborting stream treats the size as unbounded.
                                Long contentLength = responseInputStream.response().contentLength();
                                future.complete(new S3TierObjectStoreResponse(
                                        responseInputStream,
                                        autoAbortThresholdBytes,
                                        contentLength != null ? contentLength : Long.MAX_VALUE));
                            }
                            return null;
                        });
            } else {
                // Without an async client, the blocking getObject runs on the calling thread and
                // its result is wrapped in an already-completed future.
                log.warn("Fallback to getObject because async S3 client isn't created, metadata: {}, type: {}",
                        objectMetadata, objectType);
                future.complete(getObject(objectMetadata,
                        objectType,
                        byteOffsetStart,
                        byteOffsetEndExclusive,
                        versionInformation));
            }
        } catch (Exception e) {
            // Catches synchronous failures such as the range IllegalStateException, so they fail
            // the future instead of being thrown.
            log.error("Failed to send async fetch request, metadata: {}, type: {}",
                    objectMetadata,
                    objectType,
                    e);
            future.completeExceptionally(e);
        }
        return future;
    }

    private RuntimeException convertFetchException(Throwable e,
                                                   String fullPath,
                                                   ObjectStoreMetadata objectMetadata,
                                                   ObjectType objectType,
                                                   Long byteOffsetStart,
                                                   Long byteOffsetEndExclusive) {
        // AmazonClientException, which also covers S3 service errors, becomes retriable. Any other
        // failure becomes fatal, with the path, metadata, type and range in the message.
        if (e instanceof AmazonClientException) {
            return new TierObjectStoreRetriableException(String.format("Failed to fetch object from %s, metadata: %s " +
                            "type: %s range %s-%s",
                    fullPath,
                    objectMetadata,
                    objectType,
                    byteOffsetStart,
                    byteOffsetEndExclusive),
                    e);
        }
        return new TierObjectStoreFatalException(String.format("Unknown exception when fetching object from %s, " +
                        "metadata: %s type: %s range %s-%s",
                fullPath,
                objectMetadata,
                objectType,
                byteOffsetStart,
                byteOffsetEndExclusive),
                e);
    }

    @Override
    public ByteBuffer getSnapshot(ObjectStoreMetadata metadata, FragmentType fragmentType, int estimatedBufferSize) {
        // With v2 enabled, the result comes from getSnapshotAsync, and its failures are reported
        // like those of the other blocking wrappers.
        if (v2Enabled) {
            try {
                return getSnapshotAsync(metadata, fragmentType, estimatedBufferSize).get();
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception while getting snapshots",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception while getting snapshots", e);
            }
        }

        // Fragment types for which checkGetSnapshotSupported returns true are rejected with
        // IllegalArgumentException before any request is made.
        if (FragmentType.checkGetSnapshotSupported(fragmentType)) {
            throw new IllegalArgumentException("getSnapshot does not support the given fragmentType: " + fragmentType);
        }

        try {
            // The response is closed after the whole body has been read into a heap buffer. The
            // returned ByteBuffer wraps that array, so its position is 0 and its limit is the body
            // length.
            try (TierObjectStoreResponse response = getObjectStoreFragment(metadata, fragmentType)) {
                return ByteBuffer.wrap(response.getInputStream().readAllBytes());
            }
        } catch (Exception e) {
            // Walks the cause chain, stopping at null or at a cause that is its own cause. A
            // missing key anywhere in the chain is fatal, because no retry will make the snapshot
            // appear.
            for (Throwable cause = e.getCause(); (cause != null && cause != cause.getCause()); cause = cause.getCause()) {
                if (cause instanceof AmazonS3Exception && ERROR_CODE_NO_SUCH_KEY.equals(((AmazonS3Exception) cause).getErrorCode())) {
                    throw new TierObjectStoreFatalException("Snapshot object not found in object store.", cause);
                }
            }
            // Every other failure, including read errors, is reported as retriable.
            throw new TierObjectStoreRetriableException(
                    "Encountered an exception when fetching snapshot from object store.", e);
        }
    }

    @Override
    public CompletableFuture<ByteBuffer> getSnapshotAsync(ObjectStoreMetadata metadata,
                                                          FragmentType fragmentType,
                                                          int estimatedBufferSize) {
        // Throws synchronously when no async client exists. An unsupported fragment type is
        // instead reported through an already-failed future.
        checkAsyncClientPresent("getSnapshot");
        if (FragmentType.checkGetSnapshotSupported(fragmentType)) {
            CompletableFuture<ByteBuffer> future = new CompletableFuture<>();
            future.completeExceptionally(
                    new IllegalArgumentException("getSnapshotAsync does not support the given fragmentType: " + fragmentType));
            return future;
        }

        // The response is read fully and closed inside thenApply. Any failure from the fetch or
        // the read reaches the exceptionally stage below.
        return getObjectStoreFragmentAsync(metadata, fragmentType)
                .thenApply(response -> {
                    try (response) {
                        return ByteBuffer.wrap(response.getInputStream().readAllBytes());
                    } catch (Exception e) {
                        // A read or close failure is wrapped so it can leave the lambda. The exceptionally
                        // stage below turns it into a retriable store exception.
                        throw new RuntimeException(e);
                    }
                }).exceptionally(e -> {
                    // Starts from the unwrapped exception itself and follows its causes. A
                    // NoSuchKey error code found anywhere along the chain is reported as fatal.
                    for (Throwable cause = S3TierObjectStoreUtils.maybeUnwrapCompletionException(e);
                         (cause != null && cause != cause.getCause());
                         cause = cause.getCause()) {
                        if (cause instanceof AwsServiceException
                                && (((AwsServiceException)cause).awsErrorDetails() != null
                                && ERROR_CODE_NO_SUCH_KEY.equals(((AwsServiceException)cause).awsErrorDetails().errorCode()))) {
                            throw new TierObjectStoreFatalException("Snapshot object not found in object store.", cause);
                        }
                    }
                    // Throwing inside exceptionally makes the returned future fail with this
                    // exception wrapped in a CompletionException.
                    throw new TierObjectStoreRetriableException(
                            "Encountered an exception when fetching snapshot from object store.", e);
                });
    }

    @Override
    public ByokKeyHolder prepPutSegment(TopicIdPartition topicIdPartition)
            throws TierObjectStoreRetriableException, IOException {
        // Delegates to the BYOK helper to get the key holder for the partition's uploads, using
        // whatever key manager is currently set.
        return TierObjectStoreByokUtils.getByokKeyHolderForTopicIdPartition(topicIdPartition,
                encryptionKeyManagerOpt,
                log);
    }

    @Override
    public String putObject(ObjectStoreMetadata objectMetadata, File file, ObjectType objectType) {
        // With v2 enabled, the result comes from putObjectAsync, and its failures are reported
        // like those of the other blocking wrappers.
        if (v2Enabled) {
            try {
                return putObjectAsync(objectMetadata, file, objectType).get();
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception while putting objects",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception while putting objects", e);
            }
        }

        // User metadata carries the cluster and broker ids alongside the object's own fields.
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        String key = keyPath(objectMetadata, objectType);
        String fullPath = fullKeyPath(key);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                // No throttler is passed, so the file is uploaded directly. The checksum policy
                // comes from the object type's checksum mapping.
                putFile(key, metadata, file, objectType.toE2EChecksumProtectedObjectType(), Optional.empty());
                return null;
            });
            return key;
        } catch (AmazonClientException e) {
            // A BadDigest answer means S3 saw bytes that did not match the sent CRC. It is
            // reported as E2EChecksumInvalidException instead of a plain retriable error.
            if (e instanceof AmazonS3Exception && ERROR_CODE_BAD_DIGEST.equals(((AmazonS3Exception) e).getErrorCode())) {
                throw new E2EChecksumInvalidException("Checksum mismatch during object store upload", (AmazonS3Exception) e);
            }
            // All other SDK client and service errors are retriable, and the message names the
            // target path, file and type.
            throw new TierObjectStoreRetriableException(String.format("Failed to upload object to %s with metadata %s, file %s, type %s",
                    fullPath,
                    objectMetadata,
                    file,
                    objectType),
                    e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(String.format("Failed to upload object to %s with metadata %s, file %s, type %s",
                    fullPath,
                    objectMetadata,
                    file,
                    objectType),
                    e);
        }
    }

    @Override
    public CompletableFuture<String> putObjectAsync(ObjectStoreMetadata objectMetadata, File file, ObjectType objectType) {
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
            // The async client check is inside the try, so a missing client fails the returned
            // future rather than throwing.
            checkAsyncClientPresent("putObject");
            Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
            String key = keyPath(objectMetadata, objectType);
            String fullPath = fullKeyPath(key);
            putFileAsync(key,
                    metadata,
                    file,
                    objectType.toE2EChecksumProtectedObjectType(),
                    Optional.empty())
                    .thenApply(res -> {
                        future.complete(key);
                        return null;
                    }).exceptionally(e -> {
                        // Failures are unwrapped and mapped under PUT_OBJECT. A BadDigest there
                        // becomes E2EChecksumInvalidException.
                        future.completeExceptionally(convertOperationException(
                                S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                                TierObjectStoreAction.PUT_OBJECT.action(),
                                Optional.of(objectMetadata),
                                Optional.empty(),
                                Optional.of(file),
                                Optional.of(objectType),
                                Optional.of(fullPath),
                                Optional.empty()));
                        return null;
                    });
        } catch (Exception e) {
            log.error("Failed to upload object to file {}, type {}, metadata {}",
                    file, objectType, objectMetadata, e);
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Maps a v2 SDK failure to the store's exception types. Checksum errors come first, then SDK
     * exceptions considered retryable, and everything else becomes fatal. The optional arguments
     * only fill in the error message, except for the segment upload path.
     */
    private RuntimeException convertOperationException(Throwable e,
                                                       String action,
                                                       Optional<ObjectStoreMetadata> metadata,
                                                       Optional<TierSegmentUpload> tierSegmentUpload,
                                                       Optional<File> file,
                                                       Optional<ObjectType> objectType,
                                                       Optional<String> fullPath,
                                                       Optional<ByteBuffer> buffer) {
        // Unwraps again so callers can pass either the raw or the CompletionException-wrapped
        // error.
        e = S3TierObjectStoreUtils.maybeUnwrapCompletionException(e);
        if (e instanceof AwsServiceException
                && ((AwsServiceException) e).awsErrorDetails() != null
                && ERROR_CODE_BAD_DIGEST.equals(
                        ((AwsServiceException) e).awsErrorDetails().errorCode())) {
            // For every action except PUT_SEGMENT, a BadDigest is reported directly as a checksum
            // mismatch naming the action.
            if (!action.equals(TierObjectStoreAction.PUT_SEGMENT.action())) {
                return new E2EChecksumInvalidException(
                        String.format("Checksum mismatch when %s", action),
                        (AwsServiceException) e);
            }

            // Both handlers always throw. The catch turns their exception into this method's
            // return value, so the segment path gets a decision based on the local files.
            try {
                // The combined-object handler is used only when the upload object is available;
                // otherwise the per-file handler checks the single file.
                if (ObjectType.SEGMENT_WITH_METADATA.equals(
                        objectType.orElse(null)) && tierSegmentUpload.isPresent()) {
                    Optional<String> errorCode = e instanceof S3Exception ?
                            Optional.of(((AwsServiceException) e).awsErrorDetails().errorCode()) :
                            Optional.empty();
                    handleS3ExceptionForCombinedObject(
                            errorCode,
                            (AwsServiceException) e,
                            tierSegmentUpload.get());
                } else {
                    handleS3ExceptionDuringSegmentUpload((AwsServiceException) e,
                            metadata.orElse(null),
                            objectType.orElse(null),
                            file.orElse(null));
                }
            } catch (E2EChecksumInvalidException | TierObjectStoreRetriableException | TierObjectStoreFatalException tierObjectStoreException) {
                return tierObjectStoreException;
            }
        }

        // NonRetryableException is excluded first. The list adds SdkException to the SDK's default
        // retryable set, so any other SDK exception, client or service, maps to retriable.
        if (!(e instanceof NonRetryableException)) {
            List<Class<? extends Exception>> retryableExceptions =
                    new ArrayList<>(SdkDefaultRetrySetting.RETRYABLE_EXCEPTIONS);
            retryableExceptions.add(SdkException.class);
            for (Class<? extends Exception> retryableEx: retryableExceptions) {
                if (retryableEx.isInstance(e)) {
                    return new TierObjectStoreRetriableException(
                            String.format("Retryable: Failed %s with metadata: %s, file: %s, type: %s," +
                                            " filePath: %s, buffer: %s",
                                    action,
                                    metadata.orElse(null),
                                    file.orElse(null),
                                    objectType.orElse(null),
                                    fullPath.orElse(null),
                                    buffer.orElse(null)),
                            e);
                }
            }
        }
        // Anything that is neither a checksum case nor an SDK exception, such as an
        // IllegalStateException, ends up fatal.
        return new TierObjectStoreFatalException(
                String.format("Fatal: Failed %s with metadata: %s, file: %s, type: %s," +
                                " filePath: %s, buffer: %s",
                        action,
                        metadata.orElse(null),
                        file.orElse(null),
                        objectType.orElse(null),
                        fullPath.orElse(null),
                        buffer.orElse(null)),
                e);
    }

    /**
     * True only for a v2 S3Exception with status 400 and the KMS invalid-state error code. Any
     * other throwable type returns false.
     */
    private boolean isKmsXKSProxyTimeoutException(Throwable e) {
        if (e instanceof S3Exception) {
            S3Exception ex = (S3Exception) e;
            AwsErrorDetails errorDetails = ex.awsErrorDetails();
            return ex.statusCode() == 400
                    && errorDetails != null
                    && Objects.equals(errorDetails.errorCode(), KMS_INVALID_STATE_ERROR_CODE);
        } else {
            return false;
        }
    }

    @Override
    public String putBuffer(ObjectStoreMetadata objectMetadata, ByteBuffer buffer, ObjectType objectType) {
        // With v2 enabled, the result comes from putBufferAsync, and its failures are reported
        // like those of the other blocking wrappers.
        if (v2Enabled) {
            try {
                return putBufferAsync(objectMetadata, buffer, objectType).get();
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception while putting buffer",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception while putting buffer", e);
            }
        }

        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        String key = keyPath(objectMetadata, objectType);
        String fullPath = fullKeyPath(key);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                // putBuf always computes and sends a CRC32C of the buffer, so S3 checks the body
                // against it.
                putBuf(key, metadata, buffer);
                return null;
            });
            return key;
        } catch (AmazonClientException e) {
            // Every SDK client or service failure here is retriable, with no separate checksum
            // branch.
            throw new TierObjectStoreRetriableException(String.format("Failed to upload object to %s with metadata %s, " +
                            "buffer %s, type %s",
                    fullPath,
                    objectMetadata,
                    buffer,
                    objectType),
                    e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(String.format("Failed to upload object to %s with metadata %s, " +
                            "buffer %s, type %s",
                    fullPath,
                    objectMetadata,
                    buffer,
                    objectType),
                    e);
        }
    }

    @Override
    public CompletableFuture<String> putBufferAsync(ObjectStoreMetadata objectMetadata, ByteBuffer buffer, ObjectType objectType) {
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
            // Inside the try, so a missing async client fails the returned future instead of
            // throwing.
            checkAsyncClientPresent("putBuffer");
            String key = keyPath(objectMetadata, objectType);
            Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
            String fullPath = fullKeyPath(key);
            putBufAsync(key, metadata, buffer)
                    .thenApply(res -> {
                        future.complete(key);
                        return null;
                    }).exceptionally(e -> {
                        // Failures are mapped under PUT_BUFFER with the buffer in the message. A
                        // BadDigest becomes E2EChecksumInvalidException.
                        future.completeExceptionally(convertOperationException(
                                S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                                TierObjectStoreAction.PUT_BUFFER.action(),
                                Optional.of(objectMetadata),
                                Optional.empty(),
                                Optional.empty(),
                                Optional.of(objectType),
                                Optional.of(fullPath),
                                Optional.of(buffer)));
                        return null;
                    });
        } catch (Exception e) {
            log.error("Failed to upload object with metadata {}, buffer {}, type {}",
                    objectMetadata, buffer, objectType);
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public void restoreObjectByCopy(ObjectMetadata objectMetadata, String key, VersionInformation lastLiveVersion) {
        // With v2 enabled, the blocking call waits on restoreObjectByCopyAsync and then returns
        // without running the v1 copy.
        if (v2Enabled) {
            try {
                restoreObjectByCopyAsync(objectMetadata, key, lastLiveVersion).get();
                return;
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception while restoring object by copying buffer",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception while restoring object by copying buffer", e);
            }
        }

        // The version id must name a surviving version. Copying it onto its own key makes that
        // content the newest version again.
        String lastLiveVersionId = lastLiveVersion.getVersionId();
        String fullPath = fullKeyPath(key);
        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                // Source and destination are the same bucket and key, with only the source version
                // set. The new metadata carries the SSE algorithm and no user metadata.
                CopyObjectRequest request = new CopyObjectRequest(bucket, key, lastLiveVersionId, bucket, key)
                        .withNewObjectMetadata(objectMetadataWithSseAlgorithm(null));

                // A configured storage class is applied to the copy as well, since the copy
                // creates a new object version.
                if (isStorageClassDefined()) {
                    request.setStorageClass(config.s3StorageClass.get());
                }

                setKmsParams(request);

                log.debug("restore object for {}-{}", fullPath, lastLiveVersionId);
                client.copyObject(request);
                return null;
            });
        } catch (AmazonClientException e) {
            throw new TierObjectStoreRetriableException(String.format("Failed to restore object %s (version: %s)",
                    fullPath, lastLiveVersionId), e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException(String.format("Unknown exception when restoring object %s " +
                            "(version: %s)", fullPath, lastLiveVersionId), e);
        }
    }

    @Override
    public CompletableFuture<Void> restoreObjectByCopyAsync(ObjectMetadata objectMetadata,
                                                            String key,
                                                            VersionInformation lastLiveVersion) {
        // Unlike most async methods, a missing async client throws here instead of failing the
        // future.
        checkAsyncClientPresent("restoreObjectByCopy");
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            String lastLiveVersionId = lastLiveVersion.getVersionId();
            String fullPath = fullKeyPath(key);
            // The copy carries the user metadata built from objectMetadata and the store's cluster
            // and broker ids.
            software.amazon.awssdk.services.s3.model.CopyObjectRequest.Builder requestBuilder =
                    software.amazon.awssdk.services.s3.model.CopyObjectRequest.builder()
                            .sourceBucket(bucket)
                            .sourceKey(key)
                            .sourceVersionId(lastLiveVersionId)
                            .destinationBucket(bucket)
                            .destinationKey(key)
                            .metadata(objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt));
            if (isStorageClassDefined()) {
                requestBuilder.storageClass(config.s3StorageClass.get());
            }
            // With KMS in use, the copy is encrypted with the configured KMS key id.
            if (usesKms()) {
                requestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS)
                        .ssekmsKeyId(sseCustomerEncryptionKey);
            }

            log.debug("restore object for {}-{}", fullPath, lastLiveVersionId);
            asyncClientOpt.get().copyObject(requestBuilder.build()).handle((response, e) -> {
                if (e != null) {
                    future.completeExceptionally(
                            convertOperationException(
                                    S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                                    String.format("%s %s", TierObjectStoreAction.RESTORE_OBJECT.action(), lastLiveVersionId),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.of(fullPath),
                                    Optional.empty()));
                } else {
                    future.complete(null);
                }
                return null;
            });
        } catch (Exception e) {
            log.error("Failed to send async restore request, metadata: {}, key: {}",
                    objectMetadata, key, e);
            future.completeExceptionally(e);
        }
        return future;
    }

    /**
     * Sets the KMS key on a v1 copy only when the config uses KMS; otherwise the request is left
     * unchanged.
     */
    private void setKmsParams(CopyObjectRequest request) {
        if (usesKms()) {
            request.setSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(sseCustomerEncryptionKey));
        }
    }

    private void putSegmentFile(ObjectMetadata objectMetadata, File segmentData, Optional<Throttler> throttler)
            throws IOException {
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        String key = keyPath(objectMetadata, ObjectType.SEGMENT);
        // The segment file is the only part of a multi-object upload that may be stored under a
        // per-object customer key. The indexes and state objects go through putFile or putBuf.
        if (TierObjectStoreByokUtils.shouldUploadEncrypted(objectMetadata, key, encryptionKeyManagerOpt)) {
            putFileEncrypted(key, segmentData, objectMetadata, E2EChecksumProtectedObjectType.SEGMENT, throttler);
        } else {
            putFile(key, metadata, segmentData, E2EChecksumProtectedObjectType.SEGMENT, throttler);
        }
    }

    /**
     * Uploads the segment's parts one after another in a fixed order. Each part's type is recorded
     * just before its upload, so a failure leaves currObjectType naming the part that failed.
     */
    private void putSegmentAsMultiObject(TierSegmentUpload<?> tierSegmentUpload,
                                         AtomicReference<ObjectType> currObjectType) throws IOException {
        ObjectMetadata objectMetadata = tierSegmentUpload.objectMetadata();
        Map<String, String> metadata = tierSegmentUpload.objectMetadata().objectMetadata(clusterIdOpt, brokerIdOpt);
        Optional<Throttler> throttler = tierSegmentUpload.throttlerOpt();
        // Set before the upload begins. If the segment file upload throws, putSegment sees SEGMENT
        // and checks that file's checksum.
        currObjectType.set(ObjectType.SEGMENT);
        putSegmentFile(objectMetadata, tierSegmentUpload.segment(), throttler);

        currObjectType.set(ObjectType.OFFSET_INDEX);
        putFile(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.OFFSET_INDEX),
                metadata,
                tierSegmentUpload.offsetIdx(),
                E2EChecksumProtectedObjectType.OFFSET_INDEX,
                throttler);

        currObjectType.set(ObjectType.TIMESTAMP_INDEX);
        putFile(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TIMESTAMP_INDEX),
                metadata,
                tierSegmentUpload.timestampIdx(),
                E2EChecksumProtectedObjectType.TIMESTAMP_INDEX,
                throttler);

        // Producer state may arrive as a File or a ByteBuffer. Any other type uploads nothing,
        // even though the type has already been recorded.
        if (tierSegmentUpload.producerStateSnapshotOpt().isPresent()) {
            currObjectType.set(ObjectType.PRODUCER_STATE);
            Object producerState = tierSegmentUpload.producerStateSnapshotOpt().get();
            if (producerState instanceof File) {
                putFile(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE),
                        metadata,
                        (File) producerState,
                        E2EChecksumProtectedObjectType.PRODUCER_STATE,
                        throttler);
            } else if (producerState instanceof ByteBuffer) {
                putBuf(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE),
                        metadata,
                        (ByteBuffer) producerState);
            }
        }

        // The transaction index and epoch state are uploaded only when present, always as buffers
        // and with no throttling.
        if (tierSegmentUpload.txnIdxOpt().isPresent()) {
            currObjectType.set(ObjectType.TRANSACTION_INDEX);
            putBuf(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TRANSACTION_INDEX),
                    metadata,
                    tierSegmentUpload.txnIdxOpt().get());
        }

        if (tierSegmentUpload.epochStateOpt().isPresent()) {
            currObjectType.set(ObjectType.EPOCH_STATE);
            putBuf(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.EPOCH_STATE),
                    metadata,
                    tierSegmentUpload.epochStateOpt().get());
        }
    }

    private void putSegmentAsCombinedObject(TierSegmentUpload<?> tierSegmentUpload) throws IOException {
        // The combined stream is closed by try-with-resources once the upload returns or fails.
        try (CombinedObjectStream combinedObjectStream = tierSegmentUpload.makeCombinedObjectStream()) {
            // The checksum comes from the checksum store when one is configured. With no store it
            // is empty and no CRC header is sent.
            Optional<String> checksumOpt = checksumStoreOpt.flatMap(tierSegmentUpload::getChecksumForCombinedObject);
            String combinedObjectKeyPath = keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT_WITH_METADATA);
            // Only whether a throttler exists is passed on, and putInputStream uses that flag only
            // in its log message.
            putInputStream(combinedObjectKeyPath, tierSegmentUpload.objectMetadata(), combinedObjectStream,
                    combinedObjectStream.length(), tierSegmentUpload.throttlerOpt().isPresent(), checksumOpt);
        }
    }

    private void putInputStream(
            String key,
            ObjectMetadata objectMetadata,
            InputStream stream,
            long contentLength,
            boolean isThrottled,
            Optional<String> crc)
            throws IOException {
        // The v1 SDK marks and resets the stream to retry an upload. A stream without mark support
        // is wrapped so a retry can replay it.
        if (!stream.markSupported()) {
            log.warn("[{}] InputStream does not support mark/reset, wrapping in BufferedInputStream", key);
            stream = new BufferedInputStream(stream);
        }

        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        // In the encrypted path the metadata carries no SSE algorithm, because the customer key
        // passed to sendEncryptedPutRequest sets the encryption.
        if (TierObjectStoreByokUtils.shouldUploadEncrypted(objectMetadata, key, encryptionKeyManagerOpt)) {
            com.amazonaws.services.s3.model.ObjectMetadata s3ObjMetadata = new com.amazonaws.services.s3.model.ObjectMetadata();
            if (metadata != null) {
                s3ObjMetadata.setUserMetadata(metadata);
            }
            s3ObjMetadata.setContentLength(contentLength);
            crc.ifPresent(checksum -> s3ObjMetadata.setHeader(CRC32C_HEADER, checksum));
            sendEncryptedPutRequest(key,
                    objectMetadata,
                    s3ObjMetadata,
                    isThrottled,
                    Optional.empty(),
                    Optional.of(stream),
                    crc,
                    Optional.of((int) contentLength));
        } else {
            // The unencrypted path uses the configured SSE algorithm, the storage class and the
            // KMS key settings.
            com.amazonaws.services.s3.model.ObjectMetadata s3ObjMetadata = objectMetadataWithSseAlgorithm(metadata);
            s3ObjMetadata.setContentLength(contentLength);
            crc.ifPresent(checksum -> s3ObjMetadata.setHeader(CRC32C_HEADER, checksum));
            PutObjectRequest request = new PutObjectRequest(bucket, key, stream, s3ObjMetadata);
            // The read limit is one more than the body size, so the whole body stays replayable. A
            // 1000-byte stream gets a limit of 1001.
            request.getRequestClientOptions().setReadLimit((int) contentLength + 1);

            if (isStorageClassDefined()) {
                request.setStorageClass(config.s3StorageClass.get());
            }

            setKmsParams(request);

            client.putObject(request);
        }
    }

    /**
     * Starts every part's upload at once and returns their futures without waiting. Parts may
     * finish in any order, and a failed part leaves the others running.
     */
    private List<CompletableFuture<PutObjectResponse>> putSegmentAsMultiObjectAsync(
            TierSegmentUpload<?> tierSegmentUpload,
            AtomicReference<ObjectType> currObjectType)
            throws IOException {
        List<CompletableFuture<PutObjectResponse>> pendingFutures = new ArrayList<>();
        ObjectMetadata objectMetadata = tierSegmentUpload.objectMetadata();
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        // Each part's future is wrapped by recordFailedPart, so a failing part records its own
        // type in currObjectType.
        pendingFutures.add(recordFailedPart(ObjectType.SEGMENT, currObjectType, putSegmentFileAsync(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.SEGMENT),
                objectMetadata,
                tierSegmentUpload.segment(),
                E2EChecksumProtectedObjectType.SEGMENT,
                tierSegmentUpload.throttlerOpt())));

        pendingFutures.add(recordFailedPart(ObjectType.OFFSET_INDEX, currObjectType, putAsync(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.OFFSET_INDEX),
                objectMetadata,
                tierSegmentUpload.offsetIdx(),
                E2EChecksumProtectedObjectType.OFFSET_INDEX,
                tierSegmentUpload.throttlerOpt())));

        pendingFutures.add(recordFailedPart(ObjectType.TIMESTAMP_INDEX, currObjectType, putAsync(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TIMESTAMP_INDEX),
                objectMetadata,
                tierSegmentUpload.timestampIdx(),
                E2EChecksumProtectedObjectType.TIMESTAMP_INDEX,
                tierSegmentUpload.throttlerOpt())));

        // Producer state goes through putAsync, which picks the file or buffer upload from its
        // runtime type.
        if (tierSegmentUpload.producerStateSnapshotOpt().isPresent()) {
            pendingFutures.add(recordFailedPart(ObjectType.PRODUCER_STATE, currObjectType, putAsync(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.PRODUCER_STATE),
                    objectMetadata,
                    tierSegmentUpload.producerStateSnapshotOpt().get(),
                    E2EChecksumProtectedObjectType.PRODUCER_STATE,
                    tierSegmentUpload.throttlerOpt())));
        }

        // The transaction index and epoch state are uploaded as buffers with the user metadata
        // map, not through the checksum store.
        if (tierSegmentUpload.txnIdxOpt().isPresent()) {
            pendingFutures.add(recordFailedPart(ObjectType.TRANSACTION_INDEX, currObjectType, putBufAsync(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.TRANSACTION_INDEX),
                    metadata,
                    tierSegmentUpload.txnIdxOpt().get())));
        }

        if (tierSegmentUpload.epochStateOpt().isPresent()) {
            pendingFutures.add(recordFailedPart(ObjectType.EPOCH_STATE, currObjectType, putBufAsync(keyPath(tierSegmentUpload.objectMetadata(), ObjectType.EPOCH_STATE),
                    metadata,
                    tierSegmentUpload.epochStateOpt().get())));
        }
        return pendingFutures;
    }

    private static CompletableFuture<PutObjectResponse> recordFailedPart(ObjectType objectType,
                                                                         AtomicReference<ObjectType> failedType,
                                                                         CompletableFuture<PutObjectResponse> part) {
        // The wrapped future completes only after the recording action has run. Because allOf
        // waits on these futures, the type is set before the failure handler reads it. If several
        // parts fail, the last one to finish wins.
        return part.whenComplete((response, e) -> {
            if (e != null) {
                failedType.set(objectType);
            }
        });
    }

    private List<CompletableFuture<PutObjectResponse>> putSegmentAsCombinedObjectAsync(TierSegmentUpload<?> tierSegmentUpload)
            throws IOException {
        List<CompletableFuture<PutObjectResponse>> pendingFutures = new ArrayList<>();
        ObjectMetadata objectMetadata = tierSegmentUpload.objectMetadata();
        // The stream is not closed here. sendAsyncPutRequest closes it after the upload completes.
        CombinedObjectStream combinedObjectStream = tierSegmentUpload.makeCombinedObjectStream();
        Optional<String> checksumOpt = checksumStoreOpt.flatMap(tierSegmentUpload::getChecksumForCombinedObject);
        String combinedObjectKeyPath = keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA);
        // A combined upload produces a single future. It is returned in a list so putSegmentAsync
        // can treat both modes alike.
        pendingFutures.add(putInputStreamAsync(combinedObjectKeyPath,
                E2EChecksumProtectedObjectType.SEGMENT_WITH_METADATA,
                objectMetadata,
                combinedObjectStream,
                combinedObjectStream.length(),
                tierSegmentUpload.throttlerOpt().isPresent(),
                checksumOpt));
        return pendingFutures;
    }

    protected CompletableFuture<PutObjectResponse> putInputStreamAsync(
            String key,
            E2EChecksumProtectedObjectType objectType,
            ObjectMetadata objectMetadata,
            InputStream stream,
            long contentLength,
            boolean isThrottled,
            Optional<String> crc) {
        // Throws synchronously when no async client exists.
        checkAsyncClientPresent("putInputStream");
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        software.amazon.awssdk.services.s3.model.PutObjectRequest.Builder putRequestBuilder =
                software.amazon.awssdk.services.s3.model.PutObjectRequest.builder()
                        .bucket(bucket)
                        .key(key)
                        .metadata(metadata);
        // The CRC, when present, is sent in the request so S3 checks the uploaded bytes against
        // it.
        crc.ifPresent(putRequestBuilder::checksumCRC32C);

        if (isStorageClassDefined()) {
            putRequestBuilder.storageClass(config.s3StorageClass.get());
        }

        // The stream is wrapped for mark and reset, as in the v1 path. The v2 request body reads
        // it with a read limit of contentLength + 1.
        if (!stream.markSupported()) {
            log.warn("[{}] InputStream does not support mark/reset, wrapping in BufferedInputStream", key);
            stream = new BufferedInputStream(stream);
        }

        boolean isEncrypted = TierObjectStoreByokUtils.shouldUploadEncrypted(objectMetadata,
                key,
                encryptionKeyManagerOpt);
        if (isEncrypted) {
            // The key digest is taken from the object's opaque data and, with the partition,
            // derives the same customer key used later to read the object.
            KeySha keySha = KeySha.fromRawBytes(objectMetadata.opaqueData().intoByteArray());
            SseCustomerKeyV2 sseCustomerKey = new SseCustomerKeyV2(objectMetadata.topicIdPartition(), keySha);
            putRequestBuilder.sseCustomerKey(sseCustomerKey.base64EncodedKey)
                    .sseCustomerKeyMD5(sseCustomerKey.base64EncodedMd5)
                    .sseCustomerAlgorithm(sseCustomerKey.customerAlgorithm);
        } else {
            // Unencrypted uploads get the configured SSE algorithm, or AWS_KMS with the key id
            // when KMS is in use.
            setSseAlgorithmAndKmsParamsV2(putRequestBuilder);
        }

        log.debug("Uploading InputStream to s3://{}/{}", bucket, key);
        return sendAsyncPutRequest(putRequestBuilder,
                key,
                metadata,
                objectType,
                isEncrypted,
                isThrottled,
                contentLength,
                Optional.empty(),
                Optional.of(stream));
    }

    @Override
    public void putSegment(TierSegmentUpload<?> tierSegmentUpload) {
        // Records which part was being uploaded, so the failure handling below knows which local
        // file to inspect.
        AtomicReference<ObjectType> currentPutObjectType = new AtomicReference<>();
        if (v2Enabled) {
            try {
                // With v2 enabled, the blocking call waits on putSegmentAsync and then returns
                // without running the v1 upload.
                putSegmentAsync(tierSegmentUpload).get();
                return;
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception while putting segment",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception while putting segment", e);
            }
        }

        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                // Both legacy modes upload the parts as separate objects, while CombinedObject
                // uploads one object containing all of them. Any other mode throws, and that
                // becomes a fatal exception below.
                switch (tierSegmentUpload.putMode()) {
                    case LegacyMultiObject:
                    case PreLayoutLegacy:
                        putSegmentAsMultiObject(tierSegmentUpload, currentPutObjectType);
                        break;
                    case CombinedObject:
                        currentPutObjectType.set(ObjectType.SEGMENT_WITH_METADATA);
                        putSegmentAsCombinedObject(tierSegmentUpload);
                        break;
                    default:
                        throw new UnsupportedOperationException("Unsupported segment PUT mode: " + tierSegmentUpload.putMode());
                }
                return null;
            });

            // Post-upload cleanup in the checksum store runs only after every part has been
            // uploaded.
            checksumStoreOpt.ifPresent(tierSegmentUpload::postPutSegmentCleanup);
        } catch (AmazonClientException e) {
            ObjectType currentObjectType = currentPutObjectType.get();

            // A combined-object failure is classified by its S3 error code and the files behind
            // the combined stream.
            if (ObjectType.SEGMENT_WITH_METADATA.equals(currentObjectType)) {
                Optional<String> errorCode = e instanceof AmazonS3Exception ?
                        Optional.of(((AmazonS3Exception) e).getErrorCode()) : Optional.empty();
                handleS3ExceptionForCombinedObject(errorCode, e, tierSegmentUpload);
            } else {
                // Finds the local file behind the failed part. Buffer parts have no file, so their
                // failures become plain retriable errors.
                Optional<File> file = TierObjectStoreUtils.getCurrentPutObjectFile(tierSegmentUpload,
                        currentObjectType.toE2EChecksumProtectedObjectType());

                if (!file.isPresent()) {
                    throw new TierObjectStoreRetriableException("Failed to upload segment: "
                            + tierSegmentUpload.objectMetadata(),
                            e);
                }

                // handleAmazonClientException always throws, either a checksum or
                // network-corruption decision or a plain retriable error.
                handleAmazonClientException(e, tierSegmentUpload.objectMetadata(), currentPutObjectType.get(), file.get());

                if (isKmsXKSProxyTimeoutException(e)) {
                    throw new TierObjectStoreRetriableException(
                            "KMS external key store timeout when uploading segment: "
                                    + tierSegmentUpload.objectMetadata(), e);
                }
            }
        } catch (Exception e) {
            // Non-SDK failures, including an unsupported put mode and IOExceptions, are reported
            // as fatal.
            throw new TierObjectStoreFatalException("Unknown exception when uploading segment: "
                    + tierSegmentUpload.objectMetadata(), e);
        }
    }

    @Override
    public CompletableFuture<Void> putSegmentAsync(TierSegmentUpload<?> tierSegmentUpload) {
        // Throws synchronously when no async client exists. Everything after this point reports
        // through the returned future.
        checkAsyncClientPresent("putSegment");
        AtomicReference<ObjectType> currentPutObjectType = new AtomicReference<>();
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            List<CompletableFuture<PutObjectResponse>> pendingFutures;
            switch (tierSegmentUpload.putMode()) {
                case LegacyMultiObject:
                case PreLayoutLegacy:
                    pendingFutures = putSegmentAsMultiObjectAsync(tierSegmentUpload, currentPutObjectType);
                    break;
                case CombinedObject:
                    currentPutObjectType.set(ObjectType.SEGMENT_WITH_METADATA);
                    pendingFutures = putSegmentAsCombinedObjectAsync(tierSegmentUpload);
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported segment PUT mode " + tierSegmentUpload.putMode());
            }

            // allOf fails when any part fails, but only after every part has finished. The cleanup
            // runs only when all parts succeed.
            CompletableFuture.allOf(pendingFutures.toArray(new CompletableFuture[0]))
                    .thenApply(res -> {
                        checksumStoreOpt.ifPresent(tierSegmentUpload::postPutSegmentCleanup);
                        future.complete(null);
                        return null;
                    }).exceptionally(e -> {
                        ObjectType currentObjectType = currentPutObjectType.get();
                        // A combined upload passes the upload itself, so convertOperationException
                        // can check every file behind the combined stream on a BadDigest.
                        if (ObjectType.SEGMENT_WITH_METADATA.equals(currentObjectType)) {
                            future.completeExceptionally(
                                    convertOperationException(
                                            S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                                            TierObjectStoreAction.PUT_SEGMENT.action(),
                                            Optional.of(tierSegmentUpload.objectMetadata()),
                                            Optional.of(tierSegmentUpload),
                                            Optional.empty(),
                                            Optional.of(currentObjectType),
                                            Optional.empty(),
                                            Optional.empty()));
                        } else {
                            // For multi-object uploads the recorded failed type picks the local
                            // file. Without one, the failure is retriable with no checksum check.
                            Optional<File> file = TierObjectStoreUtils.getCurrentPutObjectFile(
                                    tierSegmentUpload, currentObjectType.toE2EChecksumProtectedObjectType());
                            if (!file.isPresent()) {
                                future.completeExceptionally(
                                        new TierObjectStoreRetriableException("Failed to upload segment: "
                                                + tierSegmentUpload.objectMetadata(), e));
                            } else {
                                // With a file present, a BadDigest leads to a CRC comparison on
                                // that file. Other SDK errors map to retriable or fatal.
                                future.completeExceptionally(
                                        convertOperationException(
                                                S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                                                TierObjectStoreAction.PUT_SEGMENT.action(),
                                                Optional.of(tierSegmentUpload.objectMetadata()),
                                                Optional.empty(),
                                                file,
                                                Optional.of(currentObjectType),
                                                Optional.empty(),
                                                Optional.empty()));
                            }
                        }
                        return null;
                    });
        } catch (Exception e) {
            // Synchronous failures while starting the uploads, such as an unsupported mode or an
            // IOException, become a fatal exception in the future.
            future.completeExceptionally(
                    new TierObjectStoreFatalException("Unknown exception when uploading segment: "
                            + tierSegmentUpload.objectMetadata(), e));
        }
        return future;
    }

    private <T> CompletableFuture<PutObjectResponse> putSegmentFileAsync(
            String key,
            ObjectMetadata objectMetadata,
            File file,
            E2EChecksumProtectedObjectType objectType,
            Optional<Throttler> throttler
    ) throws IOException {
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        // Only the segment file is considered for customer-key encryption. The
        // shouldUploadEncrypted helper decides per object from its metadata and key.
        if (TierObjectStoreByokUtils.shouldUploadEncrypted(objectMetadata, key, encryptionKeyManagerOpt)) {
            return putFileEncryptedAsync(key, objectMetadata, file, objectType, throttler);
        } else {
            return putFileAsync(key, metadata, file, objectType, throttler);
        }
    }

    private <T> CompletableFuture<PutObjectResponse> putAsync(
            String key,
            ObjectMetadata objectMetadata,
            T data,
            E2EChecksumProtectedObjectType objectType,
            Optional<Throttler> throttler
    ) throws IOException {
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        // Any data that is not a File is cast to ByteBuffer, so other types fail with
        // ClassCastException.
        if (data instanceof File) {
            return putFileAsync(key, metadata, (File) data, objectType, throttler);
        } else {
            return putBufAsync(key, metadata, (ByteBuffer) data);
        }
    }

    /**
     * Runs a v1 request once. An expired-token error triggers a credentials refresh and is then
     * rethrown, so the failing request is not repeated and only later requests use the new
     * credentials.
     */
    private <T> T checkExpiredCredentialsExceptionAndTryRefresh(Callable<T> func) throws Exception {
        try {
            T result = func.call();
            // If the request succeeded without an expired credentials error, then treat it as a proxy for the fact
            // that our credentials are not expired. We can reset the failed-credentials-refresh counter.
            credentialsRefreshRetries.set(0);
            return result;
        } catch (AmazonS3Exception ex) {
            // Only the ExpiredToken error code counts; other S3 errors reset the counter because
            // they show the credentials were accepted.
            if (ERROR_CODE_EXPIRED_TOKEN.equals(ex.getErrorCode())) {
                tryRefreshCredentials(ex);
            } else {
                // If the request failed but it was not due to an expired token, then treat it as a proxy for the fact
                // that our credentials are not expired. We can reset the failed-credentials-refresh counter.
                credentialsRefreshRetries.set(0);
            }
            // Rethrown in both cases, so callers still map the error to their own retriable or
            // fatal exception.
            throw ex;
        }
    }

    private void tryRefreshCredentials(AmazonS3Exception ex) {
        try {
            // getAndIncrement returns the count before this attempt. The first five consecutive
            // expired tokens see 0 to 4 and refresh; the sixth sees 5 and is skipped. The counter
            // keeps growing until a request succeeds.
            int numRetries = credentialsRefreshRetries.getAndIncrement();

            // Skip the refresh after too many consecutive attempts without a successful request.
            if (numRetries >= DEFAULT_S3_MAX_CREDENTIAL_REFRESH_RETRIES) {
                log.warn("Hit maximum number of consecutive credential refresh attempts without seeing a successful " +
                        "request, skipping refresh attempt.");
                return;
            }

            // Without a provider, nothing is refreshed, although the attempt still counts toward
            // the limit.
            credentialsProvider.ifPresent(provider -> {
                log.info("S3 credentials expired; attempting a credentials provider refresh.", ex);
                provider.refresh();
            });
        } catch (Exception refreshException) {
            log.error("Received exception while attempting to refresh S3 credentials.",
                    refreshException);
        }
    }

    @Override
    public void deleteSegment(ObjectMetadata objectMetadata) {
        if (v2Enabled) {
            try {
                // With v2 enabled, the blocking call waits on deleteSegmentAsync and then returns
                // without running the v1 delete.
                deleteSegmentAsync(objectMetadata).get();
                return;
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception while deleting segment",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception while deleting segment", e);
            }
        }

        // A combined segment is deleted as one key. Otherwise the keys cover every per-segment
        // type, with optional parts included only when the metadata says they exist.
        List<DeleteObjectsRequest.KeyVersion> keys = keysForSegment(objectMetadata);
        DeleteObjectsRequest request = new DeleteObjectsRequest(bucket).withKeys(keys);

        try {
            // One DeleteObjects call removes all keys of the segment. SDK client and service
            // errors become retriable, anything else fatal.
            checkExpiredCredentialsExceptionAndTryRefresh(() -> client.deleteObjects(request));
        } catch (AmazonClientException e) {
            throw new TierObjectStoreRetriableException("Failed to delete segment: " + objectMetadata, e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Unknown exception when deleting segment: "
                    + objectMetadata, e);
        }
    }

    @Override
    public CompletableFuture<Void> deleteSegmentAsync(ObjectMetadata objectMetadata) {
        checkAsyncClientPresent("deleteSegment");
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            // Same key selection as keysForSegment, built as v2 object identifiers.
            List<ObjectIdentifier> keys = keysForSegmentV2(objectMetadata);
            software.amazon.awssdk.services.s3.model.DeleteObjectsRequest request =
                    software.amazon.awssdk.services.s3.model.DeleteObjectsRequest.builder()
                            .bucket(bucket)
                            .delete(Delete.builder().objects(keys).build())
                            .build();

            asyncClientOpt.get().deleteObjects(request).handle((response, exception) -> {
                if (exception == null) {
                    future.complete(null);
                } else {
                    // Failures are mapped under DELETE_SEGMENT. A successful response is not
                    // checked for per-key errors.
                    future.completeExceptionally(
                            convertOperationException(
                                    S3TierObjectStoreUtils.maybeUnwrapCompletionException(exception),
                                    TierObjectStoreAction.DELETE_SEGMENT.action(),
                                    Optional.of(objectMetadata),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.empty(),
                                    Optional.empty()));
                }
                return null;
            });
        } catch (Exception e) {
            future.completeExceptionally(new TierObjectStoreFatalException(
                    "Unknown exception when deleting segment: " + objectMetadata, e));
        }
        return future;
    }

    /**
     * @param objectMetadata metadata for the object being queried
     * @param objectType The type of object being queried
     * @return TierObjectAttribute
     */
    @Override
    public TierObjectAttribute objectExists(ObjectStoreMetadata objectMetadata, ObjectType objectType)
            throws TierObjectStoreRetriableException {
        // With v2 enabled, the answer comes from objectExistsAsync, and its failures are reported
        // like those of the other blocking wrappers.
        if (v2Enabled) {
            try {
                return objectExistsAsync(objectMetadata, objectType).get();
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception when checking objects",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception when checking objects", e);
            }
        }

        // Starts as absent. The lambda below sets exist and size only after a successful HEAD
        // request.
        TierObjectAttribute result = new TierObjectAttribute(false);

        try {
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                String key = keyPath(objectMetadata, objectType);
                GetObjectMetadataRequest request = new GetObjectMetadataRequest(bucket, key);

                // An SSE-C object needs its customer key even for a metadata request, so the key
                // is attached when the helper supplies one.
                SSECustomerKey sseCustomerKey = maybeGetSseCustomerKeyForObject(key, objectType, objectMetadata);
                if (sseCustomerKey != null) {
                    request = request.withSSECustomerKey(sseCustomerKey);
                }

                com.amazonaws.services.s3.model.ObjectMetadata metadata = client.getObjectMetadata(request);
                log.trace("objectExists at s3://{}/{} with metadata {}", bucket, key, metadata);
                result.exist = true;
                // The object's size comes from the content length reported by the metadata
                // request.
                result.size = metadata.getContentLength();
                return null;
            });
        } catch (AmazonServiceException e) {
            // AmazonServiceException is caught before its parent AmazonClientException. A 404
            // means absent, and any other status is a retriable failure.
            if (e.getStatusCode() != 404) {
                // throw when we don't receive a 404 when querying the object's metadata
                throw new TierObjectStoreRetriableException("Failed to check object existence: " + objectMetadata
                        + " type: " + objectType, e);
            }
            result.exist = false;
        } catch (AmazonClientException e) {
            throw new TierObjectStoreRetriableException("Failed to check object existence: " + objectMetadata
                    + " type: " + objectType, e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Unknown exception when checking object existence: "
                    + objectMetadata + " type: " + objectType, e);
        }

        return result;
    }

    @Override
    public CompletableFuture<TierObjectAttribute> objectExistsAsync(ObjectStoreMetadata objectMetadata, ObjectType objectType) {
        CompletableFuture<TierObjectAttribute> future = new CompletableFuture<>();
        try {
            if (asyncClientOpt.isPresent()) {
                String key = keyPath(objectMetadata, objectType);
                HeadObjectRequest.Builder requestBuilder = HeadObjectRequest.builder().bucket(bucket).key(key);
                // Attaches SSE-C parameters as in the v1 path, since a HEAD on an SSE-C object
                // needs the key.
                Optional<SseCustomerKeyV2> sseCustomerKeyOpt =
                        maybeGetSseCustomerKeyV2ForObject(key, objectType, objectMetadata);
                sseCustomerKeyOpt.ifPresent(sseCustomerKey ->
                        requestBuilder.sseCustomerKey(sseCustomerKey.base64EncodedKey)
                                .sseCustomerKeyMD5(sseCustomerKey.base64EncodedMd5)
                                .sseCustomerAlgorithm(sseCustomerKey.customerAlgorithm));

                asyncClientOpt.get().headObject(requestBuilder.build()).handle((response, e) -> {
                    if (e != null) {
                        e = S3TierObjectStoreUtils.maybeUnwrapCompletionException(e);
                        // Either a NoSuchKeyException or any service error with status 404 counts
                        // as absent, and the future completes normally with exist false.
                        if (e instanceof NoSuchKeyException
                                || (e instanceof AwsServiceException
                                    && ((AwsServiceException) e).statusCode() == 404)) {
                            future.complete(new TierObjectAttribute(false));
                        } else {
                            future.completeExceptionally(
                                    convertOperationException(
                                            e,
                                            TierObjectStoreAction.CHECK_OBJECT_EXISTS.action(),
                                            Optional.of(objectMetadata),
                                            Optional.empty(),
                                            Optional.empty(),
                                            Optional.of(objectType),
                                            Optional.of(key),
                                            Optional.empty()));
                        }
                    } else {
                        log.trace("objectExists (async) at s3://{}/{} with metadata {}", bucket, key, response);
                        Long contentLength = response.contentLength();
                        // A missing content length yields an existing object with no size set.
                        future.complete(contentLength != null ? new TierObjectAttribute(true, contentLength)
                                : new TierObjectAttribute(true));
                    }
                    return null;
                });
            } else {
                // Without an async client, the blocking objectExists runs and its result is
                // wrapped in a completed future.
                log.warn("Fallback to objectExists because async S3 client isn't created, metadata: {}, type: {}",
                        objectMetadata, objectType);
                future.complete(objectExists(objectMetadata, objectType));
            }
        } catch (Exception e) {
            log.error("Failed to send objectExistsAsync request, metadata: {}, type: {}",
                    objectMetadata, objectType, e);
            future.completeExceptionally(e);
        }
        return future;
    }

    @Override
    public void deleteVersions(List<KeyAndVersion> keys) {
        if (v2Enabled) {
            try {
                // With v2 enabled, the blocking call waits on deleteVersionsAsync and then returns
                // without running the v1 batches.
                deleteVersionsAsync(keys).get();
                return;
            } catch (InterruptedException | CancellationException e) {
                throw new TierObjectStoreFatalException("Unknown exception when deleting versions",
                        e.getCause() != null ? e.getCause() : e);
            } catch (ExecutionException e) {
                S3TierObjectStoreUtils.handleAwsSdkV2Exception("Unknown exception when deleting versions", e);
            }
        }

        List<DeleteObjectsRequest.KeyVersion> s3Keys = new ArrayList<>();
        for (KeyAndVersion key : keys) {
            DeleteObjectsRequest.KeyVersion keyVersion;
            // A null version id deletes the key's current version. On a versioned bucket that adds
            // a delete marker rather than removing data.
            if (key.versionId() == null) {
                keyVersion = new DeleteObjectsRequest.KeyVersion(key.key());
            } else {
                keyVersion = new DeleteObjectsRequest.KeyVersion(key.key(), key.versionId());
            }

            log.debug("Deleting object {} {}", keyVersion.getKey(), keyVersion.getVersion());
            s3Keys.add(keyVersion);

            // Sends a batch every 1000 keys. For example, 2500 keys go out as batches of 1000,
            // 1000 and 500, in input order, and the first failing batch stops the rest.
            if (s3Keys.size() >= DEFAULT_S3_DELETE_BATCH_SIZE) {
                makeDeleteObjectsCall(s3Keys);
                s3Keys.clear();
            }
        }

        // Sends the leftover keys. An empty input sends no request at all.
        if (!s3Keys.isEmpty()) {
            makeDeleteObjectsCall(s3Keys);
        }
    }

    @Override
    public CompletableFuture<Void> deleteVersionsAsync(List<KeyAndVersion> keys) {
        checkAsyncClientPresent("deleteVersions");
        CompletableFuture<Void> future = new CompletableFuture<>();
        try {
            List<ObjectIdentifier> s3Keys = new ArrayList<>();
            List<CompletableFuture<Void>> futures = new ArrayList<>();
            for (KeyAndVersion key : keys) {
                ObjectIdentifier keyVersion;
                // Same batching as the blocking path, but each batch's request is sent at once
                // without waiting for earlier batches to finish.
                if (key.versionId() == null) {
                    keyVersion =ObjectIdentifier.builder().key(key.key()).build();
                } else {
                    keyVersion = ObjectIdentifier.builder().key(key.key()).versionId(key.versionId()).build();
                }

                log.debug("Deleting object {} {}", keyVersion.key(), keyVersion.versionId());
                s3Keys.add(keyVersion);

                if (s3Keys.size() >= DEFAULT_S3_DELETE_BATCH_SIZE) {
                    futures.add(makeDeleteObjectsCallAsync(s3Keys));
                    s3Keys.clear();
                }
            }

            if (!s3Keys.isEmpty()) {
                futures.add(makeDeleteObjectsCallAsync(s3Keys));
            }

            // The outer future fails if any batch fails, with the allOf error passed through
            // unchanged.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).whenComplete((response, e) -> {
                if (e != null) {
                    future.completeExceptionally(e);
                } else {
                    future.complete(null);
                }
            });
        } catch (Exception e) {
            log.error("Failed to send async delete request, keys: {}", keys, e);
            future.completeExceptionally(e);
        }
        return future;
    }

    private void makeDeleteObjectsCall(List<DeleteObjectsRequest.KeyVersion> s3Keys) {
        DeleteObjectsRequest request = new DeleteObjectsRequest(bucket).withKeys(s3Keys);
        try {
            // Deletes one batch under the credential check. An expired token triggers a refresh
            // and the failure still propagates.
            checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                log.debug("Sending a batch delete request");
                return client.deleteObjects(request);
            });
        } catch (MultiObjectDeleteException e) {
            // S3 can accept a batch but refuse individual keys. Each refused key is logged and the
            // whole call is reported as retriable.
            log.error("S3 reported errors while deleting the following versioned objects:");
            e.getErrors().forEach(err -> log.error("Blob Key: " + err.getKey() + " Blob VersionId: " + err.getVersionId()
                    + " Error Code: " + err.getCode() + " Error Message: " + err.getMessage()));
            throw new TierObjectStoreRetriableException("Failed to delete " + e.getErrors().size() + " versioned objects", e);
        } catch (SdkClientException e) {
            // SdkClientException and its subclasses become retriable; any other failure becomes
            // fatal.
            log.error(Arrays.toString(e.getStackTrace()));
            throw new TierObjectStoreRetriableException("Failed to delete versioned objects", e);
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Unknown exception when deleting versioned objects", e);
        }
    }

    private CompletableFuture<Void>  makeDeleteObjectsCallAsync(List<ObjectIdentifier> s3Keys) {
        software.amazon.awssdk.services.s3.model.DeleteObjectsRequest request =
                software.amazon.awssdk.services.s3.model.DeleteObjectsRequest.builder()
                        .bucket(bucket)
                        .delete(Delete.builder().objects(s3Keys).build())
                        .build();

        log.debug("Sending a batch delete request");
        return asyncClientOpt.get().deleteObjects(request).handle((response, e) -> {
            if (e != null) {
                // Throwing inside handle makes the returned future fail with the mapped exception
                // wrapped in a CompletionException.
                throw convertOperationException(
                        S3TierObjectStoreUtils.maybeUnwrapCompletionException(e),
                        TierObjectStoreAction.DELETE_VERSIONED_OBJECTS.action(),
                        Optional.empty(),
                        Optional.empty(),
                        Optional.empty(),
                        Optional.empty(),
                        Optional.empty(),
                        Optional.empty());
            }
            // A successful response can still list per-key errors. Any such error fails this batch
            // as retriable with the error count.
            if (response != null && response.hasErrors()) {
                log.error("S3 reported errors while deleting the following versioned objects:");
                response.errors().forEach(err -> log.error(
                        "Blob Key: {} Blob VersionId: {} Error Code: {} Error Message: {}",
                        err.key(), err.versionId(), err.code(), err.message()));
                throw new TierObjectStoreRetriableException("Failed to delete " + response.errors().size()
                        + " versioned objects");
            }
            return null;
        });
    }

    @Override
    public void close() {
        // The parent's resources are released first, then the v1 client, the key manager, and
        // finally the async client.
        super.close();
        client.shutdown();
        encryptionKeyManagerOpt.ifPresent(e -> e.close());
        asyncClientOpt.ifPresent(c -> c.close());
    }

    @Override
    public void initEncryptionKeyManager(MultiTenantMetadata multiTenantMetadata, ReplicaManager replicaManager) {
        // Nothing is set up unless the config enables tenant-aware encryption. Without
        // multi-tenant metadata the manager stays empty and uploads go unencrypted.
        if (config.tenantAwareEncryptionKeyManagerEnable) {
            if (multiTenantMetadata == null) {
                log.error("Skipping initialization of AwsTenantAwareEncryptionManager: tenant-aware encryption is " +
                        "enabled but the broker has no multi-tenant metadata configured");
                return;
            }
            // The key manager uses the same SDK as the store, the async client when v2 is enabled
            // and one exists, otherwise the v1 client.
            if (asyncClientOpt.isPresent() && v2Enabled) {
                log.info("Initializing AwsTenantAwareEncryptionManager with V2 S3 client");
                encryptionKeyManagerOpt = Optional.of(
                        new AwsTenantAwareEncryptionManager<S3AsyncClient>(
                                asyncClientOpt.get(), config, multiTenantMetadata, time, metrics));
            } else {
                log.info("Initializing AwsTenantAwareEncryptionManager with v1 S3 client");
                encryptionKeyManagerOpt = Optional.of(
                        new AwsTenantAwareEncryptionManager<AmazonS3>(
                                client, config, multiTenantMetadata, time, metrics));
            }
            // The refiller is created only together with a key manager, so key reads can refill
            // through the replica manager.
            encryptionKeyCacheRefillerOpt = Optional.of(new FtpsEncryptionKeyCacheRefiller(replicaManager));
        } else {
            log.info("Skipping initialization of AwsTenantAwareEncryptionManager");
        }
    }

    @Override
    public Optional<TenantAwareEncryptionKeyManager> encryptionKeyManager() {
        return encryptionKeyManagerOpt;
    }

    public void setEncryptionKeyManagerOpt(AwsTenantAwareEncryptionManager<?> tenantAwareEncryptionManager) {
        // Replaces whichever key manager is currently set. Later uploads and reads use the new
        // one.
        this.encryptionKeyManagerOpt = Optional.of(tenantAwareEncryptionManager);
    }

    void setEncryptionKeyCacheRefillerOpt(
            EncryptionKeyCacheRefiller<Void> encryptionKeyCacheRefiller) {
        this.encryptionKeyCacheRefillerOpt = Optional.of(encryptionKeyCacheRefiller);
    }

    private String keyPath(ObjectStoreMetadata objectMetadata, ObjectType objectType) {
        // Builds the bucket-relative key from the store prefix, the object's metadata and its
        // type.
        return TierObjectStoreUtils.keyPath(prefix, objectMetadata, objectType);
    }

    private String fullKeyPath(String key) {
        return "s3://" + bucket + "/" + key;
    }

    /**
     * Starts fresh v1 metadata that sets the SSE algorithm only when configured and adds user
     * metadata only when a map is given. A null map leaves user metadata empty.
     */
    private com.amazonaws.services.s3.model.ObjectMetadata objectMetadataWithSseAlgorithm(Map<String, String> userMetadata) {
        com.amazonaws.services.s3.model.ObjectMetadata metadata = new com.amazonaws.services.s3.model.ObjectMetadata();
        if (sseAlgorithm != null) {
            metadata.setSSEAlgorithm(sseAlgorithm);
        }
        if (userMetadata != null) {
            metadata.setUserMetadata(userMetadata);
        }
        return metadata;
    }

    /**
     * With KMS in use, the algorithm set first is replaced by AWS_KMS and the configured KMS key
     * id.
     */
    private void setSseAlgorithmAndKmsParamsV2(
            software.amazon.awssdk.services.s3.model.PutObjectRequest.Builder requestBuilder) {
        if (sseAlgorithm != null) {
            requestBuilder.serverSideEncryption(sseAlgorithm);
        }
        if (usesKms()) {
            requestBuilder.serverSideEncryption(ServerSideEncryption.AWS_KMS)
                    .ssekmsKeyId(sseCustomerEncryptionKey);
        }
    }

    private void checkAsyncClientPresent(String requestType) {
        if (!asyncClientOpt.isPresent()) {
            // The fatal exception names the request type, so logs show which call needed the async
            // client.
            throw new TierObjectStoreFatalException(String.format(
                    "Failed to send async %s request because async S3 client isn't created",
                    requestType));
        }
    }

    private void setKmsParams(PutObjectRequest request) {
        // Sets the KMS key on a v1 put only when the config uses KMS.
        if (usesKms()) {
            request.setSSEAwsKeyManagementParams(new SSEAwsKeyManagementParams(sseCustomerEncryptionKey));
        }
    }

    private void putFile(String key,
                         Map<String, String> metadata,
                         File file,
                         E2EChecksumProtectedObjectType objectType,
                         Optional<Throttler> throttlerOpt) throws IOException {
        com.amazonaws.services.s3.model.ObjectMetadata s3ObjMetadata = objectMetadataWithSseAlgorithm(metadata);
        // The checksum is computed or looked up before the request is built, and set as the CRC32C
        // header when the checksum store supplies one.
        Optional<String> crc = getCrcAndSetHeader(objectType, file, metadata, s3ObjMetadata);


        if (throttlerOpt.isPresent()) {
            // The throttled stream is closed once putObject returns, and its reads are paced by
            // the throttler.
            try (ThrottledFileInputStream fileInputStream = new ThrottledFileInputStream(file, throttlerOpt.get())) {
                // A stream body needs an explicit content length, while the File variant below
                // derives it from the file.
                s3ObjMetadata.setContentLength(file.length());
                PutObjectRequest request = new PutObjectRequest(bucket, key, fileInputStream, s3ObjMetadata);

                if (isStorageClassDefined()) {
                    request.setStorageClass(config.s3StorageClass.get());
                }

                setKmsParams(request);

                if (crc.isPresent()) {
                    log.debug("Uploading object to s3 with throttling://{}/{} with crc {}", bucket, key, crc.get());
                } else {
                    log.debug("Uploading object to s3 with throttling://{}/{}", bucket, key);
                }
                client.putObject(request);
            }
        } else {
            // Without throttling, the SDK reads the file itself, so the body can be re-read on a
            // retry without a mark limit.
            PutObjectRequest request = new PutObjectRequest(bucket, key, file).withMetadata(s3ObjMetadata);

            if (isStorageClassDefined()) {
                request.setStorageClass(config.s3StorageClass.get());
            }

            setKmsParams(request);

            if (crc.isPresent()) {
                log.debug("Uploading object to s3://{}/{} with crc {}", bucket, key, crc.get());
            } else {
                log.debug("Uploading object to s3://{}/{}", bucket, key);
            }
            client.putObject(request);
        }
    }

    private void logEncryptedUploadMessage(
            String key, KeySha keySha, boolean isThrottled, Optional<String> crc) {
        // The prefix tells throttled and unthrottled encrypted uploads apart. The key digest is
        // logged so an object can be matched to its key.
        String logMessagePrefix = isThrottled
                ? "Uploading encrypted object with throttling for S3 key"
                : "Uploading encrypted object for S3 key";
        if (crc.isPresent()) {
            log.info("{}: {}/{} with crc {} with KeySha {}", logMessagePrefix, bucket, key, crc.get(), keySha);
        } else {
            log.info("{}: {}/{} with KeySha {}", logMessagePrefix, bucket, key, keySha);
        }
    }

    private SSECustomerKey generateSseCustomerKey(TopicIdPartition topicIdPartition, KeySha keySha) {
        // Derives a fresh customer key for the partition and key digest. The key manager must be
        // present, otherwise get() throws NoSuchElementException.
        DataEncryptionKeyHolder holder =
                TierObjectStoreByokUtils.generateEncryptionKeyForObject(topicIdPartition,
                        keySha,
                        encryptionKeyManagerOpt.get());
        byte[] rawEncryptionKey = holder.cleartextDataKey.rawKeyMaterial();
        return new SSECustomerKey(new SecretKeySpec(rawEncryptionKey,
                0,
                rawEncryptionKey.length,
                encryptionKeyManagerOpt.get().getKeyManagementClientEncryptionAlgorithm()));
    }

    /**
     * Exactly one of the file and stream must be given. Both or neither fail with
     * IllegalArgumentException before any request is built.
     */
    private void throwIfIllegalPutInvocation(Optional<File> fileOpt, Optional<InputStream> inputStreamOpt) {
        if (fileOpt.isPresent() && inputStreamOpt.isPresent()) {
            throw new IllegalArgumentException("Expected either a file or an input stream to be supplied for the put request, but received both.");
        }

        if (!fileOpt.isPresent() && !inputStreamOpt.isPresent()) {
            throw new IllegalArgumentException("Expected either a file or an input stream to be supplied for the put request, but received neither.");
        }
    }

    private void sendEncryptedPutRequest(String key,
                                         ObjectMetadata objectMetadata,
                                         com.amazonaws.services.s3.model.ObjectMetadata s3ObjMetadata,
                                         boolean isThrottled,
                                         Optional<File> fileOpt,
                                         Optional<InputStream> inputStreamOpt,
                                         Optional<String> crc,
                                         Optional<Integer> contentLengthOpt) {
        // Argument validation happens before the key is derived, so a bad call never reaches the
        // key manager.
        throwIfIllegalPutInvocation(fileOpt, inputStreamOpt);

        // The key digest comes from the object's opaque data. Reads derive the customer key the
        // same way, so they can decrypt the object.
        KeySha keySha = KeySha.fromRawBytes(objectMetadata.opaqueData().intoByteArray());
        SSECustomerKey sseCustomerKey = generateSseCustomerKey(objectMetadata.topicIdPartition(), keySha);

        if (fileOpt.isPresent()) {
            File file = fileOpt.get();
            // The encrypted put sets only the storage class and customer key. No KMS parameters
            // are added, since SSE-C replaces them.
            PutObjectRequest request = new PutObjectRequest(bucket, key, file).withMetadata(s3ObjMetadata)
                    .withSSECustomerKey(sseCustomerKey);

            if (isStorageClassDefined()) {
                request.setStorageClass(config.s3StorageClass.get());
            }

            logEncryptedUploadMessage(key, keySha, isThrottled, crc);
            client.putObject(request);
        } else {
            InputStream stream = inputStreamOpt.get();
            PutObjectRequest request = new PutObjectRequest(bucket, key, stream, s3ObjMetadata)
                    .withSSECustomerKey(sseCustomerKey);

            if (isStorageClassDefined()) {
                request.setStorageClass(config.s3StorageClass.get());
            }

            // The read limit is set only when a content length is given; the throttled file path
            // passes none.
            contentLengthOpt.ifPresent(contentLength ->
                    request.getRequestClientOptions().setReadLimit(contentLength + 1));

            logEncryptedUploadMessage(key, keySha, isThrottled, crc);
            client.putObject(request);
        }
    }

    private void putFileEncrypted(String key,
                           File file,
                           ObjectMetadata objectMetadata,
                           E2EChecksumProtectedObjectType objectType,
                           Optional<Throttler> throttler) throws IOException {
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        com.amazonaws.services.s3.model.ObjectMetadata s3ObjMetadata = new com.amazonaws.services.s3.model.ObjectMetadata();
        // User metadata is set with no SSE algorithm, because the customer key chosen in
        // sendEncryptedPutRequest sets the encryption.
        s3ObjMetadata.setUserMetadata(metadata);

        // The CRC header goes onto the same metadata, so S3 checks the encrypted upload against
        // the plaintext checksum.
        Optional<String> crc = getCrcAndSetHeader(objectType, file, metadata, s3ObjMetadata);

        if (throttler.isPresent()) {
            // The throttled stream is closed once the upload returns. Its length is set explicitly
            // because the body is a stream.
            try (ThrottledFileInputStream fileInputStream = new ThrottledFileInputStream(file, throttler.get())) {
                s3ObjMetadata.setContentLength(file.length());
                sendEncryptedPutRequest(key,
                        objectMetadata,
                        s3ObjMetadata,
                        true,
                        Optional.empty(),
                        Optional.of(fileInputStream),
                        crc,
                        Optional.empty());
            }
        } else {
            sendEncryptedPutRequest(key,
                    objectMetadata,
                    s3ObjMetadata,
                    false,
                    Optional.of(file),
                    Optional.empty(),
                    crc,
                    Optional.empty());
        }
    }

    private CompletableFuture<PutObjectResponse> putFileEncryptedAsync(String key,
                                                                       ObjectMetadata objectMetadata,
                                                                       File file,
                                                                       E2EChecksumProtectedObjectType objectType,
                                                                       Optional<Throttler> throttler) throws IOException {
        // Throws synchronously when no async client exists.
        checkAsyncClientPresent("putFile");
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        software.amazon.awssdk.services.s3.model.PutObjectRequest.Builder putRequestBuilder =
                software.amazon.awssdk.services.s3.model.PutObjectRequest.builder()
                        .bucket(bucket)
                        .key(key)
                        .metadata(metadata);
        // The CRC, when available, is set on the builder before encryption parameters are added.
        Optional<String> crc = getCrcAndSetHeaderV2(objectType, file, metadata, putRequestBuilder);

        // Derives the customer key from the opaque data's key digest and the partition, as the
        // blocking path does.
        KeySha keySha = KeySha.fromRawBytes(objectMetadata.opaqueData().intoByteArray());
        SseCustomerKeyV2 sseCustomerKey = new SseCustomerKeyV2(objectMetadata.topicIdPartition(), keySha);
        putRequestBuilder.sseCustomerKey(sseCustomerKey.base64EncodedKey)
                .sseCustomerKeyMD5(sseCustomerKey.base64EncodedMd5)
                .sseCustomerAlgorithm(sseCustomerKey.customerAlgorithm);

        if (isStorageClassDefined()) {
            putRequestBuilder.storageClass(config.s3StorageClass.get());
        }

        if (throttler.isPresent()) {
            log.info("Asynchronously uploading encrypted object with throttling for S3 key: {}/{} with crc {} with OpaqueData {}",
                    bucket,
                    key,
                    crc.orElse(null),
                    keySha);
            // The throttled stream is handed over and closed by sendAsyncPutRequest once the
            // upload completes.
            ThrottledFileInputStream fileInputStream = new ThrottledFileInputStream(file, throttler.get());
            return sendAsyncPutRequest(putRequestBuilder,
                    key,
                    metadata,
                    objectType,
                    true,
                    true,
                    file.length(),
                    Optional.empty(),
                    Optional.of(fileInputStream));
        } else {
            log.info("Asynchronously uploading encrypted object for S3 key: {}/{} with crc {} with OpaqueData {}",
                    bucket,
                    key,
                    crc.orElse(null),
                    keySha);
            return sendAsyncPutRequest(putRequestBuilder,
                    key,
                    metadata,
                    objectType,
                    true,
                    false,
                    file.length(),
                    Optional.of(file),
                    Optional.empty());
        }
    }

    private CompletableFuture<PutObjectResponse> sendAsyncPutRequest(
            software.amazon.awssdk.services.s3.model.PutObjectRequest.Builder builder,
            String key,
            Map<String, String> metadata,
            E2EChecksumProtectedObjectType objectType,
            boolean isEncrypted,
            boolean isThrottled,
            long contentLength,
            Optional<File> fileOpt,
            Optional<InputStream> inputStreamOpt) {
        // Both-or-neither arguments throw here, outside the returned future.
        throwIfIllegalPutInvocation(fileOpt, inputStreamOpt);

        CompletableFuture<PutObjectResponse> future = new CompletableFuture<>();
        // A file body lets the SDK read the file directly. A stream body needs the explicit length
        // and read limit built below.
        if (fileOpt.isPresent()) {
            try {
                asyncClientOpt.get()
                        .putObject(builder.build(), AsyncRequestBody.fromFile(fileOpt.get()))
                        .handle((response, e) -> {
                            if (e != null) {
                                future.completeExceptionally(
                                        S3TierObjectStoreUtils.maybeUnwrapCompletionException(e));
                            } else {
                                future.complete(response);
                            }
                            return null;
                        });
            } catch (Exception e) {
                log.error("Failed to send putFileAsync request, " +
                        "isThrottled: {}, isEncrypted: {}, key: {}, metadata: {}, type: {}, file: {}",
                        isThrottled, isEncrypted, key, metadata, objectType, fileOpt.get().getPath());
                future.completeExceptionally(e);
            }
        } else {
            InputStream is = inputStreamOpt.get();
            try {
                // The read limit is one more than the length, so the whole body can be replayed: a
                // 500-byte stream gets a limit of 501.
                AsyncRequestBodyFromInputStreamConfiguration config =
                        AsyncRequestBodyFromInputStreamConfiguration.builder()
                                .inputStream(is)
                                .contentLength(contentLength)
                                .maxReadLimit((int) contentLength + 1)
                                .build();
                asyncClientOpt.get()
                        .putObject(builder.build(), AsyncRequestBody.fromInputStream(config))
                        .handle((response, e) -> {
                            if (e != null) {
                                future.completeExceptionally(
                                        S3TierObjectStoreUtils.maybeUnwrapCompletionException(e));
                            } else {
                                future.complete(response);
                            }

                            // The stream is closed after completion, whether the upload succeeded
                            // or failed. A close failure is only logged.
                            try {
                                is.close();
                            } catch (IOException ex) {
                                log.warn("failed closing InputStream after completion of asynchronous putObject", ex);
                            }
                            return null;
                        });
            } catch (Exception e) {
                log.error("Failed to send putInputStreamAsync request, " +
                        "isThrottled: {}, isEncrypted: {}, key: {}, metadata: {}, type: {}",
                        isThrottled, isEncrypted, key, metadata, objectType);
                future.completeExceptionally(e);
            }
        }
        return future;
    }

    private CompletableFuture<PutObjectResponse> putFileAsync(String key,
                                                              Map<String, String> metadata,
                                                              File file,
                                                              E2EChecksumProtectedObjectType objectType,
                                                              Optional<Throttler> throttlerOpt) throws IOException {
        // Throws synchronously when no async client exists.
        checkAsyncClientPresent("putFile");
        software.amazon.awssdk.services.s3.model.PutObjectRequest.Builder putRequestBuilder =
                software.amazon.awssdk.services.s3.model.PutObjectRequest.builder()
                        .bucket(bucket)
                        .key(key)
                        .metadata(metadata);
        // The CRC is set on the builder before the SSE settings, and the storage class is added
        // after them.
        Optional<String> crc = getCrcAndSetHeaderV2(objectType, file, metadata, putRequestBuilder);
        setSseAlgorithmAndKmsParamsV2(putRequestBuilder);

        if (isStorageClassDefined()) {
            putRequestBuilder.storageClass(config.s3StorageClass.get());
        }

        if (throttlerOpt.isPresent()) {
            // The throttled stream is handed over and closed by sendAsyncPutRequest once the
            // upload completes.
            ThrottledFileInputStream fileInputStream = new ThrottledFileInputStream(file, throttlerOpt.get());
            log.debug("Uploading object to s3 with throttling://{}/{} with crc {}", bucket, key, crc.orElse(null));
            return sendAsyncPutRequest(
                    putRequestBuilder, key, metadata, objectType, false, true, file.length(), Optional.empty(),  Optional.of(fileInputStream));
        } else {
            log.debug("Uploading object to s3://{}/{} with crc {}", bucket, key, crc.orElse(null));
            return sendAsyncPutRequest(
                    putRequestBuilder, key, metadata, objectType, false, false, file.length(), Optional.of(file), Optional.empty());
        }
    }

    private Optional<String> getCrc(E2EChecksumProtectedObjectType objectType, File file, Map<String, String> metadata) {
        // Without a checksum store, no CRC is sent and S3 checks nothing.
        if (!checksumStoreOpt.isPresent()) {
            return Optional.empty();
        }
        E2EChecksumStore checksumStore = checksumStoreOpt.get();
        Optional<String> crc = Optional.empty();
        // Types without checksum protection get no CRC. Protected types either hash the file now
        // or reuse a CRC recorded earlier in the store, depending on the type.
        if (checksumStore.checksumProtectionEnabled(objectType)) {
            if (objectType.shouldCalculateBeforeUpload()) {
                crc = E2EChecksumUtils.compute32BitBase64Crc32c(file);
            } else {
                crc = E2EChecksumUtils.getBase64CrcFromStore(checksumStore, file, metadata);
            }
        }
        return crc;
    }

    private Optional<String> getCrcAndSetHeader(E2EChecksumProtectedObjectType objectType,
                                                File file,
                                                Map<String, String> metadata,
                                                com.amazonaws.services.s3.model.ObjectMetadata s3ObjMetadata) {
        // The same CRC is returned so callers can log it.
        Optional<String> crc = getCrc(objectType, file, metadata);
        crc.ifPresent(s -> s3ObjMetadata.setHeader(CRC32C_HEADER, s));
        return crc;
    }

    private Optional<String> getCrcAndSetHeaderV2(E2EChecksumProtectedObjectType objectType,
                                                  File file,
                                                  Map<String, String> metadata,
                                                  software.amazon.awssdk.services.s3.model.PutObjectRequest.Builder builder) {
        // Sets the CRC on a v2 request instead of as a raw header.
        Optional<String> crc = getCrc(objectType, file, metadata);
        crc.ifPresent(builder::checksumCRC32C);
        return crc;
    }

    public void putBuf(String key, Map<String, String> userMetadata, ByteBuffer buf) {
        com.amazonaws.services.s3.model.ObjectMetadata s3Metadata = objectMetadataWithSseAlgorithm(userMetadata);
        // Only the remaining bytes are uploaded. A buffer with position 10 and limit 110 sends 100
        // bytes.
        s3Metadata.setContentLength(buf.limit() - buf.position());
        // A CRC32C of the buffer is always sent, so S3 rejects a body that does not match it.
        s3Metadata.setHeader(CRC32C_HEADER, E2EChecksumUtils.compute32BitBase64Crc32c(buf));
        // The request reads from a duplicate, leaving the caller's buffer position untouched by
        // the upload.
        PutObjectRequest request = new PutObjectRequest(bucket, key, new ByteBufferInputStream(buf.duplicate()), s3Metadata);

        if (isStorageClassDefined()) {
            request.setStorageClass(config.s3StorageClass.get());
        }

        setKmsParams(request);

        log.debug("Uploading buffer to s3://{}/{}", bucket, key);
        // Runs without its own credential check; the calling method wraps it in one.
        client.putObject(request);
    }

    public CompletableFuture<PutObjectResponse> putBufAsync(String key,
                                                            Map<String, String> userMetadata,
                                                            ByteBuffer buf) {
        // Throws synchronously when no async client exists.
        checkAsyncClientPresent("putBuf");
        CompletableFuture<PutObjectResponse> future = new CompletableFuture<>();
        software.amazon.awssdk.services.s3.model.PutObjectRequest.Builder putRequestBuilder =
                software.amazon.awssdk.services.s3.model.PutObjectRequest.builder()
                        .bucket(bucket)
                        .key(key)
                        .metadata(userMetadata)
                        .checksumCRC32C(E2EChecksumUtils.compute32BitBase64Crc32c(buf));

        if (isStorageClassDefined()) {
            putRequestBuilder.storageClass(config.s3StorageClass.get());
        }

        setSseAlgorithmAndKmsParamsV2(putRequestBuilder);

        log.debug("Uploading buffer to s3://{}/{}", bucket, key);
        // The body is taken from a duplicate, so the caller's buffer position is not moved by the
        // upload.
        asyncClientOpt.get()
                .putObject(putRequestBuilder.build(), AsyncRequestBody.fromByteBuffer(buf.duplicate()))
                .handle((response, e) -> {
                    if (e != null) {
                        future.completeExceptionally(S3TierObjectStoreUtils.maybeUnwrapCompletionException(e));
                    } else {
                        future.complete(response);
                    }
                    return null;
                });
        return future;
    }

    private boolean usesKms() {
        return this.config.usesKms();
    }

    private boolean isStorageClassDefined() {
        // An absent or blank storage class leaves the request on the bucket's default class.
        return config.s3StorageClass.isPresent() && !config.s3StorageClass.get().isBlank();
    }

    private static boolean hasCustomTrustStore(S3TierObjectStoreConfig config) {
        // An empty location counts as no trust store, so no custom TLS material is loaded.
        return config.s3SslTrustStoreLocation.isPresent() && !config.s3SslTrustStoreLocation.get().isEmpty();
    }
    
    private static boolean hasCustomKeyStore(S3TierObjectStoreConfig config) {
        // An empty location counts as no key store, so no client certificate is loaded.
        return config.s3SslKeyStoreLocation.isPresent() && !config.s3SslKeyStoreLocation.get().isEmpty();
    }

    /**
     * Collect the segment related keys to remove from TierObjectStore
     *
     * @param objectMetadata The ObjectMetadata for the segment being removed.
     * @return The List of KeyVersion for which their associated objects need to get removed from
     * TierObjectStore for the given segment metadata.
     */
    private List<DeleteObjectsRequest.KeyVersion> keysForSegment(ObjectMetadata objectMetadata) {
        // Combined segments are stored as one object, so only that key is removed.
        if (objectMetadata.isCombinedObject(prefix)) {
            return Collections.singletonList(
                    new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA)));
        }

        List<DeleteObjectsRequest.KeyVersion> keys = new ArrayList<>();
        // Walks every per-segment type. The transaction index, epoch state and producer state are
        // included only when the metadata says they were uploaded, and every other type is always
        // included.
        for (ObjectType objectType: TierObjectStore.getObjectTypesPerSegment()) {
            switch (objectType) {
                case TRANSACTION_INDEX:
                    if (objectMetadata.hasAbortedTxns()) {
                        keys.add(new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, objectType)));
                    }
                    break;
                case EPOCH_STATE:
                    if (objectMetadata.hasEpochState()) {
                        keys.add(new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, objectType)));
                    }
                    break;
                case PRODUCER_STATE:
                    if (objectMetadata.hasProducerState()) {
                        keys.add(new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, objectType)));
                    }
                    break;
                default:
                    keys.add(new DeleteObjectsRequest.KeyVersion(keyPath(objectMetadata, objectType)));
            }
        }

        return keys;
    }

    private List<ObjectIdentifier> keysForSegmentV2(ObjectMetadata objectMetadata) {
        // Same selection as keysForSegment, built as v2 object identifiers.
        if (objectMetadata.isCombinedObject(prefix)) {
            return Collections.singletonList(
                    ObjectIdentifier.builder()
                            .key(keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA))
                            .build());
        }

        List<ObjectIdentifier> keys = new ArrayList<>();
        for (ObjectType objectType: TierObjectStore.getObjectTypesPerSegment()) {
            switch (objectType) {
                case TRANSACTION_INDEX:
                    if (objectMetadata.hasAbortedTxns()) {
                        keys.add(ObjectIdentifier.builder().key(keyPath(objectMetadata, objectType)).build());
                    }
                    break;
                case EPOCH_STATE:
                    if (objectMetadata.hasEpochState()) {
                        keys.add(ObjectIdentifier.builder().key(keyPath(objectMetadata, objectType)).build());
                    }
                    break;
                case PRODUCER_STATE:
                    if (objectMetadata.hasProducerState()) {
                        keys.add(ObjectIdentifier.builder().key(keyPath(objectMetadata, objectType)).build());
                    }
                    break;
                default:
                    keys.add(ObjectIdentifier.builder().key(keyPath(objectMetadata, objectType)).build());
            }
        }
        return keys;
    }

    @Override
    public BucketHealthResult checkBucketHealth() {
        // With v2 enabled, the check runs against the async client.
        if (v2Enabled) {
            return checkBucketHealthV2();
        }

        try {
            // Runs a put, read and delete of a small health object, and returns HEALTHY only when
            // all three succeed. Failures are classified, and this method never throws.
            return checkExpiredCredentialsExceptionAndTryRefresh(() -> {
                ByteBuffer payload = TierObjectStoreUtils.timeHealthPayload();
                HealthMetadata metadata = new HealthMetadata(clusterIdOpt, brokerIdOpt);

                // The health key comes from the store prefix and the cluster and broker ids, so
                // each broker probes its own object.
                String key = metadata.toFragmentLocation(prefix, FragmentType.HEALTH_CHECK)
                        .get()
                        .objectPath();
                Map<String, String> objectMetadata = metadata.objectMetadata(clusterIdOpt, brokerIdOpt);

                // The probe payload goes through putBuf, so it uses the same SSE, KMS and storage
                // class settings as real uploads.
                putBuf(key, objectMetadata, payload);

                // Reading the object back checks read access as well as write. The stream is
                // closed by try-with-resources.
                try (InputStream inputStream = getObjectStoreFragment(metadata, FragmentType.HEALTH_CHECK).getInputStream()) {
                    int read;
                    while ((read = inputStream.read()) > 0) {
                        log.trace("Bucket probe read {} bytes", read);
                    }
                }

                // The probe object is deleted so checks do not leave data behind. A delete failure
                // counts as unhealthy too.
                client.deleteObject(bucket, key);

                return BucketHealthResult.HEALTHY;
            });
        } catch (AmazonServiceException e) {
            // Status 400 with an error code starting "KMS." is treated as a key problem on the
            // customer's side and reported as BYOK.
            if (e.getStatusCode() == 400 && e.getErrorCode() != null && e.getErrorCode().startsWith("KMS.")) {
                log.error("Bucket health checker resulted in a BYOK related error with error code: {}, status code: {}",
                        e.getErrorCode(),
                        e.getStatusCode(),
                        e);

                return BucketHealthResult.BYOK;
            }

            // An access denial points at the KMS key when KMS is in use, otherwise at bucket
            // permissions.
            if (e.getStatusCode() == 403 && Objects.equals(e.getErrorCode(), "AccessDenied")) {
                log.error("Bucket health checker resulted in a permission error for customer key: {}",
                        usesKms() ? sseCustomerEncryptionKey : "not enabled", e);

                if (usesKms()) {
                    return BucketHealthResult.BYOK;
                }

                return BucketHealthResult.PERMISSION;
            }

            // Any other service error, and any non-service failure below, is reported as
            // UNCLASSIFIED.
            log.error("Bucket health checker returned an unclassified error for status code: {} error code: {}",
                    e.getStatusCode(),
                    e.getErrorCode(),
                    e);

            return BucketHealthResult.UNCLASSIFIED;
        } catch (Exception e) {
            log.error("Bucket health checker returned unclassified error", e);
            return BucketHealthResult.UNCLASSIFIED;
        }
    }

    public BucketHealthResult checkBucketHealthV2() {
        try {
            // A missing async client throws inside the try and is reported as UNCLASSIFIED.
            checkAsyncClientPresent("checkBucketHealth");
            ByteBuffer payload = TierObjectStoreUtils.timeHealthPayload();
            HealthMetadata metadata = new HealthMetadata(clusterIdOpt, brokerIdOpt);

            String key = metadata.toFragmentLocation(prefix, FragmentType.HEALTH_CHECK)
                    .get()
                    .objectPath();
            Map<String, String> objectMetadata = metadata.objectMetadata(clusterIdOpt, brokerIdOpt);

            // Each step waits for completion before the next begins, so the read only runs after
            // the put has finished.
            putBufAsync(key, objectMetadata, payload).get();

            try (InputStream inputStream =
                         getObjectStoreFragmentAsync(metadata, FragmentType.HEALTH_CHECK).get().getInputStream()) {
                int read;
                while ((read = inputStream.read()) > 0) {
                    log.trace("Bucket probe read {} bytes", read);
                }
            }

            ObjectIdentifier objectToDelete = ObjectIdentifier.builder().key(key).build();
            software.amazon.awssdk.services.s3.model.DeleteObjectsRequest request =
                    software.amazon.awssdk.services.s3.model.DeleteObjectsRequest.builder()
                            .bucket(bucket)
                            .delete(Delete.builder().objects(objectToDelete).build())
                            .build();
            // The cleanup uses a batch delete of one key. A successful response is not checked for
            // per-key errors.
            asyncClientOpt.get().deleteObjects(request).get();

            return BucketHealthResult.HEALTHY;
        } catch (Exception exception) {
            // Starts from the CompletionException cause when there is one, then takes the first
            // AwsServiceException anywhere in the chain. An ExecutionException wrapping an
            // S3Exception therefore resolves to the S3Exception.
            Throwable e = exception instanceof CompletionException ? exception.getCause() : exception;
            for (Throwable cause = exception; cause != null && cause != cause.getCause(); cause = cause.getCause()) {
                if (cause instanceof AwsServiceException) {
                    e = cause;
                    break;
                }
            }
            if (e instanceof AwsServiceException) {
                AwsServiceException awsEx = (AwsServiceException) e;
                // Uses the same BYOK, PERMISSION and UNCLASSIFIED rules as the v1 check, applied
                // to the v2 status and error code.
                if (awsEx.statusCode() == 400
                        && awsEx.awsErrorDetails().errorCode() != null
                        && awsEx.awsErrorDetails().errorCode().startsWith("KMS.")) {
                    log.error("Bucket health checker resulted in a BYOK related error with error code: {}, status code: {}",
                            awsEx.awsErrorDetails().errorCode(),
                            awsEx.statusCode(),
                            awsEx);
                    return BucketHealthResult.BYOK;
                }

                if (awsEx.statusCode() == 403 && Objects.equals(
                        awsEx.awsErrorDetails().errorCode(), "AccessDenied")) {
                    log.error("Bucket health checker resulted in a permission error for customer key: {}",
                            usesKms() ? sseCustomerEncryptionKey : "not enabled", awsEx);

                    if (usesKms()) {
                        return BucketHealthResult.BYOK;
                    }
                    return BucketHealthResult.PERMISSION;
                }
                log.error("Bucket health checker returned an unclassified error for status code: {} error code: {}",
                        awsEx.statusCode(),
                        awsEx.awsErrorDetails().errorCode(),
                        awsEx);
            } else {
                log.error("Bucket health checker returned unclassified error", e);
            }
            return BucketHealthResult.UNCLASSIFIED;
        }
    }

    public static String validateAndGetS3RegionName(String s3Region) {
        try {
            // Only region names known to the v1 SDK are accepted. An unknown name fails with a
            // message naming the region.
            return Regions.fromName(s3Region).getName();
        } catch (IllegalArgumentException e) {
            // The replacement exception names the configured region and drops the SDK's original
            // message.
            throw new IllegalArgumentException("Configured S3 region '" + s3Region + "'" + " is not known");
        }
    }

    /*
     * Holds the v1 S3 client, the optional v2 async client and the credentials provider used by the v1 client.
     */
    public static class AmazonS3ClientAndCredentialsProvider {
        private final AmazonS3 client;
        private final Optional<S3AsyncClient> asyncClientOpt;
        private final AWSCredentialsProvider credentialsProvider;

        public AmazonS3ClientAndCredentialsProvider(
                AmazonS3 client,
                Optional<S3AsyncClient> asyncClientOpt,
                AWSCredentialsProvider credentialsProvider) {
            this.client = client;
            this.asyncClientOpt = asyncClientOpt;
            this.credentialsProvider = credentialsProvider;
        }

        public AmazonS3 client() {
            return client;
        }

        public Optional<S3AsyncClient> asyncClientOpt() {
            return asyncClientOpt;
        }

        public AWSCredentialsProvider credentialsProvider() {
            return credentialsProvider;
        }
    }

    /**
     * A v2 credentials provider that reads accessKey and secretKey properties from a file,
     * mirroring the v1 properties-file provider.
     */
    public static class PropertiesFileCredentialsProviderV2 implements AwsCredentialsProvider {
        private final String filePath;

        public PropertiesFileCredentialsProviderV2(String filePath) {
            this.filePath = filePath;
        }

        @Override
        public AwsCredentials resolveCredentials() {
            // The file is read on every resolve, so changes to it take effect without rebuilding
            // the client.
            java.util.Properties properties = new java.util.Properties();
            try (InputStream stream = java.nio.file.Files.newInputStream(java.nio.file.Paths.get(filePath))) {
                properties.load(stream);
                String accessKey = properties.getProperty("accessKey");
                String secretKey = properties.getProperty("secretKey");
                // Both properties are required; a missing one fails with IllegalArgumentException
                // naming the file.
                if (accessKey == null || secretKey == null) {
                    throw new IllegalArgumentException(
                            "Missing accessKey or secretKey in AWS credentials file: " + filePath);
                }
                return AwsBasicCredentials.create(accessKey, secretKey);
            } catch (IOException e) {
                // I/O failures are rethrown unchecked, since resolveCredentials declares no
                // checked exceptions.
                throw new java.io.UncheckedIOException("Failed to load AWS credentials from " + filePath, e);
            }
        }
    }

    private static boolean shouldEnableDualStack(S3TierObjectStoreConfig config) {
        // Returns true only when IPv6 is enabled and no non-empty endpoint override is set.
        if (config.s3Ipv6Enabled) {
            // Dual-stack is only used with the AWS-managed endpoints; a custom endpoint override must support IPv6 itself.
            if (!config.s3EndpointOverride.isPresent() || config.s3EndpointOverride.get().isEmpty()) {
                return true;
            } else {
                log.warn("S3 dual-stack endpoint will not be enabled when using an endpoint override."
                        + " Please set an IPv6 compatible S3 endpoint override to ensure IPv6 connectivity. ");
            }
        }
        return false;
    }

    /**
     * Construct S3TierObjectStore client
     *
     * @param config S3TierObjectStoreConfiguration to configure TierObjectStore
     * @throws TierObjectStoreFatalException Fatal Unrecoverable Error
     */
    public static AmazonS3ClientAndCredentialsProvider client(S3TierObjectStoreConfig config) throws TierObjectStoreFatalException {
        // Builds the v1 client step by step from the config, then builds the async client with the
        // same TLS factory, and returns both with the v1 credentials provider.
        ClientConfiguration clientConfiguration = new ClientConfiguration();  //NOSONAR
        clientConfiguration.setUserAgentPrefix(config.s3UserAgentPrefix);
        // The factory is non-null only when a custom trust or key store is configured. In that
        // case the v1 HTTP client uses it for TLS.
        SSLConnectionSocketFactory sslConnectionSocketFactory = S3TierObjectStore.getSSLConnectionSocketFactory(config);
        if (sslConnectionSocketFactory != null) {
            clientConfiguration.getApacheHttpClientConfig().setSslSocketFactory(sslConnectionSocketFactory);
        }
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();
        builder.setClientConfiguration(clientConfiguration);
        // Path-style access puts the bucket in the URL path rather than the host name, which some
        // S3-compatible endpoints require.
        if (config.s3ForcePathStyleAccess) {
            builder.setPathStyleAccessEnabled(true);
        }
        if (config.s3SignerOverride.isPresent() && !config.s3SignerOverride.get().isEmpty()) {
            clientConfiguration.setSignerOverride(config.s3SignerOverride.get());
        }
        // With an endpoint override, the region must be one the v1 SDK knows and is used for
        // signing. Without one, any non-empty region is set directly.
        if (config.s3EndpointOverride.isPresent() && !config.s3EndpointOverride.get().isEmpty()) {
            String s3RegionName = S3TierObjectStore.validateAndGetS3RegionName(config.s3Region);
            builder.setEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(
                    config.s3EndpointOverride.get(),
                    s3RegionName
            ));
        } else if (config.s3Region != null && !config.s3Region.isEmpty()) {
            builder.setRegion(config.s3Region);
        }

        log.debug("AWS_METADATA_SERVICE_TIMEOUT is {} seconds", System.getenv("AWS_METADATA_SERVICE_TIMEOUT"));

        // Credentials come from the properties file when a path is configured, otherwise from the
        // default provider chain.
        AWSCredentialsProvider provider = config.s3CredFilePath
                .<AWSCredentialsProvider>map(PropertiesFileCredentialsProvider::new)
                .orElse(new DefaultAWSCredentialsProviderChain());

        // With a role ARN, the base provider only authenticates the STS client, and the store uses
        // the assumed role's session credentials under a fixed session name.
        if (config.assumeRoleArn.isPresent()) {
            AWSSecurityTokenServiceClientBuilder stsClientBuilder = AWSSecurityTokenServiceClient.builder();
            stsClientBuilder.setCredentials(provider);

            if (config.s3EndpointOverride.isPresent() && !config.s3EndpointOverride.get().isEmpty()) {
                String s3RegionName = S3TierObjectStore.validateAndGetS3RegionName(config.s3Region);
                stsClientBuilder.setRegion(s3RegionName);
            } else if (config.s3Region != null && !config.s3Region.isEmpty()) {
                stsClientBuilder.setRegion(config.s3Region);
            }

            AWSSecurityTokenService stsClient = stsClientBuilder.build();
            provider = new STSAssumeRoleSessionCredentialsProvider
                    .Builder(config.assumeRoleArn.get(), "tiered-storage")
                    .withStsClient(stsClient)
                    .build();
        }

        builder.setCredentials(provider);

        if (shouldEnableDualStack(config)) {
            // Dual-stack enables the use of AWS-managed IPv6 capable endpoints.
            builder.setDualstackEnabled(true);
        }

        // The same TLS factory is passed on, so a custom trust or key store configured here
        // results in no async client.
        return new AmazonS3ClientAndCredentialsProvider(
                builder.build(),
                buildAsyncClient(config, sslConnectionSocketFactory, /*httpClient=*/null),
                provider);
    }

    public static Optional<S3AsyncClient> buildAsyncClient(
            S3TierObjectStoreConfig config,
            SSLConnectionSocketFactory sslConnectionSocketFactory,
            SdkAsyncHttpClient httpClient) {
        // A non-null factory means custom v1 TLS settings are in use. The async client is not
        // built and the Optional is empty.
        if (sslConnectionSocketFactory != null) {
            log.error("Skip building S3 async client: sslConnectionSocketFactory is specified");
            return Optional.empty();
        }

        ClientOverrideConfiguration.Builder clientOverrideConfiguration =
                ClientOverrideConfiguration.builder();
        clientOverrideConfiguration.putAdvancedOption(
                SdkAdvancedClientOption.USER_AGENT_PREFIX, config.s3UserAgentPrefix);
        // The v1 signer name is translated to a v2 signer. An unknown name throws
        // IllegalArgumentException.
        if (config.s3SignerOverride.isPresent() && !config.s3SignerOverride.get().isEmpty()) {
            clientOverrideConfiguration.putAdvancedOption(
                    SdkAdvancedClientOption.SIGNER, createSignerV2(config.s3SignerOverride.get()));
        }
        S3AsyncClientBuilder builder = S3AsyncClient.builder();
        builder.overrideConfiguration(clientOverrideConfiguration.build());
        builder.forcePathStyle(config.s3ForcePathStyleAccess);
        // Cross-region access lets requests reach a bucket even if it lives in a region other than
        // the configured one.
        builder.crossRegionAccessEnabled(true);
        // A supplied HTTP client takes priority. Otherwise a Netty client is built only when
        // custom TLS stores exist, and the SDK default is used when none is returned.
        if (httpClient != null) {
            builder.httpClient(httpClient);
        } else {
            SdkAsyncHttpClient nettyClient = S3TierObjectStore.maybeCreateAsyncHttpClient(config);
            if (nettyClient != null) {
                builder.httpClient(nettyClient);
            }
        }

        // Uses the same region rules as the v1 client: a validated region with an endpoint
        // override, otherwise the configured region when non-empty.
        if (config.s3EndpointOverride.isPresent() && !config.s3EndpointOverride.get().isEmpty()) {
            String s3RegionName = S3TierObjectStore.validateAndGetS3RegionName(config.s3Region);
            builder.endpointOverride(URI.create(config.s3EndpointOverride.get()));
            builder.region(Region.of(s3RegionName));
        } else if (config.s3Region != null && !config.s3Region.isEmpty()) {
            builder.region(Region.of(config.s3Region));
        }

        log.debug("AWS_METADATA_SERVICE_TIMEOUT is {} seconds", System.getenv("AWS_METADATA_SERVICE_TIMEOUT"));

        // Same credential sources as the v1 client, using the v2 properties-file provider and the
        // v2 default provider.
        AwsCredentialsProvider provider = config.s3CredFilePath
                .<AwsCredentialsProvider>map(PropertiesFileCredentialsProviderV2::new)
                .orElse(DefaultCredentialsProvider.builder().build());

        // An empty role ARN is ignored here. A non-empty one wraps the base provider in an STS
        // assume-role provider with the same fixed session name.
        if (config.assumeRoleArn.isPresent() && !config.assumeRoleArn.get().isEmpty()) {
            StsClient stsClient = StsClient.builder()
                    .credentialsProvider(provider)
                    .build();
            provider = StsAssumeRoleCredentialsProvider
                    .builder()
                    .stsClient(stsClient)
                    .refreshRequest(AssumeRoleRequest.builder()
                            .roleArn(config.assumeRoleArn.get())
                            .roleSessionName("tiered-storage")
                            .build())
                    .build();
        }
        builder.credentialsProvider(provider);

        if (S3TierObjectStore.shouldEnableDualStack(config)) {
            // Dual-stack enables the use of AWS-managed IPv6 capable endpoints.
            builder.dualstackEnabled(true);
        }

        return Optional.of(builder.build());
    }

    private static Signer createSignerV2(String signerName) {
        Signer signer;
        // Only these four v1 signer names have v2 equivalents; any other name is rejected.
        switch (signerName) {
            case "AWS4SignerType":
                signer = Aws4Signer.create();
                break;
            case "AWS4UnsignedPayloadSignerType":
                signer = Aws4UnsignedPayloadSigner.create();
                break;
            case "AWSS3V4SignerType":
                signer = AwsS3V4Signer.create();
                break;
            case "NoOpSignerType":
                signer = new NoOpSigner();
                break;
            default:
                throw new IllegalArgumentException(String.format("Signer type %s is not supported in AWS SDK v2", signerName));
        }
        return signer;
    }

    private static SdkAsyncHttpClient maybeCreateAsyncHttpClient(S3TierObjectStoreConfig config) {
        // Returning null makes the caller fall back to the SDK's default async HTTP client.
        if (!S3TierObjectStore.hasCustomTrustStore(config) && !S3TierObjectStore.hasCustomKeyStore(config)) {
            return null;
        }
        try {
            NettyNioAsyncHttpClient.Builder nettyClientBuilder = NettyNioAsyncHttpClient.builder();
            if (S3TierObjectStore.hasCustomTrustStore(config)) {
                // The trust store's type, path and password must all be configured. An absent
                // Optional or a bad file fails the whole build as fatal.
                KeyStore trustStore = KeyStore.getInstance(config.s3SslTrustStoreType.get()); // Fails if the type is invalid.
                try (FileInputStream trustKeyStoreFile = new FileInputStream(config.s3SslTrustStoreLocation.get())) {
                    trustStore.load(trustKeyStoreFile, config.s3SslTrustStorePassword.get().value().toCharArray());
                }
                // Trust managers use the JVM's default algorithm over the loaded store.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(trustStore);
                nettyClientBuilder.tlsTrustManagersProvider(tmf::getTrustManagers);
            }
            if (S3TierObjectStore.hasCustomKeyStore(config)) {
                KeyStore keyStore = KeyStore.getInstance(config.s3SslKeyStoreType.get()); // Fails if the type is invalid.
                try (FileInputStream identityKeyStoreFile = new FileInputStream(config.s3SslKeyStoreLocation.get())) {
                    keyStore.load(identityKeyStoreFile, config.s3SslKeyStorePassword.get().value().toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The key password unlocks the private keys, separately from the key store
                // password used to open the file.
                kmf.init(keyStore, config.s3SslKeyPassword.get().value().toCharArray());
                nettyClientBuilder.tlsKeyManagersProvider(kmf::getKeyManagers);
            }
            return nettyClientBuilder.build();
        } catch (Exception e) {
            throw new TierObjectStoreFatalException("Failed to load keystore or trust store for tiered object store", e);
        }
    }
    /**
     * Validate that Bucket Location and Expected Region of Interest match
     *
     * @param bucket Bucket name
     * @param expectedRegion Expected Region to match Bucket Location
     * @throws TierObjectStoreFatalException if there is an exception while getting the bucket location,
     *                                       if endpoint override is not set
     */
    private void expectBucket(final String bucket,
                              final String expectedRegion,
                              Optional<String> endpointOverride) throws TierObjectStoreFatalException {
        // With v2 enabled, the async HeadBucket check runs instead. It throws if there is no async
        // client.
        if (v2Enabled) {
            expectBucketV2(bucket, expectedRegion, endpointOverride);
            return;
        }

        try {
            // Asks S3 for the bucket's region and compares it with the configured one.
            String actualRegion = client.getBucketLocation(bucket);
            // GetBucketLocation reports us-east-1 as 'US'.
            if (actualRegion.equals("US")) {
                if (Regions.US_EAST_1.getName().equals(expectedRegion)) {
                    return;
                }
            }
            // A mismatch, or no expected region, only logs a warning; construction continues
            // either way.
            if (expectedRegion == null || !expectedRegion.equals(actualRegion)) {
                log.warn("Bucket region {} does not match expected region {}", actualRegion, expectedRegion);
            }
        } catch (AmazonClientException ex) {
            // With an endpoint override, the lookup may not be supported, so a failure only skips
            // the check. Without one it is fatal.
            if (endpointOverride.isPresent() && !endpointOverride.get().isEmpty()) {
                log.warn("Skipping check which ensures that actual bucket region matches expected region, due to the presence of an endpoint override.");
            } else {
                throw new TierObjectStoreFatalException("Failed to validate that bucket location for " + bucket
                        + " matches location " + expectedRegion
                        + "; unable to call GetBucketLocation", ex);
            }
        }
    }

    private void expectBucketV2(final String bucket,
                                final String expectedRegion,
                                Optional<String> endpointOverride) throws TierObjectStoreFatalException {
        checkAsyncClientPresent("expectBucket");
        try {
            // Blocks on HeadBucket and reads the bucket's region from the response.
            String actualRegion = asyncClientOpt.get()
                    .headBucket(HeadBucketRequest.builder().bucket(bucket).build())
                    .join()
                    .bucketRegion();
            if (expectedRegion == null || !expectedRegion.equals(actualRegion)) {
                log.warn("Bucket region {} does not match expected region {}", actualRegion, expectedRegion);
            }
        } catch (CompletionException ex) {
            Throwable cause = ex.getCause();
            // Only SDK failures with a non-empty endpoint override are tolerated; any other
            // failure is fatal.
            if (!(cause instanceof SdkException) || !endpointOverride.isPresent()
                    || endpointOverride.get().isEmpty()) {
                throw new TierObjectStoreFatalException("Failed to validate that bucket location for " + bucket
                        + " matches location " + expectedRegion
                        + "; unable to call HeadBucket using AWS SDK v2", cause);
            }
            // With an endpoint override, SDK failures of HeadBucket only skip the region check.
            log.warn("Skipping check which ensures that actual bucket region matches expected region, due to the presence of an endpoint override.");
        }
    }

    /**
     * Wraps a response stream so the caller sees an auto-aborting stream. Closing the response
     * closes that stream.
     */
    private static class S3TierObjectStoreResponse implements TierObjectStoreResponse {
        private final AutoAbortingGenericInputStream inputStream;

        S3TierObjectStoreResponse(InputStream inputStream, long autoAbortSize, long streamSize) {
            // The threshold and stream size let the wrapper decide whether to abort rather than
            // drain the connection when it is closed early.
            this.inputStream = new S3AutoAbortingInputStream(inputStream, autoAbortSize, streamSize);
        }

        @Override
        public void close() {
            inputStream.close();
        }

        @Override
        public InputStream getInputStream() {
            return inputStream;
        }
    }

    /**
     * Holds the three SSE-C values a v2 request needs, derived once from a data key and the
     * current key manager's algorithm.
     */
    private class SseCustomerKeyV2 {
        final String base64EncodedKey;
        final String customerAlgorithm;
        final String base64EncodedMd5;

        SseCustomerKeyV2(TopicIdPartition topicIdPartition, KeySha keySha) {
            // Derives a new data key for the partition and key digest, the way uploads pick their
            // key.
            this(TierObjectStoreByokUtils.generateEncryptionKeyForObject(
                    topicIdPartition, keySha, encryptionKeyManagerOpt.get()).cleartextDataKey);
        }

        SseCustomerKeyV2(CleartextDataKey cleartextDataKey) {
            byte[] rawEncryptionKey = cleartextDataKey.rawKeyMaterial();
            this.base64EncodedKey = base64EncodedKey(rawEncryptionKey);
            this.base64EncodedMd5 = base64EncodedKeyMd5(rawEncryptionKey);
            // The key manager must be set; get() throws NoSuchElementException otherwise.
            this.customerAlgorithm = encryptionKeyManagerOpt.get().getKeyManagementClientEncryptionAlgorithm();
        }

        private static final String base64EncodedKey(byte[] rawEncryptionKey) {
            return Base64.getEncoder().encodeToString(rawEncryptionKey);
        }

        /**
         * S3 checks an SSE-C key against the base64 MD5 of the raw key bytes, so this must be
         * computed over the same bytes as the encoded key.
         */
        private static final String base64EncodedKeyMd5(byte[] rawEncryptionKey) {
            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException(e);
            }
            return Base64.getEncoder().encodeToString(digest.digest(rawEncryptionKey));
        }
    }

    private static SSLConnectionSocketFactory getSSLConnectionSocketFactory(S3TierObjectStoreConfig config) throws TierObjectStoreFatalException {
        // Security providers listed in the config are registered before any key store is loaded,
        // so custom store types and providers can be found.
        if ((config.s3SecurityProviders.isPresent()) && (!config.s3SecurityProviders.get().trim().isEmpty())) {
            Map<String, String> securityProviders = new HashMap<>();
            securityProviders.put("security.providers", config.s3SecurityProviders.get());
            SecurityUtils.addConfiguredSecurityProviders(securityProviders);
        }
        SSLConnectionSocketFactory sslConnectionSocketFactory = null;
        // Returns null when neither store is configured, and the v1 client then keeps its default
        // TLS setup.
        if (S3TierObjectStore.hasCustomTrustStore(config) || S3TierObjectStore.hasCustomKeyStore(config)) {
            try {
                SSLContextBuilder sslContextBuilder = SSLContexts.custom();
                if (S3TierObjectStore.hasCustomTrustStore(config)) {
                    KeyStore trustStore = KeyStore.getInstance(config.s3SslTrustStoreType.get());
                    try (FileInputStream trustKeyStoreFile = new FileInputStream(config.s3SslTrustStoreLocation.get())) {
                        trustStore.load(trustKeyStoreFile, config.s3SslTrustStorePassword.get().value().toCharArray());
                    }
                    // A null trust strategy keeps the normal certificate checks against the loaded
                    // trust store.
                    sslContextBuilder.loadTrustMaterial(trustStore, null);
                }
                if (S3TierObjectStore.hasCustomKeyStore(config)) {
                    KeyStore keyStore = KeyStore.getInstance(config.s3SslKeyStoreType.get());
                    try (FileInputStream identityKeyStoreFile = new FileInputStream(config.s3SslKeyStoreLocation.get())) {
                        keyStore.load(identityKeyStoreFile, config.s3SslKeyStorePassword.get().value().toCharArray());
                    }
                    // The alias chooser always selects a fixed alias, so the key store must
                    // contain an entry under that name.
                    sslContextBuilder.loadKeyMaterial(keyStore, config.s3SslKeyPassword.get().value().toCharArray(), (aliases, socket) -> "confluent.kafka" );
                }
                // The context protocol and an optional non-blank provider come from the config
                // before the context is built.
                sslContextBuilder.setProtocol(config.s3SslProtocol);
                if ((config.s3SslProvider.isPresent()) && (!config.s3SslProvider.get().trim().isEmpty())) {
                    config.s3SslProvider.ifPresent(sslContextBuilder::setProvider);
                }
                SSLContext sslContext = sslContextBuilder.build();
                // Only the configured protocols are enabled, and host names are checked against
                // the certificate by the default verifier.
                sslConnectionSocketFactory = new SSLConnectionSocketFactory(sslContext, config.s3SslEnabledProtocols.toArray(new String[]{}), null, new DefaultHostnameVerifier());
            } catch (Exception e) {
                throw new TierObjectStoreFatalException("Failed to load keystore or trust store for tiered object store", e);
            }
        }
        return sslConnectionSocketFactory;
    }


    /**
     * Always throws. A BadDigest with checksum protection is split into network or disk corruption
     * by checking every file in the upload. A ResetException is fatal, and anything else is
     * retriable.
     */
    private void handleS3ExceptionForCombinedObject(Optional<String> errorCode, Throwable e,
                                                    TierSegmentUpload<?> tierSegmentUpload) {
        ObjectStoreMetadata objectMetadata = tierSegmentUpload.objectMetadata();
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        String remotePath = keyPath(objectMetadata, ObjectType.SEGMENT_WITH_METADATA);

        // The file check runs only for BadDigest when the checksum store protects combined
        // objects; otherwise the exception falls through to the type checks below.
        if (errorCode.isPresent() && ERROR_CODE_BAD_DIGEST.equals(errorCode.get())
                && checksumStoreOpt.isPresent() && checksumStoreOpt.get().checksumProtectionEnabled(
                        E2EChecksumProtectedObjectType.SEGMENT_WITH_METADATA)) {
            List<File> invalidFiles = tierSegmentUpload.validateFileChecksums(
                    checksumStoreOpt.get(), metadata);
            // When every local file still matches its stored checksum, the bytes were corrupted in
            // transit and a retry can succeed.
            if (invalidFiles.isEmpty()) {
                log.info("Network Error: On-network corruption of a file during upload: {} with metadata: {}",
                        remotePath,
                        metadata);
                throw new TierObjectStoreRetriableException(
                        String.format("Failed to upload object, due to on-network corruption, to %s with metadata %s, " +
                                        "type %s",
                                remotePath,
                                metadata,
                                ObjectType.SEGMENT_WITH_METADATA),
                        e);
            }
            // Any mismatching file means the data is corrupt on disk, and retrying would upload
            // the same bad bytes.
            throw new E2EChecksumInvalidException(
                    "Failed to upload CombinedObject segment due to an on-disk corruption of files: " + invalidFiles, e);
        }
        // A ResetException means the SDK could not rewind the stream for a retry, so the failure
        // is reported as fatal.
        if (e instanceof ResetException) {
            throw new TierObjectStoreFatalException("Failed to upload segment when S3 SDK attempted reset of InputStream: "
                    + objectMetadata, e);
        } else {
            throw new TierObjectStoreRetriableException("Failed to upload segment due to unexpected error: "
                    + objectMetadata, e);
        }
    }

    private void handleAmazonClientException(AmazonClientException e,
                                             ObjectStoreMetadata objectMetadata,
                                             ObjectType objectType,
                                             File file) {
        // Only a BadDigest on a per-part upload triggers the file check, which may throw its own
        // decision. Otherwise the failure is retriable, naming the file.
        if (objectType != ObjectType.SEGMENT_WITH_METADATA && e instanceof AmazonS3Exception
                && ERROR_CODE_BAD_DIGEST.equals(((AmazonS3Exception) e).getErrorCode())) {
            validateChecksumOnPutSegmentFailure(objectMetadata, objectType, file, e);
        }
        throw new TierObjectStoreRetriableException("Failed to upload segment: " + objectMetadata
                + " due to file: " + file, e);
    }

    private void handleS3ExceptionDuringSegmentUpload(AwsServiceException e,
                                                      ObjectStoreMetadata objectMetadata,
                                                      ObjectType objectType,
                                                      File file) {
        // Called only for BadDigest. The file check may throw its own decision, and otherwise a
        // retriable error naming the file follows.
        if (objectType != ObjectType.SEGMENT_WITH_METADATA) {
            validateChecksumOnPutSegmentFailure(objectMetadata, objectType, file, e);
        }
        throw new TierObjectStoreRetriableException("Failed to upload segment: " + objectMetadata
                + " due to file: " + file, e);
    }

    private void validateChecksumOnPutSegmentFailure(ObjectStoreMetadata objectMetadata,
                                                     ObjectType objectType,
                                                     File file,
                                                     Throwable e) {
        // Always returns or throws; it returns only when no stored CRC exists for the file,
        // leaving the caller to throw its default error.
        Map<String, String> metadata = objectMetadata.objectMetadata(clusterIdOpt, brokerIdOpt);
        String filePath = file.getAbsolutePath();
        Optional<String> crc = Optional.empty();
        String remotePath = keyPath(objectMetadata, objectType);
        // The stored CRC is looked up only when checksum protection covers this part's type.
        if (checksumStoreOpt.isPresent() && checksumStoreOpt.get().checksumProtectionEnabled(
                objectType.toE2EChecksumProtectedObjectType())) {
            crc = E2EChecksumUtils.getBase64CrcFromStore(checksumStoreOpt.get(), file, metadata);
        }
        if (crc.isPresent()) {
            Optional<String> recalculatedCrc = E2EChecksumUtils.compute32BitBase64Crc32c(file);
            // Equal CRCs mean the file is intact and the corruption happened in transit, so the
            // upload is retriable. Different CRCs mean the file changed on disk and
            // E2EChecksumInvalidException is thrown.
            if (crc.equals(recalculatedCrc)) {
                log.info("Network Error: On-network corruption of a file during upload: {} with expected CRC value: {} " +
                                "and recalculated CRC value: {}",
                        filePath,
                        crc.get(),
                        recalculatedCrc.get());
                throw new TierObjectStoreRetriableException(
                        String.format("Failed to upload object, due to on-network corruption, to %s " +
                                        "with metadata %s, file %s, type %s",
                                remotePath,
                                metadata,
                                file,
                                objectType),
                        e);
            } else {
                throw new E2EChecksumInvalidException(
                        "Failed to upload object due to an on-disk corruption of file: "
                                + filePath, e);
            }
        }
    }
}
