/*
 * Wraps an object store version id as a value: two instances are equal when they are of the same
 * class and their ids are equal, null ids included.
 */
package kafka.tier.store;

import java.util.Objects;

/**
 * One version of a stored object.
 */
public class VersionInformation {
    private final String versionId;

    public VersionInformation(String versionId) {
        this.versionId = versionId;
    }

    public String getVersionId() {
        return versionId;
    }

    @Override
    public boolean equals(Object o) {
        // getClass instead of instanceof, so a subclass instance never equals a base instance.
        return o != null && o.getClass() == getClass() && Objects.equals(versionId, ((VersionInformation) o).versionId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(versionId);
    }

    @Override
    public String toString() {
        return "VersionInformation(" + versionId + ")";
    }
}
