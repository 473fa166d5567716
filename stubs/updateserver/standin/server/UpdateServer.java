/*
 * Stand-in for the robot update server and the localization server (the real ones are not reachable here):
 * a small HTTP server (the JDK's com.sun.net.httpserver) answering from the files of one folder, read at each request.
 *   GET /v2/firmware                   [{"id": <buildVersion>, "buildInfo": <folder/buildInfo.json>}], or [] without it
 *   GET /v2/firmware/<id>/url          {"<artifact>": "<this server>/files/<artifact>", ...} for buildInfo's artifacts
 *   GET /files/<name>                  folder/<name>
 *   GET /<component>/<version>/po_zip_bundle   that file, with an ETag (its md5); 304 on a matching If-None-Match
 * start() points the app at it (the system property ww.server = url()), stop() puts the property back.
 * Alone: java standin.server.UpdateServer <folder> [port]
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
    private static final Pattern ARTIFACTS = Pattern.compile("\"artifacts\"\\s*:\\s*\\[([^\\]]*)\\]");
    private static final Pattern VERSION = Pattern.compile("\"buildVersion\"\\s*:\\s*(\"[^\"]*\")");

    private final File folder;
    private final HttpServer http;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final String appServer = System.getProperty("ww.server");

    private UpdateServer(File folder, int port) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::answer);
        http.start();
        System.setProperty("ww.server", url());
    }

    public static UpdateServer start(File folder, int port) throws IOException {
        return new UpdateServer(folder, port);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Stand-in update and localization server at " + server.url() + " serving " + args[0]);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Each request answered, as "GET /path status". */
    public List<String> requests() {
        return requests;
    }

    public void stop() {
        http.stop(0);
        if (appServer == null) {
            System.clearProperty("ww.server");
        } else {
            System.setProperty("ww.server", appServer);
        }
    }

    private void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        File buildInfo = new File(folder, "buildInfo.json");
        String info = buildInfo.isFile() ? read(buildInfo) : null;
        int status = 200;
        byte[] body = null;
        if (path.equals("/v2/firmware")) {
            body = bytes(info == null ? "[]" : "[{\"id\":" + find(VERSION, info) + ",\"buildInfo\":" + info + "}]");
        } else if (path.matches("/v2/firmware/[^/]+/url") && info != null) {
            StringBuilder urls = new StringBuilder();
            for (String name : find(ARTIFACTS, info).replace("\"", "").split("\\s*,\\s*")) {
                urls.append(urls.length() == 0 ? "{" : ",").append('"').append(name).append("\":\"")
                        .append(url()).append("/files/").append(name).append('"');
            }
            body = bytes(urls.append('}').toString());
        } else if (path.startsWith("/files/") && new File(folder, path.substring(7)).isFile()) {
            body = Files.readAllBytes(new File(folder, path.substring(7)).toPath());
        } else if (path.endsWith("/po_zip_bundle") && new File(folder, path).isFile()) {
            body = Files.readAllBytes(new File(folder, path).toPath());
            String etag = "\"" + md5(body) + "\"";
            ex.getResponseHeaders().set("ETag", etag);
            if (etag.equals(ex.getRequestHeaders().getFirst("If-None-Match"))) {
                status = 304;
                body = null;
            }
        } else {
            status = 404;
        }
        requests.add(ex.getRequestMethod() + " " + path + " " + status);
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    private static String find(Pattern p, String json) {
        Matcher m = p.matcher(json);
        return m.find() ? m.group(1) : "";
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
