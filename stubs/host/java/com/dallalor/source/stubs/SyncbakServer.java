/*
 * Replaces the Syncbak GraphQL API server, a remote server that cannot be reached here. It runs
 * in-process on 127.0.0.1 over HTTPS (the build makes its localhost certificate), checks the two
 * signed tokens of every request, answers the queries and the mutation that SyncbakAPIHelper sends
 * from the data file syncbak/data.json, and serves the media, caption and VAST files that runs use.
 * The media are synthetic MP3s of the length that their URL asks for (?seconds=N).
 */
package com.dallalor.source.stubs;

import android.util.Log;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwsHeader;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SigningKeyResolverAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Requests run on daemon threads of a cached pool and are routed by path prefix to graphql, media
 * or file. The port is picked by the system on each start, so callers must take addresses from
 * baseUrl(). adContexts is written on server threads and read by the host thread, which is why it
 * is a synchronized list.
 */
public final class SyncbakServer {
    /**
     * An argument value is either a quoted string, kept with its escapes as written, or a bare
     * token that ends at a comma, parenthesis or space. GraphQL list and object values are not
     * read.
     */
    private static final Pattern ARGUMENT = Pattern.compile("(\\w+)\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,)\\s]+)");
    private static final Pattern FIRST = Pattern.compile("videoOnDemand\\s*\\(\\s*first\\s*:\\s*(\\d+)\\s*\\)");
    private static final Pattern VOD_ITEM = Pattern.compile("videoOnDemandItem\\s*\\(\\s*id\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*\\)");

    private final HttpsServer server;
    private final JSONObject data;
    /** The arguments of every updateLiveChannelAdContext mutation received, in order. */
    public final List<Map<String, String>> adContexts = Collections.synchronizedList(new ArrayList<>());

    private SyncbakServer(HttpsServer server, JSONObject data) {
        this.server = server;
        this.data = data;
    }

