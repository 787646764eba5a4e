// Stand-in for the podcast's web host and its SHOUTcast v1 stream server (episode files, the live stream, /7.html); test and start code only.
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP server on localhost. GET /&lt;name&gt; answers the file of that name in its folder
 * (Content-Type by extension, Content-Length), anything else 404. GET /live plays the folder's
 * audio files one after the other as a live radio paced at {@link #BITRATE_KBPS}, the same
 * broadcast position for every listener, counting listeners while they stay connected.
 * GET /7.html answers the SHOUTcast v1 statistics line from those counters.
 * One host per port and JVM: start() on a port that already has one hands that one back, serving
 * the folder given last.
 */
public final class PodcastHost {
    /** The rate the live stream is sent at. */
    static final int BITRATE_KBPS = 128;
    /** Listeners the live stream accepts at once; more are answered 503. */
    static final int MAX_LISTENERS = 32;

    private static final Map<Integer, PodcastHost> HOSTS = new HashMap<>();
    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        TYPES.put("mp3", "audio/mpeg");
        TYPES.put("ogg", "audio/ogg");
        TYPES.put("m4a", "audio/mp4");
        TYPES.put("aac", "audio/aac");
        TYPES.put("wav", "audio/wav");
        TYPES.put("html", "text/html");
        TYPES.put("htm", "text/html");
        TYPES.put("txt", "text/plain");
        TYPES.put("json", "application/json");
        TYPES.put("xml", "application/xml");
        TYPES.put("png", "image/png");
        TYPES.put("jpg", "image/jpeg");
    }

    private final int port;
    private final HttpServer server;
    private final ExecutorService executor;
    private final long startTime = System.currentTimeMillis();
    private volatile File folder;
    private final Map<String, Integer> listenersByAddress = new HashMap<>();
    private int listeners;
    private int peakListeners;

    private PodcastHost(int port, File folder) throws IOException {
        this.port = port;
        this.folder = folder;
        server = bind(port);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "PodcastHost-" + port);
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Binds the port, waiting while another JVM (another test run) holds it, up to five minutes.
     */
    private static HttpServer bind(int port) throws IOException {
        long end = System.currentTimeMillis() + 5 * 60 * 1000;
        while (true) {
            try {
                return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    throw e;
                }
            }
        }
    }

    /** Starts the host on the port serving the folder, or hands back the one running there. */
    public static synchronized PodcastHost start(int port, File folder) throws IOException {
        PodcastHost host = HOSTS.get(port);
        if (host == null) {
            host = new PodcastHost(port, folder);
            HOSTS.put(port, host);
        } else {
            host.folder = folder;
        }
        return host;
    }

    public void stop() {
        synchronized (PodcastHost.class) {
            HOSTS.remove(port);
        }
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized int currentListeners() {
        return listeners;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (!"GET".equals(exchange.getRequestMethod())) {
                answer(exchange, 405, "text/plain", "Method not allowed");
            } else if ("/7.html".equals(path)) {
                // The body is wrapped only in html and body tags here, while a SHOUTcast v1
                // server's /7.html also puts a head with a no-cache meta tag before the body.
                answer(exchange, 200, "text/html", "<html><body>" + statistics() + "</body></html>");
            } else if ("/live".equals(path)) {
                live(exchange);
            } else {
                File file = fileFor(path);
                if (file == null) {
                    answer(exchange, 404, "text/plain", "Not found: " + path);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", typeOf(file.getName()));
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }

    /** The folder's file named by the path, or null when the path names none. */
    private File fileFor(String path) {
        if (path == null || !path.startsWith("/") || path.indexOf('/', 1) >= 0) {
            return null;
        }
        File file = new File(folder, path.substring(1));
        return file.isFile() ? file : null;
    }

    private static String typeOf(String name) {
        int dot = name.lastIndexOf('.');
        String type = dot >= 0 ? TYPES.get(name.substring(dot + 1).toLowerCase(Locale.US)) : null;
        return type != null ? type : "application/octet-stream";
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The folder's audio files in name order: the live stream's playlist. */
    private List<File> playlist() {
        List<File> files = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            Arrays.sort(all);
            for (File file : all) {
                if (file.isFile() && file.length() > 0 && typeOf(file.getName()).startsWith("audio/")) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static int bytesPerSecond() {
        return BITRATE_KBPS * 1000 / 8;
    }

    /** The broadcast position in bytes since the host started, over the whole playlist. */
    private long broadcastPosition() {
        return (System.currentTimeMillis() - startTime) * bytesPerSecond() / 1000;
    }

    /** The playlist's file at a broadcast position, and the offset in it, or null when empty. */
    private static Object[] at(List<File> playlist, long position) {
        long total = 0;
        for (File file : playlist) {
            total += file.length();
        }
        if (total == 0) {
            return null;
        }
        long offset = position % total;
        for (File file : playlist) {
            if (offset < file.length()) {
                return new Object[] {file, offset};
            }
            offset -= file.length();
        }
        return null;
    }

    private String statistics() {
        Object[] now = at(playlist(), broadcastPosition());
        String title = "";
        if (now != null) {
            title = ((File) now[0]).getName();
            int dot = title.lastIndexOf('.');
            title = dot > 0 ? title.substring(0, dot) : title;
        }
        synchronized (this) {
            // This stub replaces commas in the song title with spaces; a SHOUTcast v1 server
            // leaves them in, so clients read the title as everything after the sixth comma.
            return listeners + "," + (now != null ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + listenersByAddress.size() + "," + BITRATE_KBPS + "," + title.replace(',', ' ');
        }
    }

    private void live(HttpExchange exchange) throws IOException {
        List<File> playlist = playlist();
        Object[] now = at(playlist, broadcastPosition());
        if (now == null) {
            answer(exchange, 404, "text/plain", "No stream source");
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            if (listeners >= MAX_LISTENERS) {
                answer(exchange, 503, "text/plain", "Server full");
                return;
            }
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            listenersByAddress.merge(address, 1, Integer::sum);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", typeOf(((File) now[0]).getName()));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
            // This stub answers with an ordinary HTTP status line and sends icy-br as its only ICY
            // header, whereas a SHOUTcast v1 server starts its reply with ICY 200 OK.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int tenth = bytesPerSecond() / 10;
            long position = broadcastPosition();
            while (true) {
                byte[] chunk = read(playlist, position, tenth);
                out.write(chunk);
                out.flush();
                position += chunk.length;
                long due = startTime + position * 1000 / bytesPerSecond();
                long wait = due - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away or the host stops.
        } finally {
            synchronized (this) {
                listeners--;
                listenersByAddress.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
            }
        }
    }

    /** count bytes of the playlist from a broadcast position on, across file ends. */
    private static byte[] read(List<File> playlist, long position, int count) throws IOException {
        byte[] chunk = new byte[count];
        int filled = 0;
        while (filled < count) {
            Object[] now = at(playlist, position + filled);
            File file = (File) now[0];
            long offset = (Long) now[1];
            try (java.io.RandomAccessFile in = new java.io.RandomAccessFile(file, "r")) {
                in.seek(offset);
                int read = in.read(chunk, filled, (int) Math.min(count - filled, file.length() - offset));
                if (read <= 0) {
                    throw new IOException("Cannot read " + file);
                }
                filled += read;
            }
        }
        return chunk;
    }
}
