package com.zenrano.radiogandharvagana.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the radio's metadata service, which can't be had here: the JDK's HttpServer on this
 * machine, at the port and path of the config's urlApi. It answers titrage (current track of a
 * stream), pochette and achat (cover and purchase link of a track) from metadata.json, and serves
 * the cover images of covers/.
 */
public final class MetadataServer {

    /** Starts the service once for this JVM; a bound port means it already runs. */
    public static void start(String urlApi) {
        URI api = URI.create(urlApi);
        String base = "http://localhost:" + api.getPort() + "/";
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("localhost", api.getPort()), 0);
            server.createContext(api.getPath(), exchange -> answer(exchange, base));
            server.createContext("/covers/", exchange -> {
                InputStream cover = MetadataServer.class.getResourceAsStream(exchange.getRequestURI().getPath());
                send(exchange, cover == null ? 404 : 200, cover == null ? new byte[0] : cover.readAllBytes());
            });
            server.start();
        } catch (BindException e) {
            // already serving
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, String base) throws IOException {
        try (InputStream data = MetadataServer.class.getResourceAsStream("/metadata.json")) {
            JSONObject metadata = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8));
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String action = exchange.getRequestURI().getPath().replaceAll(".*/", "");
            JSONObject answer = null;
            if (action.equals("titrage")) {
                answer = metadata.getJSONObject("current").optJSONObject(String.valueOf(query.get("flux_id")));
            } else {
                JSONObject track = metadata.getJSONObject("tracks").optJSONObject(String.valueOf(query.get("titre")));
                String url = track == null ? null : track.optString(action.equals("pochette") ? "pochette" : "achat", null);
                if (url != null) {
                    answer = new JSONObject().put("url", url.startsWith("http") ? url : base + url);
                }
            }
            send(exchange, answer == null ? 404 : 200, answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
