package io.confluent.link.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Helpers for a cluster link's filters and the topics it mirrors. Filters are JSON, such as
 * {@code {"topicFilters": [{"name": "*", "patternType": "LITERAL", "filterType": "INCLUDE"}]}}:
 * a LITERAL name matches itself (or everything when it is "*"), a PREFIXED one every name it
 * starts; a name is selected when an INCLUDE filter matches it and no EXCLUDE filter does.
 */
public final class ClusterLinkUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private ClusterLinkUtils() {
    }

    /**
     * The filters under {@code field} of the JSON; none when the JSON is empty.
     *
     * @throws IllegalArgumentException when the JSON can't be read
     */
    public static List<JsonNode> filters(String filtersJson, String field) {
        List<JsonNode> filters = new ArrayList<>();
        if (filtersJson == null || filtersJson.isBlank()) {
            return filters;
        }
        try {
            MAPPER.readTree(filtersJson).path(field).forEach(filters::add);
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid filter JSON: " + filtersJson, e);
        }
        return filters;
    }

    public static boolean isInclude(JsonNode filter) {
        return !"EXCLUDE".equalsIgnoreCase(filter.path("filterType").asText("INCLUDE"));
    }

    public static boolean matches(JsonNode filter, String name) {
        String pattern = filter.path("name").asText();
        return "PREFIXED".equalsIgnoreCase(filter.path("patternType").asText())
            ? name.startsWith(pattern)
            : pattern.equals("*") || pattern.equals(name);
    }

    /**
     * The tenant's topics that the topic filters select, matched by their names without the tenant
     * prefix.
     */
    public static Set<String> doFilterTopics(Set<String> topics, String filtersJson, String tenantPrefix) {
        List<JsonNode> filters = filters(filtersJson, "topicFilters");
        return topics.stream()
            .filter(topic -> topic.startsWith(tenantPrefix))
            .filter(topic -> {
                String name = topic.substring(tenantPrefix.length());
                return filters.stream().anyMatch(f -> isInclude(f) && matches(f, name))
                    && filters.stream().noneMatch(f -> !isInclude(f) && matches(f, name));
            })
            .collect(Collectors.toSet());
    }

    /**
     * Whether the topic is one of the platform's own ("_confluent..."), looked at without its first
     * {@code prefixLength} characters when {@code stripPrefix} is set.
     */
    public static boolean isConfluentInternalTopic(String topic, int prefixLength, boolean stripPrefix) {
        return (stripPrefix ? topic.substring(prefixLength) : topic).startsWith("_confluent");
    }

    /**
     * Whether the topic is kept by ksqlDB or by a Kafka Streams application for itself.
     */
    public static boolean isKsqlOrKstreamsInternalTopic(String topic) {
        return topic.startsWith("_confluent-ksql-") || topic.endsWith("-changelog") || topic.endsWith("-repartition");
    }
}
