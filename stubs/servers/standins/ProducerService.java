// Stand-in for the producer service: not the real one. A TCP server speaking Protocol as
// EndpointHandler does: per packet a 20-byte header answered by CONTINUE or an error code, then
// the body answered by OK. It hands each line of each body to a consumer; main prints them.
package standins;

import com.bytedance.metrics.remote_writer.Protocol;
import com.bytedance.metrics.remote_writer.Protocol.ResponseStatusCode;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.Consumer;

public class ProducerService {
    private final ServerSocket server;

    /**
     * Listens on localhost:port (0 picks a free port) and serves every connection on a daemon
     * thread of its own.
     */
    public ProducerService(int port, Consumer<String> consumer) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                try {
                    Socket socket = server.accept();
                    daemon(() -> serve(socket, consumer));
                } catch (IOException e) {
                    System.err.println("producer: accept failed: " + e);
                    return;
                }
            }
        });
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private static void daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "producer");
        thread.setDaemon(true);
        thread.start();
    }

    private static void serve(Socket socket, Consumer<String> consumer) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] header = new byte[Protocol.HEADER_SIZE_V1];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    return;
                }
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.nativeOrder());
                int length = h.getInt(Protocol.HEADER_OFFSET_CONTENT_LENGTH);
                int decompressedLength = h.getInt(Protocol.HEADER_OFFSET_DECOMPRESSED_CONTENT_LENGTH);
                long cookie = h.getLong(Protocol.HEADER_OFFSET_COOKIE);
                ResponseStatusCode code = ResponseStatusCode.CONTINUE;
                if (h.getShort(Protocol.HEADER_OFFSET_PROTOCOL_VERSION) != Protocol.PROTOCOL_VERSION) {
                    code = ResponseStatusCode.INCOMPATIBLE_PROTOCOL_VERSION;
                } else if (h.getShort(Protocol.HEADER_OFFSET_COMPRESSION_CODEC) != Protocol.COMPRESSION_CODEC) {
                    code = ResponseStatusCode.UNSUPPORT_COMPRESSION_CODEC;
                } else if (length < 0 || length > Protocol.MAX_CONTENT_LENGTH) {
                    code = ResponseStatusCode.INVALID_CONTENT_LENGTH;
                } else if (decompressedLength < 0 || decompressedLength > Protocol.MAX_DECOMPRESSED_CONTENT_LENGTH) {
                    code = ResponseStatusCode.INVALID_DECOMPRESSED_CONTENT_LENGTH;
                }
                out.write(response(code, cookie));
                if (code != ResponseStatusCode.CONTINUE) {
                    return;
                }
                byte[] body = new byte[length];
                in.readFully(body);
                for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                    if (!line.isEmpty()) {
                        consumer.accept(line);
                    }
                }
                out.write(response(ResponseStatusCode.OK, cookie));
            }
        } catch (IOException e) {
            System.err.println("producer: connection failed: " + e);
        }
    }

    /**
     * The 10-byte reply in native byte order: the code's wire value, then the cookie.
     */
    private static byte[] response(ResponseStatusCode code, long cookie) {
        short wireCode = 0;
        for (Map.Entry<Short, ResponseStatusCode> entry : Protocol.shortToRespMap.entrySet()) {
            if (entry.getValue() == code) {
                wireCode = entry.getKey();
            }
        }
        return ByteBuffer.allocate(Protocol.RESPONSE_SIZE).order(ByteOrder.nativeOrder())
                .putShort(Protocol.RESPONSE_OFFSET_CODE, wireCode)
                .putLong(Protocol.RESPONSE_OFFSET_COOKIE, cookie)
                .array();
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        new ProducerService(port, line -> System.out.println("producer: " + line));
        System.out.println("producer: listening on localhost:" + port);
        Thread.currentThread().join();
    }
}
