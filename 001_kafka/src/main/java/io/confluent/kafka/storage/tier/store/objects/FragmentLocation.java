package io.confluent.kafka.storage.tier.store.objects;

/**
 * Where a fragment is stored: the object's key and type, and the fragment's byte range in it.
 * Both offsets are null when the fragment is the whole object.
 */
public record FragmentLocation(String objectPath, ObjectType objectType, Long byteOffsetStart,
                               Long byteOffsetEndExclusive) { }
