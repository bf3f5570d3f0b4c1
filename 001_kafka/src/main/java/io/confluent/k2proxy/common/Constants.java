/*
 * Numeric bounds for port values (0 and 65535) and the string prefixes that begin cluster IDs
 * ("lkc-", "glkc-", "pkc-"), kept in one place for the common package.
 */
package io.confluent.k2proxy.common;

public class Constants {
    public static final int MIN_PORT = 0;
    public static final int MAX_PORT = 65535;

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Cluster ID prefixes
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    // Logical Kafka Cluster
    public static final String LKC_PREFIX = "lkc-";
    public static final String GLKC_PREFIX = "glkc-";
    // Physical Kafka Cluster
    public static final String PKC_PREFIX = "pkc-";
}
