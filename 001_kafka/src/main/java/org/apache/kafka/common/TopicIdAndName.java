/*
 * A pair of topic id and name held in final fields. Equality and hash use both, so the same id
 * under another name counts as a different value.
 */
package org.apache.kafka.common;

import java.util.Objects;

/**
 * A topic id with its name; equal only when both match.
 */
public class TopicIdAndName {
    private final Uuid id;
    private final String name;

    public TopicIdAndName(Uuid id, String name) {
        this.id = id;
        this.name = name;
    }

    public Uuid id() {
        return id;
    }

    public String name() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof also rejects null and lets a subclass compare equal on the same two fields.
        if (!(o instanceof TopicIdAndName))
            return false;
        TopicIdAndName other = (TopicIdAndName) o;
        return Objects.equals(id, other.id) && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }

    @Override
    public String toString() {
        // Prints as the name followed by the id in parentheses.
        return name + "(" + id + ")";
    }
}
