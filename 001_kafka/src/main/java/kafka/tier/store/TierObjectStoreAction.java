/*
 * Maps each store operation to the lower-case phrase that action() returns. For example,
 * LIST_OBJECT gives "list object versions" and GET_OBJECT gives "get object".
 */
package kafka.tier.store;

/**
 * Store operations, named in the messages of their failures.
 */
public enum TierObjectStoreAction {
    LIST_LIVE_OBJECTS("list live objects"),
    LIST_OBJECT("list object versions"),
    GET_OBJECT("get object"),
    PUT_OBJECT("put object"),
    PUT_BUFFER("put buffer"),
    RESTORE_OBJECT("restore object"),
    PUT_SEGMENT("put segment"),
    DELETE_SEGMENT("delete segment"),
    CHECK_OBJECT_EXISTS("check object exists"),
    DELETE_VERSIONED_OBJECTS("delete versioned objects");

    private final String action;

    TierObjectStoreAction(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }
}
