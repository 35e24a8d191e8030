/*
 * Checks that one UdpMetricsClient sends first over the domain socket and then, once switched,
 * over UDP. The agent labels each line with its transport.
 */
package com.bytedance.metrics;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.bytedance.metrics.AgentLines.await;

public class UdpMetricsClientTest {

    @BeforeClass
    public static void startAgent() throws Exception {
        AgentLines.start();
    }

    @Test
    public void sendsOverTheDomainSocketAndOverUdp() throws Exception {
        UdpMetricsClient client = new UdpMetricsClient("client");
        client.setUseDomainSock(true);
        // A non-ASCII tag value must arrive unchanged.
        client.emitStoreWithTag("temp", 21.5, "city=Z\u00fcrich");
        client.emitCounter("hits", 1);
        await("unix: store client.temp 21.5 city=Z\u00fcrich");
        await("unix: counter client.hits 1.0");

        client.setUseDomainSock(false);
        client.emitStoreWithTag("temp", 21.5, "city=Z\u00fcrich");
        client.emitTimerWithTag("lat", 12, "a=1");
        // A leading colon sends the name without the client prefix. The missing tags leave an
        // empty field between the value and the timestamp.
        client.emitStoreWithTimestamp(":raw", 2, 1700000000);
        await("udp: store client.temp 21.5 city=Z\u00fcrich");
        await("udp: timer client.lat 12.0 a=1");
        await("udp: ts_store raw 2.0  1700000000");
    }
}
