/*
 * Computes CRC32C checksums of files, streams and buffers, and encodes each as base64 of the
 * 4-byte big-endian value. It also looks up checksums recorded in an E2EChecksumStore by a file's
 * absolute path. The File variant opens the file and hands it to the stream variant, turning a
 * read failure into an empty result.
 */
package io.confluent.kafka.storage.checksum;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;
import java.util.zip.CRC32C;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CRC32C in the object store's form: the 32-bit value, big-endian, base64-encoded.
 */
public final class E2EChecksumUtils {
    private static final Logger log = LoggerFactory.getLogger(E2EChecksumUtils.class);

    private E2EChecksumUtils() {
    }

    /** Empty when the file can't be read. */
    public static Optional<String> compute32BitBase64Crc32c(File file) {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            return Optional.of(compute32BitBase64Crc32c(in));
        } catch (IOException e) {
            log.warn("Could not compute the CRC32C of {}", file, e);
            return Optional.empty();
        }
    }

    public static String compute32BitBase64Crc32c(InputStream in) throws IOException {
        CRC32C crc = new CRC32C();
        byte[] chunk = new byte[64 * 1024];
        // Reads 64 KiB at a time until read returns -1, and leaves the stream open for its caller
        // to close.
        for (int n = in.read(chunk); n >= 0; n = in.read(chunk)) {
            crc.update(chunk, 0, n);
        }
        return encode(crc);
    }

    /** Covers the bytes from position to limit, and leaves the buffer's position as it was. */
    public static String compute32BitBase64Crc32c(ByteBuffer buffer) {
        CRC32C crc = new CRC32C();
        // update advances the buffer it is given to its limit, so it gets a duplicate that shares
        // the bytes but has its own position.
        crc.update(buffer.duplicate());
        return encode(crc);
    }

    public static Optional<String> getBase64CrcFromStore(E2EChecksumStore checksumStore, File file,
                                                         Map<String, String> metadata) {
        Optional<ChecksumInfo> info = checksumStore.store().get(file.getAbsolutePath());
        if (info.isEmpty()) {
            log.warn("No CRC32C recorded for {} (object metadata {})", file, metadata);
        }
        return info.map(ChecksumInfo::base64Crc32c);
    }

    private static String encode(CRC32C crc) {
        // getValue holds the unsigned 32-bit CRC in a long; the int cast keeps those low 32 bits,
        // putInt writes them big-endian, and the 4 bytes encode to 8 base64 characters ending in
        // "==".
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
