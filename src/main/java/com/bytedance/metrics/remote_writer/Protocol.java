/*
 * Defines the status codes and fixed byte layout of the producer wire protocol: a 20-byte
 * version-1 packet header and a 10-byte response holding a status code and a cookie.
 * shortToRespMap turns a code read from a response back into its ResponseStatusCode.
 */
package com.bytedance.metrics.remote_writer;

import java.util.HashMap;
import java.util.Map;

public class Protocol {
    public final static Map<Short, ResponseStatusCode> shortToRespMap = new HashMap<>();

    static {
        // Filled once at class load; codes are unique, so each short maps to exactly one constant.
        for (ResponseStatusCode code : ResponseStatusCode.values()) {
            shortToRespMap.put(code.code, code);
        }
    }

    /**
     * Local outcomes reported by process, separate from the codes a producer sends back.
     */
    public static enum ProcessStatusCode {
        OK(0),                                 // 0
        PRODUCER_ERROR(1),
        REMOVE_FROM_QUEUE(2),
        PRODUCER_SOCK_OPEN_FAILED(3),
        PRODUCER_SOCK_CONN_FAILED(4),
        PRODUCER_SOCK_REG_FAILED(5),
        PRODUCER_COMPRESS_FAILED(6),
        PRODUCER_ENDPOINT_NULL(7),
        INPUT_EMPTY(8);
        short code;

        ProcessStatusCode(int code) {
            this.code = (short) code;
        }
    }

    /**
     * Codes carried in a response; numbering differs from ProcessStatusCode, e.g. OK is 1 here and
     * 0 there.
     */
    public static enum ResponseStatusCode {
        OK(1),
        CONTINUE(2),
        OUT_OF_MEMORY(100),
        SHUTTING_DOWN(101),
        RETRIABLE_ERROR(102),
        NON_RETRIABLE_ERROR(103),
        INCOMPATIBLE_PROTOCOL_VERSION(104),
        UNSUPPORT_COMPRESSION_CODEC(105),
        INVALID_CONTENT_LENGTH(106),
        INVALID_DECOMPRESSED_CONTENT_LENGTH(107);

        short code;

        ResponseStatusCode(int code) {
            this.code = (short) code;
        }
    }


    public static class PacketResponse {
        final ResponseStatusCode code;
        final long cookie;

        public PacketResponse(ResponseStatusCode code, long cookie) {
            this.code = code;
            this.cookie = cookie;
        }
    }

    /**
     * A 2-byte code at offset 0 plus an 8-byte cookie at offset 2 gives 10 bytes.
     */
    public static final int RESPONSE_SIZE = 10;
    public static final int RESPONSE_OFFSET_CODE = 0;
    public static final int RESPONSE_OFFSET_COOKIE = 2;


    public static class PacketHeaderV1 {
        // static
        short protocolVersion; // 2 bytes
        short compressionCodec; //2 bytes

        // packet specific
        int contentLength; // 4 bytes
        int decompressedContentLength; // 4 bytes

        long cookie; // 8 bytes

    }

    /**
     * 2 + 2 + 4 + 4 + 8 = 20 bytes, matching the offsets below and the PacketHeaderV1 fields.
     */
    public static final int HEADER_SIZE_V1 = 20;
    public static final int HEADER_OFFSET_PROTOCOL_VERSION = 0;
    public static final int HEADER_OFFSET_COMPRESSION_CODEC = 2;
    public static final int HEADER_OFFSET_CONTENT_LENGTH = 4;
    public static final int HEADER_OFFSET_DECOMPRESSED_CONTENT_LENGTH = 8;
    public static final int HEADER_OFFSET_COOKIE = 12;

    public static final short PROTOCOL_VERSION = 1;
    public static final short COMPRESSION_CODEC = 0;

    /**
     * 4 MiB (4,194,304 bytes) for compressed content, 64 MiB after decompression.
     */
    public static final int MAX_CONTENT_LENGTH = 4 * 1024 * 1024;
    public static final int MAX_DECOMPRESSED_CONTENT_LENGTH = 64 * 1024 * 1024;
}
