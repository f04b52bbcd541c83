package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the web portal and the update server, which can't be had here, on 127.0.0.1. It
 * serves the portal page, keeps the files uploaded to /cgi/uploadFile, answers updaterequest
 * from the package files it is given and serves those files.
 */
public class PortalStandIn implements AutoCloseable {
    public static final String PORTAL_PATH = "/m/index.htm";

    /** What the portal page answers with. */
    public volatile int mPortalStatus = 200;
    /** An upload over this many bytes is answered "file too big". */
    public volatile long mMaxUploadSize = 1024 * 1024;
    /** The uploaded files by name, and the accessId that came with the last one. */
    public final Map<String, byte[]> mUploads = new ConcurrentHashMap<>();
    public volatile String mUploadAccessId;

    private final HttpServer mServer = HttpServer.create(new InetSocketAddress(ReceiverStandIn.loopback(), 0), 0);
    private final List<Object[]> mPackages = new ArrayList<>();

    public PortalStandIn() throws IOException {
        mServer.createContext(PORTAL_PATH, exchange -> send(exchange, mPortalStatus,
                "<html><body><h1>VMS portal</h1></body></html>", "text/html"));
        mServer.createContext("/cgi/uploadFile", this::upload);
        mServer.createContext("/prod/updaterequest", this::updateRequest);
        mServer.createContext("/packages/", exchange -> {
            byte[] content = packageContent(exchange.getRequestURI().toString().substring("/packages/".length()));
            send(exchange, content == null ? 404 : 200, content, null);
        });
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    /**
     * Gives a package of a type (app or receiver) at a version, served as /packages/name, untyped;
     * a name may end in a query.
     */
    public synchronized void addPackage(String type, String version, String name, byte[] content, long installTime) {
        mPackages.add(new Object[]{type, version, name, content, installTime});
    }

    private synchronized byte[] packageContent(String name) {
        for (Object[] p : mPackages) {
            if (p[2].equals(name)) {
                return (byte[]) p[3];
            }
        }
        return null;
    }

    private synchronized void updateRequest(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String type = query.substring("type=".length(), query.indexOf('&'));
        String version = query.substring(query.indexOf("version=") + "version=".length());
        if (type.equals("receiver")) {
            version = version.replaceAll("(?s).*NDR Software Version:([^\n]*).*", "$1");
        }
        StringBuilder updates = new StringBuilder();
        int n = 0;
        for (Object[] p : mPackages) {
            if (p[0].equals(type) && !p[1].equals(version)) {
                updates.append(n == 0 ? "" : ",").append('"').append(n++).append("\":{\"time\":").append(p[4])
                        .append(",\"link\":\"").append(url("/packages/" + p[2])).append("\"}");
            }
        }
        send(exchange, 200, "{\"updaterequest\":{\"type\":\"" + type + "\",\"found\":" + (n > 0)
                + ",\"update\":{" + updates + "}}}", "text/plain");
    }

    /** Takes a multipart/form-data post: the part named file, and the part named accessId. */
    private void upload(HttpExchange exchange) throws IOException {
        String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-Type").replaceAll(".*boundary=", "");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String result = "<description>success</description>";
        for (String part : body.split(boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            if (headers.contains("name=\"file\"")) {
                String name = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
                if (content.length() > mMaxUploadSize) {
                    result = "<description>file too big</description>";
                } else {
                    mUploads.put(name, content.getBytes(StandardCharsets.ISO_8859_1));
                }
            } else if (headers.contains("name=\"accessId\"")) {
                mUploadAccessId = content;
            }
        }
        send(exchange, 200, "<response>" + result + "</response>", "text/xml");
    }

    private static void send(HttpExchange exchange, int status, String body, String type) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8), type);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
