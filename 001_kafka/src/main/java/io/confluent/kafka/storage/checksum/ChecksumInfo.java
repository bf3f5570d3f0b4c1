package io.confluent.kafka.storage.checksum;

/**
 * The CRC32C recorded for a file when it was written: 4 bytes, big-endian, base64-encoded (the
 * form object stores take in x-amz-checksum-crc32c).
 */
public record ChecksumInfo(String base64Crc32c) { }
