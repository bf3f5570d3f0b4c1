package org.apache.kafka.clients.admin;

/**
 * An operation of an AlterMirrors request, sent by its id.
 */
public enum AlterMirrorOp {
    UPDATE_SWITCHOVER_METADATA((byte) 0);

    public final byte id;

    AlterMirrorOp(byte id) {
        this.id = id;
    }
}
