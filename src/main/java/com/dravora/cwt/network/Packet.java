/*
 * Holds one queued outgoing datagram together with the retry state that PacketSenderThread and its
 * subclass update in place.
 */
package com.dravora.cwt.network;

import java.nio.ByteBuffer;

public class Packet {
    public ByteBuffer data;
    public int id = 0;
    public boolean needsReply;
    public byte type;
    /**
     * Starts at 1 so the first send already counts as an attempt. The lost-packet handlers compare
     * it to their limits of 6 and 15.
     */
    public byte attempts = 1;

    public Packet(ByteBuffer data, int id, boolean needsReply, byte type) {
        this.data = data;
        this.id = id;
        this.needsReply = needsReply;
        this.type = type;
    }
}
