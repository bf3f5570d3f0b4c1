package org.apache.kafka.clients.admin;

/**
 * The description of a cluster link.
 */
public class ClusterLinkDescription {

    /**
     * The state of a link; UNKNOWN until it has been observed.
     */
    public enum LinkState {
        ACTIVE(true),
        UNKNOWN(false);

        private final boolean available;

        LinkState(boolean available) {
            this.available = available;
        }

        public boolean available() {
            return available;
        }
    }
}
