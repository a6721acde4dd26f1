package standins;

import io.norvimex.outbox.TypeTest;
import io.norvimex.outbox.Util;
import io.norvimex.outbox.Values;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the message service that Outbox talks to: a small working replacement for tests and
 * tries, not the service. It listens on one localhost port, accepts the API key pairs it is given,
 * keeps everything in memory, and speaks the wire format that io.norvimex.outbox.Util describes:
 * bind, messages, fetch, and the REST calls unit.group and unit.break.
 */
public class MessageServiceStandIn implements Closeable {

    private final Map<String, String> keys;
    private final ServerSocket server = new ServerSocket();
    private final Thread accepting = new Thread(this::accept, "message-service-stand-in");
    private final List<Connection> connections = new CopyOnWriteArrayList<>();
    private final List<Values> stored = new ArrayList<>();
    private final Map<String, Set<String>> subscribers = new HashMap<>();
    private long tickets = 0;

    /**
     * @param port 0 for any free port
     * @param keys the accepted API key pairs, public key to secret key
     */
    public MessageServiceStandIn(int port, Map<String, String> keys) throws IOException {
        this.keys = keys;
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        accepting.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
        // The port is free, and every connection is listed, only once the accepting thread has
        // left accept.
        try {
            accepting.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (Connection connection : connections) {
            connection.socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Connection connection = new Connection(server.accept());
                connections.add(connection);
                new Thread(connection::read).start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    /**
     * A body that holds "data" only: the service's status answers, which carry no mac.
     */
    private static String status(Values data) {
        return "{\"data\":\"" + Base64.getEncoder().encodeToString(
                Util.JSONStringify(data).getBytes(StandardCharsets.UTF_8)) + "\"}";
    }

    private class Connection {
        final Socket socket;
        String buffer = "";
        String uid;
        String publik;
        String secret;

        Connection(Socket socket) {
            this.socket = socket;
        }

        void read() {
            try (Socket closing = socket) {
                InputStream in = socket.getInputStream();
                byte[] bytes = new byte[4096];
                for (int read; (read = in.read(bytes)) > 0; ) {
                    buffer += new String(bytes, 0, read, StandardCharsets.UTF_8);
                    while (next()) {
                    }
                }
            } catch (IOException e) {
                // dropped
            }
            connections.remove(this);
        }

        synchronized void send(String text) {
            try {
                socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // dropped; read ends too
            }
        }

        /**
         * Handles the first whole packet or HTTP request in the buffer, if there is one.
         */
        boolean next() {
            boolean http = buffer.startsWith("POST ");
            int length = http ? Util.getContentLength(buffer) : Util.getPacketLength(buffer);
            String rest = http ? Util.stripHeaders(buffer) : Util.stripMetaInfo(buffer);
            if (length < 0 || rest.length() < length) {
                return false;
            }
            buffer = rest.substring(length);
            String body = rest.substring(0, length);
            String publik = (String) TypeTest.any(Util.JSONParse(body), "public");
            String secret = keys.get(publik);
            Values data = secret == null ? null : Values.init(Util.fromPacket(body, secret));
            if (data == null) {
                answer(http, status(Values.init("error", "bad access")));
            } else if (http) {
                answer(true, Util.stripMetaInfo(Util.toPacket(api(data), publik, secret)));
            } else if ("bind".equals(data.get("action"))) {
                uid = data.getString("uid");
                this.publik = publik;
                this.secret = secret;
                answer(false, status(Values.init("action", "bind").set("uid", uid)));
            } else if ("fetch".equals(data.get("action"))) {
                fetch(data.getString("ticket"));
            } else if (data.has("target")) {
                deliver(data);
                send(Util.toPacket(Values.init("myseq", data.get("myseq")), publik, secret));
            }
            return true;
        }

        void answer(boolean http, String body) {
            send(http
                    ? "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
                    + body.length() + "\r\n\r\n" + body
                    : body.length() + "\n" + body);
        }

        /**
         * Sends the stored messages of the bound uid whose ticket is greater than the one given.
         */
        void fetch(String ticket) {
            if (ticket == null || uid == null) {
                return;
            }
            synchronized (MessageServiceStandIn.this) {
                for (Values message : stored) {
                    if (uid.equals(message.get("target"))
                            && Long.parseLong(ticket) < Long.parseLong(message.getString("ticket"))) {
                        send(Util.toPacket(message, publik, secret));
                    }
                }
            }
        }

        /**
         * Stores the message for its target under the next ticket, and delivers it at once to the
         * connections bound to the target or to a uid subscribed to it.
         */
        void deliver(Values message) {
            synchronized (MessageServiceStandIn.this) {
                message.set("origin", uid).set("ticket", String.valueOf(++tickets));
                stored.add(message);
                String target = message.getString("target");
                Set<String> subscribed = subscribers.getOrDefault(target, Set.of());
                for (Connection connection : connections) {
                    if (connection.uid != null
                            && (connection.uid.equals(target) || subscribed.contains(connection.uid))) {
                        connection.send(Util.toPacket(message, connection.publik, connection.secret));
                    }
                }
            }
        }

        /**
         * unit.group and unit.break subscribe and unsubscribe uid to parent.
         */
        Values api(Values request) {
            boolean done;
            synchronized (MessageServiceStandIn.this) {
                Set<String> subscribed = subscribers.computeIfAbsent(request.getString("parent"), parent -> new HashSet<>());
                if ("unit.group".equals(request.get("action"))) {
                    done = subscribed.add(request.getString("uid"));
                } else if ("unit.break".equals(request.get("action"))) {
                    done = subscribed.remove(request.getString("uid"));
                } else {
                    return Values.init("result", "failure").set("response", "unknown action")
                            .set("myseq", request.get("myseq"));
                }
            }
            return Values.init("result", done ? "success" : "failure")
                    .set("response", done ? "done" : "nothing to change")
                    .set("myseq", request.get("myseq"));
        }
    }
}
