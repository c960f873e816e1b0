/*
 * Stand-in for the platform's user and pay API, a sign-in and billing service that is not rebuilt
 * here. It serves on 127.0.0.1 with the JDK's HTTP server, keeps accounts and tokens in memory and
 * answers the way LXGame reads it: {"code":0,"data":{...},"message":"..."}, any other code for a
 * refusal. Billing always answers unpaid.
 */
package com.brarilio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class PlatformApi {
    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public PlatformApi() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** The base URL to give LXGame through the "lxgame.api" system property. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = new JSONObject();
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            String path = exchange.getRequestURI().getPath().substring("/v1/".length());
            String name = in.optString("username");
            String password = in.optString("password");
            JSONObject data = new JSONObject();
            String refusal = null;
            switch (path) {
                case "user/register":
                    if (name.isEmpty() || password.isEmpty()) {
                        refusal = "账号密码不能为空";
                    } else if (passwords.putIfAbsent(name, password) != null) {
                        refusal = "账号已存在";
                    } else {
                        data.put("token", newToken(name));
                    }
                    break;
                case "user/login":
                    if (!password.isEmpty() && password.equals(passwords.get(name))) {
                        data.put("token", newToken(name));
                    } else {
                        refusal = "账号或密码错误";
                    }
                    break;
                case "user/create_guest":
                    do {
                        name = "guest" + (100000 + random.nextInt(900000));
                        password = String.valueOf(100000 + random.nextInt(900000));
                    } while (passwords.putIfAbsent(name, password) != null);
                    data.put("token", newToken(name)).put("username", name).put("password", password);
                    break;
                case "user/info":
                    String user = tokens.get(in.optString("token"));
                    if (user == null) {
                        refusal = "登录已失效";
                    } else {
                        data.put("username", user).put("game_id", in.optString("game_id"));
                    }
                    break;
                case "pay/order":
                    refusal = "未完成支付";
                    break;
                default:
                    refusal = "unknown api " + path;
            }
            reply.put("code", refusal == null ? 0 : 1).put("data", data).put("message", refusal == null ? "ok" : refusal);
        } catch (JSONException e) {
            reply = new JSONObject(Map.of("code", 1, "message", "bad request"));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String newToken(String name) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, name);
        return token;
    }
}