    public static SyncbakServer start() throws Exception {
        JSONObject data = new JSONObject(new String(readResource("syncbak/data.json"), StandardCharsets.UTF_8));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        https.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "SyncbakServer");
            thread.setDaemon(true);
            return thread;
        }));
        SyncbakServer syncbak = new SyncbakServer(https, data);
        https.createContext("/graphql", syncbak::graphql);
        https.createContext("/media/", syncbak::media);
        https.createContext("/files/", syncbak::file);
        https.start();
        return syncbak;
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The JDK's own TLS serves the localhost certificate. Robolectric puts Conscrypt first among
     * the providers, and the JDK's server side then fails to start, so it is set up without it.
     */
    private static SSLContext serverContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("syncbak.keystore"))) {
            keyStore.load(in, password);
        }
        Provider conscrypt = Security.getProvider("Conscrypt");
        if (conscrypt != null) {
            Security.removeProvider("Conscrypt");
        }
        try {
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
            keyManagers.init(keyStore, password);
            SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
            context.init(keyManagers.getKeyManagers(), null, null);
            context.createSSLEngine();
            return context;
        } finally {
            if (conscrypt != null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }
    }

    private void graphql(HttpExchange exchange) throws IOException {
        byte[] body = readAll(exchange.getRequestBody());
        String denied = checkTokens(exchange, body);
        if (denied != null) {
            Log.w("SyncbakServer", "401 " + denied);
            send(exchange, 401, "application/json", ("{\"errors\":[{\"message\":\"" + denied + "\"}]}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            // Only the query text of the body is read. Unlike a GraphQL server, this ignores
            // variables and operationName, so a request must write its argument values inline.
            String query = new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("query");
            JSONObject answer = new JSONObject().put("data", answer(query));
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 400, "application/json", ("{\"errors\":[{\"message\":" + JSONObject.quote(e.getMessage()) + "}]}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Null when both tokens are good, else why not. */
    private String checkTokens(HttpExchange exchange, byte[] body) {
        String apiToken = exchange.getRequestHeaders().getFirst("api-token");
        String signatureToken = exchange.getRequestHeaders().getFirst("query-signature-token");
        if (apiToken == null || signatureToken == null) {
            return "missing token";
        }
        try {
            parse(apiToken);
            Claims signature = parse(signatureToken);
            if (!md5Hex(body).equals(signature.get("hash", String.class))) {
                return "query signature does not match the body";
            }
            return null;
        } catch (RuntimeException e) {
            return "bad token: " + e.getMessage();
        }
    }

    private Claims parse(String token) {
        JSONObject secrets = data.optJSONObject("apiKeys");
        return Jwts.parserBuilder().setSigningKeyResolver(new SigningKeyResolverAdapter() {
            @Override
            public byte[] resolveSigningKeyBytes(JwsHeader header, Claims claims) {
                if (!"HS256".equals(header.getAlgorithm()) || header.getKeyId() == null || !secrets.has(header.getKeyId())) {
                    throw new IllegalArgumentException("unknown key or algorithm");
                }
                return secrets.optString(header.getKeyId()).getBytes(StandardCharsets.UTF_8);
            }
        }).build().parseClaimsJws(token).getBody();
    }

    /**
     * Unlike a GraphQL server, which parses the request and rejects unknown fields, this finds
     * each known root field with a regular expression and answers every one it recognises. A query
     * that holds none of them gets an empty data object, not an error.
     */
    private JSONObject answer(String query) throws JSONException {
        JSONObject answer = new JSONObject();
        if (query.trim().startsWith("mutation")) {
            int open = query.indexOf("updateLiveChannelAdContext(");
            if (open < 0) {
                throw new JSONException("unknown mutation");
            }
            Map<String, String> arguments = arguments(query.substring(open + "updateLiveChannelAdContext(".length(), query.indexOf(')', open)));
            adContexts.add(arguments);
            boolean found = findById(data.getJSONArray("liveChannels"), arguments.get("liveChannelId")) != null;
            Log.i("SyncbakServer", "updateLiveChannelAdContext " + arguments + (found ? " accepted" : " unknown channel"));
            return answer.put("updateLiveChannelAdContext", new JSONObject()
                    .put("code", found ? 200 : 404)
                    .put("success", found)
                    .put("message", found ? "Ad context updated" : "No live channel " + arguments.get("liveChannelId")));
        }
        Matcher item = VOD_ITEM.matcher(query);
        if (item.find()) {
            JSONObject found = findById(data.getJSONArray("videoOnDemand"), item.group(1));
            Log.i("SyncbakServer", "videoOnDemandItem " + item.group(1) + (found != null ? "" : " not found"));
            answer.put("videoOnDemandItem", found == null ? JSONObject.NULL : select(found, selection(query, "videoOnDemandItem")));
        }
        Matcher first = FIRST.matcher(query);
        if (first.find()) {
            List<JSONObject> items = new ArrayList<>();
            JSONArray all = data.getJSONArray("videoOnDemand");
            for (int i = 0; i < all.length(); i++) {
                items.add(all.getJSONObject(i));
            }
            items.sort((a, b) -> b.optString("airDate").compareTo(a.optString("airDate")));
            JSONArray newest = new JSONArray();
            String fields = selection(query, "videoOnDemand");
            for (JSONObject vod : items.subList(0, Math.min(Integer.parseInt(first.group(1)), items.size()))) {
                newest.put(select(vod, fields));
            }
            Log.i("SyncbakServer", "videoOnDemand first " + first.group(1));
            answer.put("videoOnDemand", newest);
        }
        String channelFields = selection(query, "liveChannels");
        if (channelFields != null) {
            JSONArray channels = new JSONArray();
            JSONArray all = data.getJSONArray("liveChannels");
            for (int i = 0; i < all.length(); i++) {
                channels.put(select(all.getJSONObject(i), channelFields));
            }
            Log.i("SyncbakServer", "liveChannels");
            answer.put("liveChannels", channels);
        }
        return answer;
    }

    /** The selection set in braces that follows the root field, or null if the query lacks it. */
    private static String selection(String query, String field) {
        Matcher root = Pattern.compile("\\b" + field + "\\b(\\s*\\([^)]*\\))?\\s*\\{").matcher(query);
        if (!root.find()) {
            return null;
        }
        int depth = 0;
        for (int i = root.end() - 1; i < query.length(); i++) {
            if (query.charAt(i) == '{') {
                depth++;
            } else if (query.charAt(i) == '}' && --depth == 0) {
                return query.substring(root.end(), i);
            }
        }
        throw new IllegalArgumentException("unbalanced selection of " + field);
    }

    /** The stored fields that the selection asks for; stream URLs point at this server. */
    private JSONObject select(JSONObject stored, String fields) throws JSONException {
        JSONObject selected = new JSONObject();
        // Nested selections are not followed. Names inside inner braces are matched against the
        // stored item's own top-level fields, and a selected object value is returned whole.
        for (String name : fields.split("[\\s{}]+")) {
            if (stored.has(name)) {
                Object value = stored.get(name);
                selected.put(name, name.equals("streamUrl") ? baseUrl() + value : value);
            }
        }
        return selected;
    }

    private static JSONObject findById(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static Map<String, String> arguments(String text) {
        Map<String, String> arguments = new LinkedHashMap<>();
        Matcher argument = ARGUMENT.matcher(text);
        while (argument.find()) {
            arguments.put(argument.group(1), argument.group(3) != null ? argument.group(3) : argument.group(2));
        }
        return arguments;
    }

    /**
     * A synthetic MP3 (MPEG-1 Layer III, 128 kbps, 48 kHz, mono, silent frames) of the seconds that
     * the URL asks for, with Range requests answered.
     */
    private void media(HttpExchange exchange) throws IOException {
        String queryText = exchange.getRequestURI().getQuery();
        Matcher seconds = Pattern.compile("seconds=(\\d+)").matcher(queryText == null ? "" : queryText);
        int frames = (int) Math.round((seconds.find() ? Integer.parseInt(seconds.group(1)) : 20) * 48000 / 1152.0);
        byte[] mp3 = new byte[frames * 384];
        for (int frame = 0; frame < frames; frame++) {
            mp3[frame * 384] = (byte) 0xFF;
            mp3[frame * 384 + 1] = (byte) 0xFB;
            mp3[frame * 384 + 2] = (byte) 0x94;
            mp3[frame * 384 + 3] = (byte) 0xC0;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher bytes = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range == null ? "" : range);
        if (!bytes.find()) {
            send(exchange, 200, "audio/mpeg", mp3);
            return;
        }
        int start = Integer.parseInt(bytes.group(1));
        int end = bytes.group(2).isEmpty() ? mp3.length - 1 : Math.min(Integer.parseInt(bytes.group(2)), mp3.length - 1);
        if (start >= mp3.length) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + mp3.length);
            send(exchange, 416, "text/plain", new byte[0]);
            return;
        }
        byte[] part = new byte[end - start + 1];
        System.arraycopy(mp3, start, part, 0, part.length);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + mp3.length);
        send(exchange, 206, "audio/mpeg", part);
    }

    /** The caption and VAST files in syncbak/files. */
    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        if (name.contains("..") || SyncbakServer.class.getClassLoader().getResource("syncbak/files/" + name) == null) {
            Log.w("SyncbakServer", "404 /files/" + name);
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Log.i("SyncbakServer", "GET " + exchange.getRequestURI());
        send(exchange, 200, name.endsWith(".vtt") ? "text/vtt" : "application/xml", readResource("syncbak/files/" + name));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readResource(String name) throws IOException {
        try (InputStream in = SyncbakServer.class.getClassLoader().getResourceAsStream(name)) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static String md5Hex(byte[] body) {
        try {
            return String.format("%32s", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)).toString(16)).replace(' ', '0');
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
