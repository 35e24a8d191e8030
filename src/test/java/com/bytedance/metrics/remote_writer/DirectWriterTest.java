package com.bytedance.metrics.remote_writer;

import com.bytedance.metrics.AgentLines;
import com.bytedance.metrics.BytedanceMetrics;
import org.junit.BeforeClass;
import org.junit.Test;
import standins.ProducerService;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.bytedance.metrics.AgentLines.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class DirectWriterTest {
    private static final List<String> received = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startProducer() throws Exception {
        AgentLines.start();
        ProducerService producer = new ProducerService(0, received::add);
        System.setProperty("consul.metrics.producer", "localhost:" + producer.getPort());
        BytedanceMetrics.initialize("direct", "metrics.producer", "dc1");
    }

    @Test
    public void linesReachTheProducer() throws Exception {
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
        BytedanceMetrics.resubmitKafkaPacket(" put direct.again 1020 1.0 dc=dc1\n");
        assertEquals(0, BytedanceMetrics.flush(5000).getFailed_metrics().size());
        assertTrue(received.contains("put direct.again 1020 1.0 dc=dc1"));
    }

    @Test
    public void aRecordTooLongForAnyBufferFails() {
        char[] chars = new char[WriterBackend.InputBufferCapacity];
        Arrays.fill(chars, 'x');
        String tooLong = new String(chars);
        BytedanceMetrics.resubmitKafkaPacket(tooLong);
        assertEquals(Arrays.asList(tooLong), BytedanceMetrics.flush(5000).getFailed_metrics());
    }

    @Test
    public void linesForAnUnreachableProducerFail() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        System.setProperty("consul.dead.producer", "localhost:" + port);
        WriterBackend backend = new WriterBackend("dead.producer", "dead");
        backend.pushData("put dead.cpu 1020 0.5 dc=dc1");
        FlushResult result = backend.flush(500, true);
        backend.stop();
        assertEquals(Arrays.asList("put dead.cpu 1020 0.5 dc=dc1\n"), result.getFailed_metrics());
    }
}
