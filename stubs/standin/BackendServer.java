/*
 * Stand-in for the app's backend, which can't be had here: the stored-procedure endpoint that
 * G.REST_API names (form posts of "storeprocedure" and param1..paramN, answered with a JSON list
 * of rows), the upload URL, the files that its pages name, and the TCP receiver of the HRV
 * protocol messages that BioFeedbackActivity sends. Plain Java on the JDK, on free local ports;
 * it keeps what it is sent in memory and answers from that and from backend.properties beside it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zalsanor.levrosh.model.MessageType;
import com.zalsanor.levrosh.model.SessionEventType;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final String API_PATH = "/TrainingMonitor/Data/DBInterface.ashx";
    private static final String UPLOAD_PATH = "/upload";
    private static final String FILES_PATH = "/files/";
    private static final int MESSAGE_HEADER_LENGTH = 20;
    private static final int TIMESTAMP_LENGTH = 8;

    public final Properties settings = new Properties();
    /** mobile_request_service calls, each the form that was posted */
    public final List<Map<String, String>> phoneReports = new CopyOnWriteArrayList<>();
    /** email, password, first_name and family_name of each user; the user number is the index + 1 */
    public final List<Map<String, String>> users = new CopyOnWriteArrayList<>();
    /** insert_user_data rows */
    public final List<Map<String, String>> userData = new CopyOnWriteArrayList<>();
    /** Insert_User_Device batches */
    public final List<Map<String, String>> deviceData = new CopyOnWriteArrayList<>();
    /** forms posted to the upload URL */
    public final List<Map<String, String>> uploadForms = new CopyOnWriteArrayList<>();
    /** files posted to the upload URL, by name */
    public final Map<String, byte[]> uploadFiles = new ConcurrentHashMap<>();
    /** the TCP messages, decoded, in the order they arrived */
    public final List<Map<String, Object>> messages = new CopyOnWriteArrayList<>();

    private final HttpServer http;
    private final ServerSocket tcp;
    private int lastSessionNumber = 0;

    private BackendServer() throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("backend.properties")) {
            settings.load(in);
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext(API_PATH, this::handleProcedure);
        http.createContext(UPLOAD_PATH, this::handleUpload);
        http.createContext(FILES_PATH, this::handleFile);
        tcp = new ServerSocket(Integer.parseInt(settings.getProperty("tcp_port")), 50, loopback);
    }

    public static BackendServer start() throws IOException {
        BackendServer server = new BackendServer();
        server.http.start();
        Thread acceptor = new Thread(server::acceptMessages, "BackendServer-tcp");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    public void stop() throws IOException {
        http.stop(0);
        tcp.close();
    }

    public String baseUrl() {
        return "http://" + http.getAddress().getAddress().getHostAddress() + ":" + http.getAddress().getPort();
    }

    public String apiUrl() {
        return baseUrl() + API_PATH;
    }

    public int tcpPort() {
        return tcp.getLocalPort();
    }

    /** Adds a user and answers its number, or 0 when the email is already registered. */
    public synchronized int addUser(String email, String password, String firstName, String familyName) {
        for (Map<String, String> user : users) {
            if (user.get("email").equals(email)) {
                return 0;
            }
        }
        Map<String, String> user = new LinkedHashMap<>();
        user.put("email", email);
        user.put("password", password);
        user.put("first_name", firstName);
        user.put("family_name", familyName);
        users.add(user);
        return users.size();
    }

    /** The rows that a stored procedure answers, or null for one it doesn't know. */
    private synchronized List<Map<String, Object>> call(Map<String, String> p) {
        Map<String, Object> row = new LinkedHashMap<>();
        String procedure = String.valueOf(p.get("storeprocedure"));
        switch (procedure) {
            case "mobile_request_service":
                phoneReports.add(p);
                row.put("service_allow", settings.getProperty("service_allow"));
                row.put("last_software_version", settings.getProperty("last_software_version"));
                row.put("regional_database_url", apiUrl());
                row.put("regional_upload_url", baseUrl() + UPLOAD_PATH);
                break;
            case "register_user_android":
                row.put("user_number", addUser(p.get("param1"), p.get("param2"), p.get("param3"), p.get("param4")));
                break;
            case "login_user_android": {
                int userNumber = 0;
                for (int i = 0; i < users.size(); i++) {
                    if (users.get(i).get("email").equals(p.get("param1")) && users.get(i).get("password").equals(p.get("param2"))) {
                        userNumber = i + 1;
                    }
                }
                row.put("user_number", userNumber);
                break;
            }
            case "get_user_parameters": {
                int userNumber = Integer.parseInt(p.get("param1"));
                if (userNumber < 1 || userNumber > users.size()) {
                    return Collections.emptyList();
                }
                row.put("session_number", ++lastSessionNumber);
                row.put("first_name", users.get(userNumber - 1).get("first_name"));
                row.put("family_name", users.get(userNumber - 1).get("family_name"));
                row.put("max_session_length", Integer.parseInt(settings.getProperty("max_session_length")));
                row.put("communication_ip", tcp.getInetAddress().getHostAddress());
                row.put("communication_port", String.valueOf(tcpPort()));
                break;
            }
            case "get_session_parameters":
                row.put("session_number", ++lastSessionNumber);
                for (String key : settings.stringPropertyNames()) {
                    if (key.startsWith("session.")) {
                        row.put(key.substring("session.".length()), setting(key));
                    }
                }
                break;
            case "insert_user_data":
                userData.add(p);
                return Collections.emptyList();
            case "get_last_page": {
                // the question and how many seconds of each step arrived for that session
                String question = "";
                int[] seconds = new int[3];
                for (Map<String, String> data : userData) {
                    if (data.get("param1").equals(p.get("param1")) && data.get("param2").equals(p.get("param2"))) {
                        question = data.get("param6");
                        seconds[Integer.parseInt(data.get("param3"))]++;
                    }
                }
                row.put("backgound_picture", setting("result_picture"));
                row.put("page_header", String.format("%s (%d s, %d s)", question, seconds[1], seconds[2]));
                row.put("play_audio", setting("result_audio"));
                break;
            }
            case "Insert_User_Device":
                deviceData.add(p);
                return Collections.emptyList();
            default:
                return null;
        }
        return Collections.singletonList(row);
    }

    private Object setting(String key) {
        String value = settings.getProperty(key);
        if (value.startsWith("/")) {
            return baseUrl() + value;
        }
        return value.matches("-?\\d+") ? (Object) Integer.valueOf(value) : value;
    }

    private void handleProcedure(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> rows = call(parseForm(exchange.getRequestBody().readAllBytes()));
        if (rows == null) {
            respond(exchange, 400, new byte[0]);
        } else {
            respond(exchange, 200, toJson(rows).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void handleUpload(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (contentType.startsWith("application/x-www-form-urlencoded")) {
            uploadForms.add(parseForm(body));
        } else {
            Matcher name = Pattern.compile("filename=\"([^\"]+)\"")
                    .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Disposition")));
            if (!name.find()) {
                respond(exchange, 400, new byte[0]);
                return;
            }
            uploadFiles.put(name.group(1), body);
        }
        respond(exchange, 200, "[]".getBytes(StandardCharsets.UTF_8));
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
        try (InputStream in = name.contains("/") ? null : BackendServer.class.getResourceAsStream(name)) {
            if (in == null) {
                respond(exchange, 404, new byte[0]);
            } else {
                respond(exchange, 200, in.readAllBytes());
            }
        }
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(byte[] body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static String toJson(List<Map<String, Object>> rows) {
        StringBuilder json = new StringBuilder("[");
        for (Map<String, Object> row : rows) {
            json.append(json.length() > 1 ? ",{" : "{");
            String separator = "";
            for (Map.Entry<String, Object> field : row.entrySet()) {
                json.append(separator).append(quote(field.getKey())).append(':');
                json.append(field.getValue() instanceof Number ? field.getValue().toString() : quote(String.valueOf(field.getValue())));
                separator = ",";
            }
            json.append('}');
        }
        return json.append(']').toString();
    }

    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private void acceptMessages() {
        while (!tcp.isClosed()) {
            try {
                final Socket socket = tcp.accept();
                Thread receiver = new Thread(() -> receiveMessages(socket), "BackendServer-receiver");
                receiver.setDaemon(true);
                receiver.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    /**
     * Each message: "HRV", the type byte, then little-endian length (of the whole message),
     * sequence, user and session numbers, and the payload by type.
     */
    private void receiveMessages(Socket socket) {
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] header = new byte[MESSAGE_HEADER_LENGTH];
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                if (!new String(header, 0, 3, StandardCharsets.US_ASCII).equals("HRV")) {
                    throw new IOException("No HRV header");
                }
                Map<String, Object> message = new LinkedHashMap<>();
                MessageType type = MessageType.getByValue(h.get(3) & 0xFF);
                message.put("type", type);
                int length = h.getInt(4);
                message.put("sequence", h.getInt(8));
                message.put("user", h.getInt(12));
                message.put("session", h.getInt(16));
                byte[] payload = new byte[length - MESSAGE_HEADER_LENGTH];
                in.readFully(payload);
                decodePayload(type, ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN), message);
                messages.add(message);
            }
        } catch (EOFException end) {
            // the sender closed the connection
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    private static void decodePayload(MessageType type, ByteBuffer p, Map<String, Object> message) {
        int samplesLength = p.remaining() - TIMESTAMP_LENGTH;
        switch (type) {
            case SESSION_EVENT:
                message.put("event", SessionEventType.getByValue(p.getInt()));
                message.put("timestamp", p.getLong());
                message.put("fake", p.getInt());
                byte[] comment = new byte[p.getInt()];
                p.get(comment);
                message.put("comment", new String(comment, StandardCharsets.UTF_8));
                return;
            case BVP: // raw samples of two bytes, then the processed ones of one byte each
                message.put("values", shorts(p, samplesLength / 3));
                List<Integer> processed = new ArrayList<>();
                for (int i = 0; i < samplesLength / 3; i++) {
                    processed.add((int) p.get());
                }
                message.put("processed", processed);
                break;
            case TTEMP:
                List<Double> doubles = new ArrayList<>();
                for (int i = 0; i < samplesLength / 8; i++) {
                    doubles.add(p.getDouble());
                }
                message.put("values", doubles);
                break;
            case TRESP:
                message.put("values", shorts(p, samplesLength / 4));
                message.put("values2", shorts(p, samplesLength / 4));
                break;
            default:
                message.put("values", shorts(p, samplesLength / 2));
        }
        message.put("timestamp", p.getLong());
    }

    private static List<Integer> shorts(ByteBuffer p, int count) {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            values.add((int) p.getShort());
        }
        return values;
    }
}
