package tcmserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

/**
 * Stand-in for the app's backend, which cannot be had here: the HTTP ops under /tcm/?op=..., the
 * uploaded files under /files/, the symptom table under /data/symptom.txt, and a Moquette MQTT
 * broker beside it. All state is kept in memory and computed from what the app sends; the seed
 * file stubs/server/seed.json gives doctors, banners and the symptom table; /pay/notify is where
 * the payment provider reports a paid charge. It stands in for the
 * SMS gateway by printing each verification code it issues (GET /sms?phone=X is its outbox). For
 * runs and tests: GET /requests?op=X lists what the app sent for an op, GET /clock?advance=ms
 * moves the stand-in's clock ahead, and /doctor/online and /doctor/further play the doctor's
 * side. Start alone: see README.
 */
public class TcmServer {

    /** One op: reads the call and answers a JSON object ("code" is added when missing). */
    public interface Op {
        JsonObject handle(Call call) throws ApiError;
    }

    /** An error answered as {"code":"error","errno":N}. */
    public static class ApiError extends Exception {
        final int errno;

        public ApiError(int errno) {
            super("errno " + errno);
            this.errno = errno;
        }
    }

    public static final int BAD_PARAM = 2;
    public static final int SESSION_INVALID = 15;
    public static final int UNKNOWN_OP = 99;

    /** One request: its query and form parameters, and its raw body. */
    public static class Call {
        final Map<String, String> params;
        final byte[] body;

        Call(Map<String, String> params, byte[] body) {
            this.params = params;
            this.body = body;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        public String need(String name) throws ApiError {
            String value = params.get(name);
            if (value == null || value.isEmpty()) {
                throw new ApiError(BAD_PARAM);
            }
            return value;
        }
    }

    final Map<String, Op> ops = new HashMap<>();
    final JsonObject seed;
    final File fileDir;
    final List<JsonObject> received = new ArrayList<>();
    /** Push tokens by the uid they were set for. */
    final Map<String, String> pushTokens = new HashMap<>();

    final Accounts accounts;
    final Catalog catalog;
    final Consults consults;
    final Orders orders;
    /** How far GET /clock?advance=ms has moved this stand-in's clock ahead. */
    private long clockShift;

    private HttpServer http;
    private Server broker;
    private int mqttPort;

