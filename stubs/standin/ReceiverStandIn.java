package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in for the receiver unit, a device that can't be had here. It is plain: it lets the app's
 * code run on 127.0.0.1 and is not a rebuilt receiver. It authenticates the app on port 42342,
 * serves the diagnostic text it is given on port 9010 and through its web interface on port 80,
 * and takes an uprev package on port 9011, answering with the status it is given.
 */
public class ReceiverStandIn implements AutoCloseable {
    static final int UPREV_HEADER_LEN = 19;

    /** Served on port 9010; null or empty: the port gives nothing. */
    public volatile String mDiagText;
    /** Served at /cgi/diagnostics for the accessId that /cgi/authenticator gave. */
    public volatile String mWebDiagText;
    /** The 4-byte big-endian status that port 9011 answers with. */
    public volatile int mUprevStatus = 0;
    /** The header and body of the last uprev package taken on port 9011. */
    public volatile byte[] mUprevReceived;

    private final ServerSocket mDiagServer = new ServerSocket(9010, 5, loopback());
    private final ServerSocket mUprevServer = new ServerSocket(9011, 5, loopback());
    private final HttpServer mWeb = HttpServer.create(new InetSocketAddress(loopback(), 80), 0);
    private volatile String mAccessId;

    public ReceiverStandIn() throws IOException {
        serve(mDiagServer, this::serveDiag);
        serve(mUprevServer, this::takeUprev);
        mWeb.createContext("/cgi/authenticator", exchange -> {
            mAccessId = UUID.randomUUID().toString();
            answer(exchange, "KEY=ndr".equals(exchange.getRequestURI().getQuery()),
                    "<accessId>" + mAccessId + "</accessId>");
        });
        mWeb.createContext("/cgi/diagnostics", exchange -> answer(exchange,
                mAccessId != null && ("accessId=" + mAccessId).equals(exchange.getRequestURI().getQuery()),
                "<sdcdiag>" + escape(mWebDiagText) + "</sdcdiag>"));
        mWeb.start();
    }

    /**
     * Connects to the app's port 42342 as a receiver does, sends a random 16-byte nonce and checks
     * the reply against MD5 of 8 zero bytes, the nonce and the given MAC.
     */
    public boolean authenticate(String mac) throws Exception {
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(new byte[8]);
        md.update(nonce);
        byte[] expected = md.digest(mac.getBytes(StandardCharsets.US_ASCII));
        try (Socket socket = new Socket(loopback(), 42342)) {
            socket.setSoTimeout(20000);
            socket.getOutputStream().write(nonce);
            byte[] reply = new byte[16];
            new DataInputStream(socket.getInputStream()).readFully(reply);
            return Arrays.equals(expected, reply);
        } catch (IOException e) {
            return false;
        }
    }

    private void serveDiag(Socket socket) throws IOException {
        String text = mDiagText;
        if (text != null && !text.isEmpty()) {
            socket.getOutputStream().write(text.getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().flush();
        }
        drain(socket.getInputStream());
    }

    private void takeUprev(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] header = new byte[UPREV_HEADER_LEN];
        in.readFully(header);
        received.write(header);
        // the app sends no length: the body ends when nothing more comes for a while
        socket.setSoTimeout(1500);
        byte[] buf = new byte[16384];
        try {
            for (int len; (len = in.read(buf)) != -1; ) {
                received.write(buf, 0, len);
            }
        } catch (SocketTimeoutException e) {
            // body complete
        }
        mUprevReceived = received.toByteArray();
        socket.getOutputStream().write(ByteBuffer.allocate(4).putInt(mUprevStatus).array());
        socket.getOutputStream().flush();
        socket.setSoTimeout(0);
        drain(in);
    }

    private static void answer(HttpExchange exchange, boolean allowed, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(allowed ? 200 : 403, allowed ? bytes.length : -1);
        if (allowed) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Reads until the app closes the connection. */
    private static void drain(InputStream in) throws IOException {
        while (in.read() != -1) {
        }
    }

    interface Connection {
        void handle(Socket socket) throws IOException;
    }

    private static void serve(ServerSocket server, Connection connection) {
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> {
                        try (Socket s = socket) {
                            connection.handle(s);
                        } catch (IOException e) {
                            // the app closed the connection
                        }
                    }).start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    static java.net.InetAddress loopback() {
        return java.net.InetAddress.getLoopbackAddress();
    }

    @Override
    public void close() throws IOException {
        mWeb.stop(0);
        mDiagServer.close();
        mUprevServer.close();
    }
}
