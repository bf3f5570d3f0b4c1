package org.apache.kafka.controller;

import io.confluent.link.api.ClusterLinkUtils;

/**
 * The controller's handling of cluster links; here, what it decides about a link's filters.
 */
public final class ClusterLinkControlManager {

    private ClusterLinkControlManager() {
    }

    /**
     * Whether the topic filters select every topic: a "*" include and no exclude.
     */
    public static boolean isWildcardTopicFilter(String filtersJson) {
        var filters = ClusterLinkUtils.filters(filtersJson, "topicFilters");
        return filters.stream().anyMatch(f -> ClusterLinkUtils.isInclude(f) && "*".equals(f.path("name").asText())
                && !"PREFIXED".equalsIgnoreCase(f.path("patternType").asText()))
            && filters.stream().allMatch(ClusterLinkUtils::isInclude);
    }
}