    public TcmServer(File seedFile) throws IOException {
        seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8))
                .getAsJsonObject();
        fileDir = Files.createTempDirectory("tcm-files").toFile();
        ops.put("mszy_set_push_token", call -> {
            pushTokens.put(call.need("uid"), call.get("push_token"));
            return ok();
        });
        Op upload = call -> {
            if (call.body.length == 0) {
                throw new ApiError(BAD_PARAM);
            }
            JsonObject reply = ok();
            reply.addProperty("url", store(call.body));
            return reply;
        };
        ops.put("yun_file_upload", upload);
        ops.put("zyb_up_headpic", call -> {
            JsonObject reply = upload.handle(call);
            reply.add("head_url", reply.get("url"));
            return reply;
        });
        accounts = new Accounts(this);
        catalog = new Catalog(this);
        consults = new Consults(this);
        orders = new Orders(this);
        ops.put("mszy_get_pay_record", call -> {
            // The user's spending: paid consult bills (type 0) and paid herb orders (type 1).
            String uid = call.need("uid");
            JsonArray content = new JsonArray();
            for (Consults.Session session : consults.paidBy(uid)) {
                content.add(payment(session.price, session.paidAt, 0,
                        "图文咨询 " + catalog.doctor(session.doctorId).get("name").getAsString(), session.billId));
            }
            for (Orders.Order order : orders.orders.values()) {
                if (order.uid.equals(uid) && order.paidAt > 0) {
                    content.add(payment(order.total.doubleValue(), order.paidAt, 1,
                            "中药 " + order.diagnosis.get("title").getAsString(), order.id));
                }
            }
            JsonObject reply = ok();
            reply.add("content", content);
            return reply;
        });
    }

    private static JsonObject payment(double num, long time, int type, String title, String id) {
        JsonObject payment = new JsonObject();
        payment.addProperty("num", num);
        payment.addProperty("time", time);
        payment.addProperty("type", type);
        payment.addProperty("title", title);
        payment.addProperty("id", id);
        return payment;
    }

    long now() {
        return System.currentTimeMillis() + clockShift;
    }

    /** The doctors of uid's consults. */
    List<String> doctorsOf(String uid) {
        return consults.doctorsOf(uid);
    }

    public static JsonObject ok() {
        JsonObject reply = new JsonObject();
        reply.addProperty("code", "ok");
        return reply;
    }

    /** Keeps an uploaded file and gives the URL it is served back under. */
    String store(byte[] data) {
        String name = UUID.randomUUID().toString().replace("-", "");
        try {
            Files.write(new File(fileDir, name).toPath(), data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return baseUrl() + "/files/" + name;
    }

    public void start(int port) throws IOException {
        mqttPort = freePort();
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(mqttPort));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "true");
        properties.setProperty("persistence_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(properties));

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/tcm/", this::dispatch);
        http.createContext("/tcm_sugg/", this::dispatch);
        http.createContext("/files/", exchange -> {
            File file = new File(fileDir, new File(exchange.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        http.createContext("/data/symptom.txt", exchange ->
                send(exchange, 200, seed.get("symptom").toString().getBytes(StandardCharsets.UTF_8)));
        http.createContext("/requests", exchange -> {
            String op = params(exchange.getRequestURI().getRawQuery()).get("op");
            JsonArray list = new JsonArray();
            synchronized (received) {
                for (JsonObject request : received) {
                    if (op == null || op.equals(request.get("op").getAsString())) {
                        list.add(request);
                    }
                }
            }
            send(exchange, 200, list.toString().getBytes(StandardCharsets.UTF_8));
        });
        change("/pay/notify", query -> {
            if (!consults.paid(query.get("order_no")) && !orders.paid(query.get("order_no"))) {
                throw new ApiError(BAD_PARAM);
            }
        });
        http.createContext("/sms", exchange -> {
            JsonObject reply = new JsonObject();
            synchronized (this) {
                reply.addProperty("code", accounts.lastCode(params(exchange.getRequestURI().getRawQuery()).get("phone")));
            }
            send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
        });
        change("/clock", query -> clockShift += Long.parseLong(query.get("advance")));
        // The doctor's side: ?id=d1&on=0|1 takes a doctor off or on line; ?topic_id=t1&need=1|0 is
        // the doctor asking (or not) for a follow-up of that session.
        change("/doctor/online", query -> catalog.doctor(query.getOrDefault("id", ""))
                .addProperty("consult_on", "1".equals(query.get("on")) ? "1" : "0"));
        change("/doctor/further", query -> consults.topic(query.getOrDefault("topic_id", ""))
                .needFurtherConsult = "1".equals(query.get("need")));
        http.start();
        log("HTTP on " + baseUrl() + ", MQTT on " + mqttUrl());
    }

    /**
     * An endpoint that changes state (the payment webhook, the clock, the doctor's side); unknown
     * ids (ApiError) are answered 404.
     */
    private interface Change {
        void apply(Map<String, String> query) throws ApiError;
    }

    private void change(String path, Change change) {
        http.createContext(path, exchange -> {
            int status = 200;
            synchronized (this) {
                try {
                    change.apply(params(exchange.getRequestURI().getRawQuery()));
                } catch (ApiError e) {
                    status = 404;
                }
            }
            send(exchange, status, ok().toString().getBytes(StandardCharsets.UTF_8));
        });
    }

    public void stop() {
        http.stop(0);
        broker.stopServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String mqttUrl() {
        return "tcp://127.0.0.1:" + mqttPort;
    }

    /** The Java system properties that point the app at this server. */
    public Map<String, String> appSettings() {
        Map<String, String> settings = new LinkedHashMap<>();
        settings.put("zhongyibang.HOST", baseUrl());
        settings.put("zhongyibang.SECUREHOST", baseUrl());
        settings.put("zhongyibang.MQTT_SERVER", mqttUrl());
        settings.put("zhongyibang.SYMPTOMDATAUPDATELINK", baseUrl() + "/data/symptom.txt");
        return settings;
    }

    /** Sends a message to the app's side over the broker. */
    public void publish(String topic, JsonObject message) {
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(message.toString().getBytes(StandardCharsets.UTF_8))).build(), "tcmserver");
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            params.putAll(params(new String(body, StandardCharsets.UTF_8)));
        }
        String op = params.containsKey("op") ? params.get("op") : params.getOrDefault("reqtype", "");
        JsonObject request = new JsonObject();
        for (Map.Entry<String, String> param : params.entrySet()) {
            request.addProperty(param.getKey(), param.getValue());
        }
        request.addProperty("op", op);
        request.addProperty("body_length", body.length);
        synchronized (received) {
            received.add(request);
        }
        JsonObject reply;
        synchronized (this) {
            try {
                Op handler = ops.get(op);
                if (handler == null) {
                    throw new ApiError(UNKNOWN_OP);
                }
                reply = handler.handle(new Call(params, body));
                if (!reply.has("code")) {
                    reply.addProperty("code", "ok");
                }
            } catch (ApiError e) {
                reply = new JsonObject();
                reply.addProperty("code", "error");
                reply.addProperty("errno", e.errno);
            }
        }
        log(op + " " + params.get("uid") + " -> " + reply.get("code").getAsString());
        send(exchange, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | IOException e) {
                params.put(key, value);
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void log(String line) {
        System.out.println("[tcmserver] " + line);
    }

    /** Starts the stand-in alone: java tcmserver.TcmServer [port] (0 = a free port). */
    public static void main(String[] args) throws Exception {
        TcmServer server = new TcmServer(new File("stubs/server/seed.json"));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        for (Map.Entry<String, String> setting : server.appSettings().entrySet()) {
            System.out.println("-D" + setting.getKey() + "=" + setting.getValue());
        }
        Thread.currentThread().join();
    }
}
