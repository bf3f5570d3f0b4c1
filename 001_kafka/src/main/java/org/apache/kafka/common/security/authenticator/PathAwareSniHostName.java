package org.apache.kafka.common.security.authenticator;

import java.util.function.Function;

/**
 * The SNI host name a client connected with, read for the logical cluster it addresses: the first
 * label of the name, after the subdomain prefix if it has one, is either "lkc-" and the cluster's
 * id followed by "-" and more, or a name that the alternative resolver maps to the cluster.
 */
public class PathAwareSniHostName {

    public static final Function<String, String> EMPTY_LKC_RESOLVER = name -> null;

    private static final String LKC_PREFIX = "lkc-";

    private final String logicalClusterId;

    public PathAwareSniHostName(String sniHostName, String subdomainPrefix, Function<String, String> altLkcResolver) {
        String label = sniHostName.split("\\.", 2)[0];
        if (!subdomainPrefix.isEmpty() && label.startsWith(subdomainPrefix)) {
            label = label.substring(subdomainPrefix.length());
        }
        if (label.startsWith(LKC_PREFIX)) {
            int end = label.indexOf('-', LKC_PREFIX.length());
            this.logicalClusterId = end < 0 ? label : label.substring(0, end);
        } else {
            this.logicalClusterId = altLkcResolver.apply(label);
        }
    }

    /** The logical cluster id, or null when the name doesn't tell it. */
    public String logicalClusterId() {
        return logicalClusterId;
    }
}
