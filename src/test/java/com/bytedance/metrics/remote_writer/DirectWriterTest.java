/*
 * Runs the writer path against a producer started in setup and against hand-made sockets. Pushed
 * or resubmitted lines must arrive as put lines, and failures must come back from flush. Each
 * WriterBackend finds its producer through a system property named after it, which must be set
 * before the backend is built. fakeProducer serves a single connection and can split or delay its
 * replies to the header and to the body, which is how partial reads and late refusals are
 * produced.
 */
package com.bytedance.metrics.remote_writer;

import com.bytedance.metrics.AgentLines;
import com.bytedance.metrics.BytedanceMetrics;
import org.junit.BeforeClass;
import org.junit.Test;
import standins.ProducerService;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import static com.bytedance.metrics.AgentLines.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DirectWriterTest {
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startProducer() throws Exception {
        AgentLines.start();
        // Port 0 picks a free port, and every line the producer gets is added to received.
        ProducerService producer = new ProducerService(0, received::add);
        System.setProperty("consul.metrics.producer", "localhost:" + producer.getPort());
        BytedanceMetrics.initialize("direct", "metrics.producer", "dc1");
    }

    @Test
    public void linesReachTheProducer() throws Exception {
        // The expected lines show 1000 arriving as 1020 while 990 stays 990. dc=dc1 is added only
        // where no dc tag is given.
        BytedanceMetrics.ts_store("cpu{host=h1}").emitOverMs(0.5, 1000);
        BytedanceMetrics.ts_store("mem{host=h1|dc=dc2}").emitOverMs(2, 990);
        FlushResult result = BytedanceMetrics.flush(5000);
        assertEquals(0, result.getFailed_metrics().size());
        assertEquals(0, result.getRetrying());
        assertTrue(received.contains("put direct.cpu 1020 0.5 host=h1 dc=dc1 _psm=data.default.alert"));
        assertTrue(received.contains("put direct.mem 990 2.0 host=h1 dc=dc2 _psm=data.default.alert"));
        // the writer's own counters go to the agent every 10 s
        await("udp: store direct.succeed_cnt ", 15000);
    }

    @Test
    public void resubmittedLinesAreSentAgain() {
        // The leading space and the trailing newline are gone when the line arrives.
        BytedanceMetrics.resubmitKafkaPacket(" put direct.again 1020 1.0 dc=dc1\n");
        assertEquals(0, BytedanceMetrics.flush(5000).getFailed_metrics().size());
        assertTrue(received.contains("put direct.again 1020 1.0 dc=dc1"));

        // 90000 chars fit a buffer, but their 270000 UTF-8 bytes are more than 1 << 18
        String wide = "put direct.wide 1020 1.0 city=" + String.join("", Collections.nCopies(90000, "\u4e2d"));
        BytedanceMetrics.resubmitKafkaPacket(wide);
        assertEquals(0, BytedanceMetrics.flush(5000).getFailed_metrics().size());
        assertTrue(received.contains(wide));
    }

    @Test
    public void aRecordTooLongForAnyBufferFails() {
        // A record needs its length plus one for the newline, so one of exactly
        // InputBufferCapacity chars fits no buffer. It comes back failed, and without a newline.
        char[] chars = new char[WriterBackend.InputBufferCapacity];
        Arrays.fill(chars, 'x');
        String tooLong = new String(chars);
        BytedanceMetrics.resubmitKafkaPacket(tooLong);
        assertEquals(Arrays.asList(tooLong), BytedanceMetrics.flush(5000).getFailed_metrics());
    }

    @Test
    public void linesForAnUnreachableProducerFail() throws Exception {
        int port;
        // Binding and then closing a socket leaves a local port where nothing listens, so the
        // connect is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("consul.dead.producer", "localhost:" + port);
        WriterBackend backend = new WriterBackend("dead.producer", "dead");
        backend.pushData("put dead.cpu 1020 0.5 dc=dc1");
        FlushResult result = backend.flush(500, true);
        backend.stop();
        // Failed lines come back as the buffer's content, each line ending in its newline.
        assertEquals(Arrays.asList("put dead.cpu 1020 0.5 dc=dc1\n"), result.getFailed_metrics());
    }

    @Test
    public void aFailedConnectLeavesNoChannelOrQueuedBuffer() throws Exception {
        // The reserved .invalid domain never resolves, so every connect fails.
        EndpointHandler handler = new EndpointHandler("nohost.invalid", 9, null);
        // Counting /proc/self/fd, which needs Linux, checks that 20 failed connects leave fewer
        // than 10 extra descriptors open.
        int fds = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 20; i++) {
            InputBuffer buffer = new InputBuffer(100, null);
            buffer.pushData("put nohost.cpu 1020 0.5 dc=dc1");
            CompletableFuture<ProcessResponse> future = new CompletableFuture<>();
            handler.process(buffer, future);
            assertEquals(Protocol.ProcessStatusCode.PRODUCER_SOCK_CONN_FAILED, future.get(1, TimeUnit.SECONDS).code);
        }
        assertTrue(handler.queueEmpty());
        assertTrue(new File("/proc/self/fd").list().length < fds + 10);
    }

    @Test
    public void aReplyInTwoPartsIsReadWhole() throws Exception {
        // Both replies arrive as one byte and then, 300 ms later, the rest. The writer must join
        // the parts to read the whole reply, with CONTINUE for the header.
        System.setProperty("consul.split.producer", "localhost:" + fakeProducer(Protocol.ResponseStatusCode.CONTINUE, 1, 300));
        WriterBackend backend = new WriterBackend("split.producer", "split");
        backend.pushData("put split.cpu 1020 0.5 dc=dc1");
        FlushResult result = backend.flush(5000, false);
        backend.stop();
        assertEquals(0, result.getFailed_metrics().size());
        assertEquals(0, result.getRetrying());
    }

    @Test
    public void aTimedOutBufferIsReportedFailedOnce() throws Exception {
        // A split of 0 holds each whole reply back for 500 ms, which is longer than the 200 ms
        // flush, so the first flush reports the line failed. The second flush must not report it
        // again after the refusal arrives.
        System.setProperty("consul.late.producer", "localhost:" + fakeProducer(Protocol.ResponseStatusCode.NON_RETRIABLE_ERROR, 0, 500));
        WriterBackend backend = new WriterBackend("late.producer", "late");
        backend.pushData("put late.cpu 1020 0.5 dc=dc1");
        assertEquals(Arrays.asList("put late.cpu 1020 0.5 dc=dc1\n"), backend.flush(200, true).getFailed_metrics());
        // the late refusal comes in meanwhile
        Thread.sleep(2000);
        FlushResult result = backend.flush(200, true);
        backend.stop();
        assertEquals(0, result.getFailed_metrics().size());
    }

    /**
     * A producer for one connection that answers the header with headerCode and the body with OK,
     * each reply written as its first split bytes, then after delayMs the rest.
     */
    private static int fakeProducer(Protocol.ResponseStatusCode headerCode, int split, long delayMs) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // Both sockets close when the lambda ends, so only one connection is ever served.
            try (ServerSocket s = server; Socket socket = s.accept()) {
                // Disabling Nagle's delay lets the first part of a split reply go out on its own.
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[Protocol.HEADER_SIZE_V1];
                in.readFully(header);
                reply(socket.getOutputStream(), headerCode, split, delayMs);
                // The body length comes from the header's content-length field, read in native
                // order as the writer encodes it.
                in.readFully(new byte[ByteBuffer.wrap(header).order(ByteOrder.nativeOrder()).getInt(Protocol.HEADER_OFFSET_CONTENT_LENGTH)]);
                reply(socket.getOutputStream(), Protocol.ResponseStatusCode.OK, split, delayMs);
                in.read();
            } catch (Exception e) {
            }
        });
        thread.setDaemon(true);
        thread.start();
        return server.getLocalPort();
    }

    private static void reply(OutputStream out, Protocol.ResponseStatusCode code, int split, long delayMs) throws Exception {
        // The code is written as a native-order short at the start, and the rest of RESPONSE_SIZE
        // stays zero.
        byte[] response = ByteBuffer.allocate(Protocol.RESPONSE_SIZE).order(ByteOrder.nativeOrder()).putShort(code.code).array();
        out.write(response, 0, split);
        out.flush();
        Thread.sleep(delayMs);
        out.write(response, split, response.length - split);
    }
}
