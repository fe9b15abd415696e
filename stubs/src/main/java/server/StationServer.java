// The station's server replacement: serves stubs/data on 127.0.0.1 (files, song info, shortener, live ICY streams, provider feed).
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer implements Closeable {

    public static final int DEFAULT_PORT = 8906;
    private static final int META_INTERVAL = 8192;
    private static final int BURST_SECONDS = 5;

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "station-server");
        t.setDaemon(true);
        return t;
    });
    private final File dataDir;
    private final long startMillis = System.currentTimeMillis();
    private final Map<String, String> links = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    private StationServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir.getCanonicalFile();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public static StationServer start(int port, File dataDir) throws IOException {
        return new StationServer(port, dataDir);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            if (path.equals("/songinfo")) {
                songInfo(ex, query);
            } else if (path.equals("/shorten")) {
                shorten(ex, query);
            } else if (path.startsWith("/s/")) {
                String link = links.get(path.substring(3));
                if (link == null) {
                    send(ex, 404, "text/plain", "not found");
                } else {
                    ex.getResponseHeaders().set("Location", link);
                    send(ex, 302, "text/plain", link);
                }
            } else if (path.startsWith("/live/")) {
                live(ex, path.substring(6));
            } else if (path.startsWith("/provider/")) {
                provider(ex, path.substring(10));
            } else {
                file(ex, path);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    // ---- static files

    private File dataFile(String path) throws IOException {
        File f = new File(dataDir, path).getCanonicalFile();
        return f.getPath().startsWith(dataDir.getPath() + File.separator) && f.isFile() ? f : null;
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File f = dataFile(path);
        if (f == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String type = contentType(f.getName());
        if (f.getName().endsWith(".json")) {
            send(ex, 200, type, readJson(f));
            return;
        }
        long length = f.length();
        long from = 0;
        long to = length - 1;
        int code = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            // bytes=<from>-[<to>]
            String spec = range.substring(6).trim();
            int dash = spec.indexOf('-');
            from = Long.parseLong(spec.substring(0, dash));
            if (dash < spec.length() - 1) to = Math.min(to, Long.parseLong(spec.substring(dash + 1)));
            if (from >= length || from > to) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", "range not satisfiable");
                return;
            }
            code = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        long count = to - from + 1;
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, count);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] buf = new byte[8192];
            while (count > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, count));
                if (n < 0) break;
                out.write(buf, 0, n);
                count -= n;
            }
        }
    }

    private String readJson(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).replace("{{BASE}}", getBaseUrl());
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "json": return "application/json; charset=utf-8";
            case "wav": return "audio/wav";
            case "mp4": return "video/mp4";
            case "png": return "image/png";
            case "html": return "text/html; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // ---- song info, provider feed, shortener

    private void songInfo(HttpExchange ex, Map<String, String> query) throws IOException {
        String artist = query.getOrDefault("artist", "").trim();
        String title = query.getOrDefault("title", "").trim();
        for (JsonElement entry : JsonParser.parseString(readJson(dataFile("songinfo.json"))).getAsJsonArray()) {
            JsonObject song = entry.getAsJsonObject();
            if (artist.equalsIgnoreCase(song.get("artist").getAsString().trim())
                    && title.equalsIgnoreCase(song.get("title").getAsString().trim())) {
                send(ex, 200, "application/json; charset=utf-8", song.toString());
                return;
            }
        }
        send(ex, 404, "application/json; charset=utf-8", "{}");
    }

    private void provider(HttpExchange ex, String channel) throws IOException {
        Wav wav = liveWav(channel);
        if (wav == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        String title = currentTitle(channel, wav);
        int dash = title.indexOf(" - ");
        String artist = dash < 0 ? "" : title.substring(0, dash).trim();
        String song = dash < 0 ? title : title.substring(dash + 3).trim();
        send(ex, 200, "application/json; charset=utf-8", "{\"now\": {\"artist\": " + new JsonPrimitive(artist)
                + ", \"title\": " + new JsonPrimitive(song) + ", \"coverUrl\": \"\"}}");
    }

    private void shorten(HttpExchange ex, Map<String, String> query) throws IOException {
        String id = String.valueOf(nextId.getAndIncrement());
        links.put(id, new String(Base64.getDecoder().decode(query.get("data")), StandardCharsets.UTF_8));
        send(ex, 200, "application/json; charset=utf-8",
                "{\"shortUrl\":\"" + getBaseUrl() + "/s/" + id + "\"}");
    }

    // ---- live stream: a WAV in a loop, with ICY metadata

    private static final class Wav {
        final byte[] header;
        final byte[] pcm;
        final int byteRate;

        Wav(byte[] file) {
            ByteBuffer b = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
            int pos = 12;
            int rate = 0;
            byte[] fmt = null;
            byte[] data = null;
            while (pos + 8 <= file.length && data == null) {
                int id = b.getInt(pos);
                int size = b.getInt(pos + 4);
                if (id == 0x20746d66) {
                    fmt = java.util.Arrays.copyOfRange(file, pos + 8, pos + 8 + size);
                    rate = b.getInt(pos + 16);
                } else if (id == 0x61746164) {
                    data = java.util.Arrays.copyOfRange(file, pos + 8, Math.min(file.length, pos + 8 + size));
                }
                pos += 8 + size + (size & 1);
            }
            pcm = data;
            byteRate = rate;
            // endless stream: RIFF and data sizes set to 0xFFFFFFFF
            ByteBuffer h = ByteBuffer.allocate(20 + fmt.length + 8).order(ByteOrder.LITTLE_ENDIAN);
            h.putInt(0x46464952).putInt(-1).putInt(0x45564157).putInt(0x20746d66).putInt(fmt.length).put(fmt)
                    .putInt(0x61746164).putInt(-1);
            header = h.array();
        }
    }

    private Wav liveWav(String channel) throws IOException {
        File f = dataFile("live/" + channel + ".wav");
        return f == null ? null : new Wav(Files.readAllBytes(f.toPath()));
    }

    /** The playlist line now on air on a channel: one line per loop of its WAV, counted from server start. */
    private String currentTitle(String channel, Wav wav) throws IOException {
        File list = dataFile("live/" + channel + ".txt");
        List<String> titles = new ArrayList<>();
        if (list != null) {
            for (String line : Files.readAllLines(list.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty()) titles.add(line.trim());
            }
        }
        if (titles.isEmpty()) return channel;
        long loopMillis = Math.max(1, wav.pcm.length * 1000L / wav.byteRate);
        return titles.get((int) (((System.currentTimeMillis() - startMillis) / loopMillis) % titles.size()));
    }

    private void live(HttpExchange ex, String channel) throws IOException {
        Wav wav = liveWav(channel);
        if (wav == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        // its one client, BASS, always asks for ICY metadata
        ex.getResponseHeaders().set("Content-Type", "audio/wav");
        ex.getResponseHeaders().set("icy-metaint", String.valueOf(META_INTERVAL));
        ex.sendResponseHeaders(200, 0);
        OutputStream out = ex.getResponseBody();
        long started = System.currentTimeMillis();
        long sent = 0;
        int untilMeta = META_INTERVAL;
        String lastTitle = null;
        byte[] source = wav.header;
        int offset = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                if (offset == source.length) {
                    source = wav.pcm;
                    offset = 0;
                }
                int n = Math.min(source.length - offset, Math.min(untilMeta, 4096));
                out.write(source, offset, n);
                offset += n;
                sent += n;
                if ((untilMeta -= n) == 0) {
                    String title = currentTitle(channel, wav);
                    out.write(metaBlock(title.equals(lastTitle) ? null : title));
                    lastTitle = title;
                    untilMeta = META_INTERVAL;
                }
                // real-time pace after an initial burst
                long ahead = (sent - (long) wav.byteRate * BURST_SECONDS) * 1000L / wav.byteRate
                        - (System.currentTimeMillis() - started);
                if (ahead > 0) {
                    out.flush();
                    Thread.sleep(ahead);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] metaBlock(String title) {
        if (title == null) return new byte[]{0};
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        int blocks = Math.min(255, (text.length + 15) / 16);
        byte[] block = new byte[1 + blocks * 16];
        block[0] = (byte) blocks;
        System.arraycopy(text, 0, block, 1, Math.min(text.length, blocks * 16));
        return block;
    }

    // ---- helpers

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
