/*
 * Stand-in for ClipBeat's media host (https://media-host.example/), which can't be had here.
 * It serves a media folder on 127.0.0.1: each sub-folder is a track, its .wav files are the clips,
 * and a clip's lyrics are the file beside it with ".txt" for ".wav", one line a lyric:
 * its time in seconds, a space, its text ("<br>" stands for a line break).
 *   GET /api/tracks       the tracks by name: [{"track_name", "clip_names", "clip_ids"}]
 *   GET /api/lyrics/{id}  [{"timeId": seconds, "textId": text}]
 *   GET /api/stream/{id}  the clip's WAV bytes
 * Clip ids are numbered from 1 over all clips when the host starts; an unknown id or a missing
 * file gets 404.
 * Run: java stubs/MediaHost.java stubs/media 8080   (port 0 picks a free one; the URL is printed)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class MediaHost {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Media host on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(Path media, int port) throws IOException {
        List<Path> clips = new ArrayList<>();
        List<String> tracks = new ArrayList<>();
        for (Path track : sorted(media, Files::isDirectory)) {
            List<String> names = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (Path wav : sorted(track, p -> p.toString().endsWith(".wav"))) {
                clips.add(wav);
                names.add(json(wav.getFileName().toString()));
                ids.add(String.valueOf(clips.size()));
            }
            tracks.add("{\"track_name\":" + json(track.getFileName().toString()) + ",\"clip_names\":" + names
                    + ",\"clip_ids\":" + ids + "}");
        }
        byte[] trackList = tracks.toString().getBytes(StandardCharsets.UTF_8);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            try {
                if (path.length == 3 && path[2].equals("tracks")) {
                    send(exchange, "application/json", trackList);
                } else if (path.length == 4 && (path[2].equals("stream") || path[2].equals("lyrics"))) {
                    Path wav = clips.get(Integer.parseInt(path[3]) - 1);
                    if (path[2].equals("stream")) send(exchange, "audio/wav", Files.readAllBytes(wav));
                    else send(exchange, "application/json", lyrics(wav.resolveSibling(
                            wav.getFileName().toString().replaceAll("\\.wav$", ".txt"))));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            } catch (IOException | RuntimeException e) {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    private static List<Path> sorted(Path dir, java.util.function.Predicate<Path> filter) throws IOException {
        try (Stream<Path> files = Files.list(dir)) {
            return files.filter(filter).sorted().toList();
        }
    }

    private static byte[] lyrics(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            String[] parts = line.strip().split("\\s+", 2);
            if (parts.length == 2) {
                lines.add("{\"timeId\":" + Double.parseDouble(parts[0]) + ",\"textId\":" + json(parts[1]) + "}");
            }
        }
        return lines.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }
}
