package com.bytedance.metrics.remote_writer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One packet for the producer: records, one per line, up to capacity chars. COMPRESSION_CODEC is
 * 0, so the body is sent as it is.
 */
public class InputBuffer {
    private static final AtomicInteger SEQ = new AtomicInteger(0);

    private final int capacity;
    private final int seq;
    private final StringBuilder content = new StringBuilder();
    private byte[] compressed = null;
    private int tried = 0;
    private volatile boolean expired = false;

    InputBuffer(int capacity, PerformMetrics performMetrics) {
        this.capacity = capacity;
        this.seq = SEQ.incrementAndGet();
    }

    int getSeq() {
        return seq;
    }

    /**
     * Appends the record and a newline, or returns false when they no longer fit.
     */
    boolean pushData(String record) {
        if (content.length() + record.length() + 1 > capacity) {
            return false;
        }
        content.append(record).append('\n');
        return true;
    }

    boolean isEmpty() {
        return content.length() == 0;
    }

    String getKafkaString() {
        return content.toString();
    }

    byte[] getBytes() {
        // Once compressed, the body is kept: with COMPRESSION_CODEC 0 it is the bytes as they are.
        return isCompressed() ? compressed : getKafkaString().getBytes(StandardCharsets.UTF_8);
    }

    void compressBuf() {
        compressed = getBytes();
    }

    boolean isCompressed() {
        return compressed != null;
    }

    byte[] getCompressedBytes() {
        return getBytes();
    }

    /**
     * PacketHeaderV1 in native byte order, with the seq as cookie.
     */
    byte[] getHeader() {
        ByteBuffer header = ByteBuffer.allocate(Protocol.HEADER_SIZE_V1).order(ByteOrder.nativeOrder());
        header.putShort(Protocol.HEADER_OFFSET_PROTOCOL_VERSION, Protocol.PROTOCOL_VERSION);
        header.putShort(Protocol.HEADER_OFFSET_COMPRESSION_CODEC, Protocol.COMPRESSION_CODEC);
        header.putInt(Protocol.HEADER_OFFSET_CONTENT_LENGTH, getCompressedBytes().length);
        header.putInt(Protocol.HEADER_OFFSET_DECOMPRESSED_CONTENT_LENGTH, getBytes().length);
        header.putLong(Protocol.HEADER_OFFSET_COOKIE, seq);
        return header.array();
    }

    int incTried() {
        return ++tried;
    }

    void setExpired() {
        expired = true;
    }

    boolean isExpired() {
        return expired;
    }

    void Dispose() {
        content.setLength(0);
        compressed = null;
    }
}
