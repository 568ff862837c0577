package com.eldevik.hera;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SDK's order server behind hera(), on the JDK's HttpServer at 127.0.0.1, for the
 * tests and the start. It makes orders for signed requests and checks paid orders against them:
 * POST /pay/add_order_info and GET /pay/active_pay/&lt;platform&gt;/&lt;appId&gt;.
 */
public class OrderServer {

    private final String appKey;
    private final HttpServer http;
    /** The orders this server made, each with the openid it was made for. */
    private final Map<String, String> orders = new ConcurrentHashMap<>();

    private OrderServer(String appKey, int port) throws IOException {
        this.appKey = appKey;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/pay/add_order_info", this::addOrder);
        http.createContext("/pay/active_pay/", this::activePay);
        http.start();
    }

    /** Starts the server on port, checking with appKey. */
    public static OrderServer start(String appKey, int port) throws IOException {
        return new OrderServer(appKey, port);
    }

    public void stop() {
        http.stop(0);
    }

    /** Keeps a new order when signature is the MD5 of the other non-empty fields, sorted, as name=value joined with &amp;. */
    private void addOrder(HttpExchange exchange) throws IOException {
        Map<String, String> fields = decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String signature = fields.remove("signature");
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue().isEmpty()) {
                continue;
            }
            signed.append(signed.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
        }
        if (appKey.equals(fields.get("appkey")) && md5(signed.toString()).equals(signature)) {
            String order = UUID.randomUUID().toString().replace("-", "");
            orders.put(order, fields.get("platformUin"));
            answer(exchange, "{\"code\":200,\"result\":{\"order\":\"" + order + "\"}}");
        } else {
            answer(exchange, "{\"code\":403,\"msg\":\"signature\"}");
        }
    }

    /** Confirms an order it made for openid when sign is the MD5 of the values joined with #, then the app key. */
    private void activePay(HttpExchange exchange) throws IOException {
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        StringBuilder signed = new StringBuilder();
        for (String name : new String[]{"order", "flag", "openid", "openkey", "paytoken", "pf", "pfkey", "acctype"}) {
            signed.append(query.get(name)).append('#');
        }
        String openid = orders.get(String.valueOf(query.get("order")));
        boolean valid = md5(signed + appKey).equals(query.get("sign")) && openid != null && openid.equals(query.get("openid"));
        answer(exchange, "{\"errorCode\":" + (valid ? 0 : 1) + "}");
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> fields = new TreeMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
