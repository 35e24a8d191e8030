package com.bytedance.metrics.remote_writer;

/**
 * The outcome of one send of a buffer; produce_code is the producer's reply code when code is
 * PRODUCER_ERROR, else null.
 */
public class ProcessResponse {
    final Protocol.ProcessStatusCode code;
    final InputBuffer buffer;
    final Protocol.ResponseStatusCode produce_code;

    ProcessResponse(Protocol.ProcessStatusCode code, InputBuffer buffer) {
        this(code, buffer, null);
    }

    ProcessResponse(Protocol.ProcessStatusCode code, InputBuffer buffer,
                           Protocol.ResponseStatusCode produce_code) {
        this.code = code;
        this.buffer = buffer;
        this.produce_code = produce_code;
    }
}
