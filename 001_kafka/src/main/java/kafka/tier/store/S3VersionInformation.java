/*
 * Holds a version id, kept by the superclass, together with two flags from an S3 version listing;
 * equality, hashing and toString all cover the id and both flags.
 */
package kafka.tier.store;

/**
 * A version listed by S3, which also tells whether it is a delete marker and the latest version.
 */
public class S3VersionInformation extends VersionInformation {
    private final boolean isDeleteMarker;
    private final boolean isLatest;

    public S3VersionInformation(String versionId, boolean isDeleteMarker, boolean isLatest) {
        super(versionId);
        this.isDeleteMarker = isDeleteMarker;
        this.isLatest = isLatest;
    }

    public boolean isDeleteMarker() {
        return isDeleteMarker;
    }

    public boolean isLatest() {
        return isLatest;
    }

    @Override
    public boolean equals(Object o) {
        // Equal only when the superclass finds the two equal and both flags also match.
        return super.equals(o) && isDeleteMarker == ((S3VersionInformation) o).isDeleteMarker
            && isLatest == ((S3VersionInformation) o).isLatest;
    }

    @Override
    public int hashCode() {
        // The flags add 0 to 3 on top of the scaled superclass hash. With a superclass hash of 5,
        // a delete marker that is also latest hashes to 31 * 5 + 2 + 1 = 158.
        return 31 * super.hashCode() + (isDeleteMarker ? 2 : 0) + (isLatest ? 1 : 0);
    }

    @Override
    public String toString() {
        return "S3VersionInformation(" + getVersionId() + ", deleteMarker=" + isDeleteMarker + ", latest=" + isLatest + ")";
    }
}
