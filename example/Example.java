// Example of the library's use, run against the stand-ins as README.md shows; not part of the
// library's jar.
import com.bytedance.metrics.BytedanceMetrics;
import com.bytedance.metrics.BytedanceMetricsV2;
import com.bytedance.metrics.CallTracer;
import com.bytedance.metrics.TsStore;
import com.bytedance.metrics.UdpMetricsClient;
import com.bytedance.metrics.simple.SimpleByteTSDMetrics;

import java.util.function.Supplier;

public class Example {
    public static void main(String[] args) throws Exception {
        // the producer's nodes come from -Dconsul.metrics.producer=localhost:<port>
        BytedanceMetrics.initialize("example", "metrics.producer", "dc1");
        BytedanceMetrics.counter("requests{path=/home}").inc(3);
        Supplier<CallTracer> work = BytedanceMetrics.callTracer("work");
        // Each get() builds a new CallTracer, whose constructor starts the timer, so close() at
        // the end of this block counts one call on throughput and records the roughly 20 ms sleep
        // on latency.
        try (CallTracer call = work.get()) {
            Thread.sleep(20);
        }
        BytedanceMetrics.gauge("free_memory", name -> Runtime.getRuntime().freeMemory());

        TsStore cpu = BytedanceMetrics.ts_store("cpu{host=h1}");
        // Seconds since the epoch, the unit the timestamps are passed in here.
        long now = System.currentTimeMillis() / 1000;
        cpu.emit(0.5, now);
        cpu.emitOverMs(0.5, now);
        System.out.println("flush: " + BytedanceMetrics.flush(5000));

        BytedanceMetricsV2 v2 = BytedanceMetricsV2.newBuilder().setPrefix("example.v2").build();
        v2.emitCounter("jobs", 1, "{queue=high}");
        v2.close();

        SimpleByteTSDMetrics simple = SimpleByteTSDMetrics.builder().prefix("example.simple").build();
        simple.emitCounter("hits", 2, "{a=1}");
        simple.flush();

        // The constructor argument is the name prefix, as UdpSender's use with "" shows, not a
        // socket path.
        UdpMetricsClient client = new UdpMetricsClient("example.sock");
        client.setUseDomainSock(true);
        client.emitStoreWithTag("temp", 21.5, "city=Z\u00fcrich");

        // close() sends one last report
        BytedanceMetrics.close();
    }
}
