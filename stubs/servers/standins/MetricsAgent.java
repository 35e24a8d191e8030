// Stand-in for the metrics agent: not the real one. It receives the msgpack datagrams that
// UdpMetricsClient sends, on UDP localhost:9123 and on the Unix datagram socket
// /tmp/metrics_agent.sock, and hands one line per metric ("type name value tags timestamp") to a
// consumer; main prints them.
package standins;

import jnr.unixsocket.UnixDatagramChannel;
import jnr.unixsocket.UnixSocketAddress;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BiConsumer;

public class MetricsAgent {
    public static final int PORT = 9123;
    public static final String SOCKET_PATH = "/tmp/metrics_agent.sock";

    /**
     * Binds both sockets and serves each on a daemon thread; the consumer gets the transport
     * ("udp" or "unix") and the line.
     */
    public MetricsAgent(BiConsumer<String, String> consumer) throws IOException {
        serve(DatagramChannel.open().bind(new InetSocketAddress("localhost", PORT)), "udp", consumer);
        Files.deleteIfExists(Paths.get(SOCKET_PATH));
        serve(UnixDatagramChannel.open().bind(new UnixSocketAddress(SOCKET_PATH)), "unix", consumer);
    }

    private static void serve(DatagramChannel channel, String transport, BiConsumer<String, String> consumer) {
        Thread thread = new Thread(() -> {
            ByteBuffer buf = ByteBuffer.allocate(65536);
            while (channel.isOpen()) {
                try {
                    buf.clear();
                    channel.receive(buf);
                    buf.flip();
                    consumer.accept(transport, decode(buf));
                } catch (IOException | RuntimeException e) {
                    System.err.println("agent: bad datagram over " + transport + ": " + e);
                }
            }
        }, "agent-" + transport);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * ["emit", type, name, value, tags, timestamp] gives "type name value tags timestamp".
     */
    static String decode(ByteBuffer buf) {
        if ((buf.get() & 0xff) != 0x96) {
            throw new IllegalArgumentException("not an array of six");
        }
        String[] fields = new String[6];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = readString(buf);
        }
        if (!"emit".equals(fields[0]) || buf.hasRemaining()) {
            throw new IllegalArgumentException("not an emit: " + Arrays.toString(fields));
        }
        return String.join(" ", Arrays.copyOfRange(fields, 1, 6)).trim();
    }

    private static String readString(ByteBuffer buf) {
        int head = buf.get() & 0xff;
        int length;
        if ((head & 0xe0) == 0xa0) {
            length = head & 0x1f;
        } else if (head == 0xd9) {
            length = buf.get() & 0xff;
        } else if (head == 0xda) {
            length = buf.getShort() & 0xffff;
        } else if (head == 0xdb) {
            length = buf.getInt();
        } else {
            throw new IllegalArgumentException("not a string, header 0x" + Integer.toHexString(head));
        }
        byte[] bytes = new byte[length];
        buf.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        new MetricsAgent((transport, line) -> System.out.println(transport + ": " + line));
        System.out.println("agent: listening on udp localhost:" + PORT + " and unix " + SOCKET_PATH);
        Thread.currentThread().join();
    }
}
