/*
 * Batches string records into fixed-capacity InputBuffer packets, sends each full packet through a
 * MetricWriter asynchronously, and retries failed sends until they succeed, fail for good or are
 * expired by a flush. pushData fills the current buffer under this object's lock, and processInput
 * sends sealed buffers after that lock is released. afterAccept settles each response and decides
 * whether to resend. Shared state is the in-flight counter, the map of unfinished buffers keyed by
 * sequence number, the queue of failed content and the fencing flag. The object's monitor carries
 * wait/notifyAll between producers, flush and the response callback.
 */
package com.bytedance.metrics.remote_writer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WriterBackend {
    private static final Logger LOG = LoggerFactory.getLogger(WriterBackend.class);
    /**
     * A packet is resent only while the count returned by incTried is below this and the response
     * code is retriable.
     */
    private static final int RETRY_LIMIT = 100;
    /**
     * Sealed packets allowed in flight before pushData blocks its caller.
     */
    private static final int MAX_PACKET_CONCURRENT = 500;
    /**
     * Capacity given to every InputBuffer, 262144; a record needs its length plus one to fit.
     */
    public static final int InputBufferCapacity = 256 * 1024;


    private final MetricWriter metricWriter;
    private InputBuffer inputBuffer;
    /**
     * Incremented once per sealed packet in processInput and decremented only when afterAccept
     * finishes with that packet, so resends do not change it.
     */
    private AtomicInteger running;
    private MetricLooper metricLooper;
    private PerformMetrics performMetrics;
    /**
     * Holds every buffer not yet finished, including the one being filled; flush waits for it to
     * drain.
     */
    private ConcurrentHashMap<Integer, InputBuffer> bufferConcurrentHashMap;
    /**
     * Content that could not be delivered, collected until the next flush returns it and clears
     * it.
     */
    private ConcurrentLinkedDeque<String> failed_metrics;
    /**
     * Set for the length of flush so that pushData blocks instead of adding to buffers.
     */
    private AtomicBoolean fencing;

    public WriterBackend(String topicOrProducerName, String metric_prefix) {
        metricWriter = new ProducerWriter(topicOrProducerName, this);
        inputBuffer = null;

        running = new AtomicInteger(0);
        metricLooper = new MetricLooper(metric_prefix);
        performMetrics = new PerformMetrics(metricLooper);
        bufferConcurrentHashMap = new ConcurrentHashMap<>();
        fencing = new AtomicBoolean(false);
        failed_metrics = new ConcurrentLinkedDeque<>();
    }

    public void setCacheSize(long size) {
        performMetrics.parse_cache_cnt.set(size);
    }
    public void chConnectionCreated(int delta) {
        performMetrics.connect_created_cnt.addAndGet(delta);
    }
    public void chConnectionClosed(int delta) {
        performMetrics.connect_closed_cnt.addAndGet(delta);
    }

    public void runningConnection(long ready, long connecting, long disconnecting) {
        performMetrics.ready_connection_cnt.set(ready);
        performMetrics.connecting_cnt.set(connecting);
        performMetrics.disconnecting_cnt.set(disconnecting);
    }

    public void pushData(String content) {
        InputBuffer tmp = null;
        synchronized (this) {
            // Back-pressure: callers block while too many packets are in flight or a flush is
            // running.
            if (running.get() >= MAX_PACKET_CONCURRENT || fencing.get()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("running overflow with {} packet in sending OR Fencing {} now in Thread {}", running.get(), fencing.get(), Thread.currentThread().getId());
                }
                // wait until the in-flight packets drop below the limit and no flush is running
                long cur_ts = System.currentTimeMillis();
                while (running.get() >= MAX_PACKET_CONCURRENT || fencing.get()) {
                    try {
                        // wait releases the monitor so afterAccept and flush can run; the 100 ms
                        // bound makes the loop recheck even without a notifyAll.
                        this.wait(100);
                    } catch (InterruptedException e) {
                    }
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("end of waiting for Thread {} elapsed {} ms", Thread.currentThread().getId(), System.currentTimeMillis() - cur_ts);
                }

            }
            if (inputBuffer == null) {
                inputBuffer = new InputBuffer(InputBufferCapacity, performMetrics);
                // Registering the new buffer lets flush see it as still pending.
                bufferConcurrentHashMap.put(inputBuffer.getSeq(), inputBuffer);
            }
            boolean succ = inputBuffer.pushData(content);
            performMetrics.input_records.incrementAndGet();
            // Example: a 262144-character record needs 262145 > 262144, so it cannot fit even in
            // an empty buffer and is queued as failed instead; input_records is still counted.
            if (!succ && content.length() + 1  > InputBufferCapacity) {
                LOG.error("the content is invalid with it's size {} > Capacity {}",
                        content.length() + 1, InputBufferCapacity
                );
                failed_metrics.offer(content);
                performMetrics.invalid_record_cnt.incrementAndGet();
            }
            else if (!succ) {
                // The record fits an empty buffer but not the current one, so the current buffer
                // is sealed and the record starts a new one.
                performMetrics.input_packets.incrementAndGet();
                // full this buffer and set new one
                tmp = inputBuffer;
                inputBuffer = new InputBuffer(InputBufferCapacity, performMetrics);
                bufferConcurrentHashMap.put(inputBuffer.getSeq(), inputBuffer);
                inputBuffer.pushData(content);
            }
        }
        // The sealed buffer is sent after the lock is released, so the writer call runs without
        // blocking other pushData callers.
        if (tmp != null)
            processInput(tmp);
    }

    // every synchronized operation need done in sequence
    public synchronized FlushResult flush(long timeout, boolean retryTimeoutFailed) {
        // While set, pushData callers wait, so no record lands in a buffer this flush has already
        // passed over.
        fencing.set(true);
        List<String> failed_packets = new ArrayList<>();
        // A non-empty buffer is sent and the field is cleared; an empty one is only unregistered,
        // so the wait below does not block on it.
        if (inputBuffer != null && !inputBuffer.isEmpty()) {
            // try to process remain
            processInput(inputBuffer);
            // clear buffer to null
            inputBuffer = null;
        } else if (inputBuffer != null) {
            // remove empty
            bufferConcurrentHashMap.remove(inputBuffer.getSeq());
        }

        long cur_ts = System.currentTimeMillis();
        long expired_ts = cur_ts + timeout;
        while (!bufferConcurrentHashMap.isEmpty() && expired_ts > cur_ts) {
            try {
                // Waits only for the time left; afterAccept's notifyAll wakes it early as buffers
                // finish. Example: timeout 5000 waits at most about 5 s in total; timeout 0 skips
                // waiting.
                this.wait(expired_ts - cur_ts);
            } catch (InterruptedException e) {
            } finally {
                cur_ts = System.currentTimeMillis();
            }
        }

        // Expired buffers stop retrying at their next failure, and their content is reported as
        // failed here, and only here. A later success is still possible and is only logged.
        if (!bufferConcurrentHashMap.isEmpty() && retryTimeoutFailed) {
            // timeout
            for (Map.Entry<Integer, InputBuffer>entry : bufferConcurrentHashMap.entrySet()) {
                // Marking the buffer expired makes afterAccept drop it at its next failure without
                // queueing its content again.
                entry.getValue().setExpired();
                // report the pending packet as failed
                failed_packets.add(entry.getValue().getKafkaString());
            }
            bufferConcurrentHashMap.clear();
        }
        // Zero when expired buffers were cleared; otherwise the number of packets still pending
        // when retryTimeoutFailed is false.
        int retrying =  bufferConcurrentHashMap.size();
        failed_packets.addAll(failed_metrics);

        // clear failed metric
        failed_metrics.clear();
        fencing.set(false);
        // re-register the empty buffer that is still in use
        if (inputBuffer != null) {
            // Only an empty buffer can still be held here, since a non-empty one was sent and the
            // field cleared above.
            bufferConcurrentHashMap.put(inputBuffer.getSeq(), inputBuffer);
        }
        return new FlushResult(failed_packets, retrying);
    }

    public void stop() {
        // Only warns; it does not wait for in-flight packets before stopping the looper and
        // writer.
        if (running.get() != 0) {
            LOG.warn("some metric still not clean, call flush!!!");
        }
        metricLooper.join();
        metricWriter.Stop();
    }

    @Deprecated
    public void join() {
        // Repeatedly seals and sends the current buffer, then sleeps 100 ms, until no packet is in
        // flight.
        while (true) {
            try {
                InputBuffer tmp = null;
                synchronized (this) {
                    if (inputBuffer != null && !inputBuffer.isEmpty()) {
                        tmp = inputBuffer;
                        inputBuffer = null;
                    }
                }
                if (tmp != null) {
                    processInput(tmp);
                    LOG.info("Waiting for the remain metric to send");
                }
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if (running.get() == 0)
                break;
        }
        metricLooper.join();
        metricWriter.Stop();
    }
    private void processInput(InputBuffer inputBuffer) {
        // Counted before the send so that afterAccept's decrement can never run before the
        // increment.
        running.getAndIncrement();
        inputBuffer.getKafkaString();
        performMetrics.running.incrementAndGet();

        if (LOG.isDebugEnabled())
            LOG.debug("Process inputbuffer seq {}", inputBuffer.getSeq());

        CompletableFuture<ProcessResponse> future = metricWriter.process(inputBuffer);
        // afterAccept runs on whatever thread completes the future and takes this object's lock.
        future.thenAccept(r -> afterAccept(r));
    }
    /**
     * Settles one send attempt: retry, drop an expired buffer, fail for good, or record success.
     * Every path except a resend frees the in-flight slot, removes the buffer from the map and
     * calls notifyAll, which wakes pushData and flush.
     */
    private synchronized void afterAccept(ProcessResponse response) {
        InputBuffer buffer = response.buffer;
        int tried = buffer.incTried();
        int seq = buffer.getSeq();
        if (response.code != Protocol.ProcessStatusCode.OK) {
            performMetrics.getProcessCounter((response.code)).incrementAndGet();
            if (response.code == Protocol.ProcessStatusCode.PRODUCER_ERROR) {
                performMetrics.getResponseStatusCounter(response.produce_code).incrementAndGet();
            }

            // try failed
            if (tried < RETRY_LIMIT && needRetry(response)) {
                // try again
                if (buffer.isExpired()) {
                    LOG.warn("The buffer seq {} has been set expired quit at {} retried times", seq, tried);
                    performMetrics.running.decrementAndGet();
                    running.decrementAndGet();
                    bufferConcurrentHashMap.remove(seq);
                    this.notifyAll();
                    buffer.Dispose();
                    return;
                }
                LOG.warn("Package seq {} failed with code {} and try the {} time", seq, response.code, tried + 1);
                if (response.code == Protocol.ProcessStatusCode.PRODUCER_ENDPOINT_NULL) {
                    try {
                        if (LOG.isDebugEnabled())
                            LOG.debug("Endpoint not ready now retry in 100 ms");
                        // The sleep happens while this object's lock is held, so pushData, flush
                        // and other callbacks wait for it too.
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                // The same buffer is resent; the in-flight count is left unchanged because the
                // packet is still outstanding.
                CompletableFuture<ProcessResponse> future = metricWriter.process(buffer);
                future.thenAccept(r -> afterAccept(r));
            } else {
                // no more retry
                LOG.warn("Package seq {} failed with code {} and retried {} times exceeded the limit {}",
                        seq, response.code, tried, RETRY_LIMIT);
                // failed only on retried_failed
                if (needRetry(response)) {
                    performMetrics.retried_failed_cnt.addAndGet(1);
                }
                else
                    performMetrics.unretriable_failed_cnt.addAndGet(1);
                performMetrics.running.decrementAndGet();
                performMetrics.total_size.addAndGet(buffer.getBytes().length);
                performMetrics.total_compressed_size.addAndGet(buffer.getCompressedBytes().length);
                performMetrics.finished_packets.incrementAndGet();

                bufferConcurrentHashMap.remove(seq);
                // an expired buffer was already reported failed by the flush that expired it
                if (!buffer.isExpired()) {
                    // Non-expired content is handed to the next flush's failed list.
                    failed_metrics.offer(buffer.getKafkaString());
                }
                running.getAndDecrement();
                this.notifyAll();
                buffer.Dispose();
            }
        } else {
            if (buffer.isExpired()) {
                // The content was already reported failed by flush; this success is only logged.
                LOG.info("Packet Seq {} set expired but succeed in the {} time", seq, tried);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Package seq {} Succeed after retried {} times", seq, tried);
            }
            performMetrics.running.decrementAndGet();
            performMetrics.succeed_cnt.addAndGet(1);
            performMetrics.total_size.addAndGet(buffer.getBytes().length);
            performMetrics.total_compressed_size.addAndGet(buffer.getCompressedBytes().length);
            performMetrics.finished_packets.incrementAndGet();

            bufferConcurrentHashMap.remove(seq);
            running.getAndDecrement();
            this.notifyAll();
            buffer.Dispose();
        }
    }

    private boolean needRetry(ProcessResponse response) {
        // Connection, compression, endpoint and queue codes are treated as transient; for
        // PRODUCER_ERROR the answer depends on produce_code; INPUT_EMPTY and any other code are
        // final.
        switch (response.code) {
            case PRODUCER_COMPRESS_FAILED:
            case PRODUCER_ENDPOINT_NULL:
            case PRODUCER_SOCK_OPEN_FAILED:
            case PRODUCER_SOCK_CONN_FAILED:
            case PRODUCER_SOCK_REG_FAILED:
            case REMOVE_FROM_QUEUE:
            case OK:
                return true;
            case PRODUCER_ERROR:
                switch (response.produce_code) {
                    case SHUTTING_DOWN:
                    case RETRIABLE_ERROR:
                    case OUT_OF_MEMORY:
                    case CONTINUE:
                    case OK:
                        return true;
                    default:
                        return false;
                }
            case INPUT_EMPTY:
            default:
                return false;
        }
    }

}
