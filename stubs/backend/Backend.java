// Stand-in for the app's backend servers (signin-api, messages-api, service, backend, alerts and
// notices .example), which can't be had here: one small HTTPS server doing their work from what the
// app sends. Users, codes, sessions, devices and reports live in memory; messages, risk areas and
// the newest app version come from the data file it is given. Codes it "mails" go to its output and
// to a mailbox file. A stored report is pushed over MQTT to each device near it. See README.md.
//
// The JDK's HttpServer writes header names in its own case; the app reads LAST_MESSAGE_VERSION as
// written, so this answers over a plain TLS server socket, one request a connection.
//
// java -cp "target/backend-lib/*" stubs/backend/Backend.java DATA.xml KEYSTORE.p12 MAILBOX [PORT [MQTT_URL]]

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

public class Backend {
    static final int REPORT_RADIUS_M = 2000;
    static final int REPORT_VALID_S = 2 * 60 * 60;
    static final double NEAR_M = 50_000;
    static final char[] PASSWORD = "changeit".toCharArray();

    static class User {
        String phone, password, confirmationCode, resetCode;
        boolean confirmed;
    }

    static class Report {
        int id;
        double lat, lon;
        long from, to;
    }

    static class Device {
        double lat, lon;
        String hitAlerts = "[]";
    }

    record Message(int version, long unixtime, String lang, String text) {}

    final Map<String, User> users = new ConcurrentHashMap<>();
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    final List<Report> reports = new ArrayList<>();
    final Map<String, Device> devices = new ConcurrentHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<double[][]> riskAreas = new ArrayList<>();
    String androidVersion;
    int messageVersion;
    final Path mailbox;
    final String mqttUrl;
    final SecureRandom random = new SecureRandom();
    int nextReportId = 1000;

    Backend(Path data, Path mailbox, String mqttUrl) throws Exception {
        this.mailbox = mailbox;
        this.mqttUrl = mqttUrl;
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(data.toFile());
        androidVersion = doc.getElementsByTagName("android-version").item(0).getTextContent().trim();
        NodeList list = doc.getElementsByTagName("message");
        for (int i = 0; i < list.getLength(); i++) {
            Element m = (Element) list.item(i);
            Message message = new Message(Integer.parseInt(m.getAttribute("version")),
                    Long.parseLong(m.getAttribute("unixtime")), m.getAttribute("lang"), m.getTextContent().trim());
            messages.add(message);
            messageVersion = Math.max(messageVersion, message.version());
        }
        list = doc.getElementsByTagName("risk-area");
        for (int i = 0; i < list.getLength(); i++) {
            NodeList points = ((Element) list.item(i)).getElementsByTagName("point");
            double[][] polygon = new double[points.getLength()][];
            for (int p = 0; p < polygon.length; p++) {
                Element point = (Element) points.item(p);
                polygon[p] = new double[] {Double.parseDouble(point.getAttribute("lon")),
                        Double.parseDouble(point.getAttribute("lat"))};
            }
            riskAreas.add(polygon);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 3 ? Integer.parseInt(args[3]) : 443;
        String mqtt = args.length > 4 ? args[4] : "tcp://127.0.0.1:1883";
        Backend backend = new Backend(Path.of(args[0]), Path.of(args[2]), mqtt);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("backend listening on 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> backend.serve(socket)).start();
        }
    }

    // ---- HTTP plumbing

    record Answer(int code, String body, String cookie) {
        Answer(int code, String body) {
            this(code, body, null);
        }
    }

    static Answer error(int code, String reason) {
        return new Answer(code, "<errors><error>" + reason + "</error></errors>");
    }

    void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] requestLine = line(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            for (String header = line(in); !header.isEmpty(); header = line(in)) {
                int colon = header.indexOf(':');
                headers.merge(header.substring(0, colon).trim().toLowerCase(), header.substring(colon + 1).trim(),
                        (a, b) -> a + "; " + b);
            }
            int length = Integer.parseInt(headers.getOrDefault("content-length", "0"));
            String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
            String method = requestLine[0], target = requestLine[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Answer answer;
            try {
                synchronized (this) {
                    answer = route(method, path, query(q < 0 ? null : target.substring(q + 1)), body,
                            session(headers.get("cookie")));
                }
            } catch (Exception e) {
                answer = error(400, "Bad request: " + e);
            }
            System.out.println(method + " " + headers.get("host") + path + " -> " + answer.code());
            byte[] bytes = answer.body().getBytes(StandardCharsets.UTF_8);
            StringBuilder head = new StringBuilder("HTTP/1.1 " + answer.code() + " " + (answer.code() < 300 ? "OK" : "Error") + "\r\n")
                    .append("LAST_MESSAGE_VERSION: ").append(messageVersion).append("\r\n")
                    .append("Content-Type: ").append(answer.body().startsWith("<") ? "application/xml" : "application/json").append("\r\n")
                    .append("Content-Length: ").append(bytes.length).append("\r\n")
                    .append("Connection: close\r\n");
            if (answer.cookie() != null) {
                head.append("Set-Cookie: _session=").append(answer.cookie()).append("; Path=/\r\n");
            }
            OutputStream out = socket.getOutputStream();
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            out.flush();
        } catch (Exception e) {
            System.out.println("connection failed: " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    static String session(String cookies) {
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                cookie = cookie.trim();
                if (cookie.startsWith("_session=")) {
                    return cookie.substring("_session=".length());
                }
            }
        }
        return null;
    }

    Answer route(String method, String path, Map<String, String> query, String body, String session) throws Exception {
        switch (method + " " + path) {
            case "POST /users": return register(user(body));
            case "GET /users/confirmation": return confirm(query.get("email"), query.get("confirmation_token"));
            case "POST /users/confirmation": return newConfirmationCode(user(body));
            case "PUT /verify_registration": return verifyRegistration(user(body));
            case "POST /users/password": return resetCode(user(body));
            case "PUT /users/password": return resetPassword(user(body));
            case "PUT /users": return changePassword(user(body));
            case "POST /user_destroy": return destroy(user(body));
            case "POST /users/sign_in": return signIn(body);
            case "GET /users/sign_out": return signOut(session);
            case "POST /notices": return notices(body, session);
            case "POST /notifications_v2": return notifications(new JSONObject(body).getJSONObject("location"));
            case "POST /register": return registerDevice(xml(body));
            case "GET /get_last_messages": return lastMessages(query.get("lang"), Integer.parseInt(query.get("cnt")));
            case "POST /get_notifications_all": return allReports();
            default: return error(404, "Not found");
        }
    }

    // ---- accounts

    static JSONObject user(String body) {
        return new JSONObject(body).getJSONObject("user");
    }

    String code() {
        return String.format("%07d", random.nextInt(10_000_000));
    }

    void mail(String email, String what, String code) throws IOException {
        String line = "mail to " + email + ": " + what + " " + code + "\n";
        System.out.print(line);
        Files.writeString(mailbox, line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    Answer register(JSONObject u) throws IOException {
        String email = u.getString("email");
        if (users.containsKey(email)) {
            return error(422, "Email has already been taken");
        }
        if (!u.getString("password").equals(u.getString("password_confirmation"))) {
            return error(422, "Password confirmation doesn't match Password");
        }
        User user = new User();
        user.phone = u.getString("phone");
        user.password = u.getString("password");
        user.confirmationCode = code();
        users.put(email, user);
        mail(email, "confirmation code", user.confirmationCode);
        return new Answer(201, new JSONObject().put("email", email).toString());
    }

    Answer confirm(String email, String token) {
        User user = users.get(email);
        if (user == null) {
            return error(404, "Email not found");
        }
        if (user.confirmationCode == null || !user.confirmationCode.equals(token)) {
            return error(422, "Confirmation token is invalid");
        }
        user.confirmed = true;
        user.confirmationCode = null;
        return new Answer(200, new JSONObject().put("email", email).toString());
    }

    Answer newConfirmationCode(JSONObject u) throws IOException {
        String email = u.getString("email");
        User user = users.get(email);
        if (user == null) {
            return error(404, "Email not found");
        }
        if (user.confirmed) {
            return error(422, "Email was already confirmed");
        }
        user.confirmationCode = code();
        mail(email, "confirmation code", user.confirmationCode);
        return new Answer(201, "{}");
    }

    Answer verifyRegistration(JSONObject u) {
        User user = users.get(u.getString("email"));
        if (user == null || !user.phone.equals(u.optString("phone")) || !user.password.equals(u.optString("current_password"))) {
            return error(401, "Invalid email, phone or password");
        }
        return new Answer(200, new JSONObject().put("email", u.getString("email")).put("confirmed", user.confirmed).toString());
    }

    Answer resetCode(JSONObject u) throws IOException {
        String email = u.getString("email");
        User user = users.get(email);
        if (user == null) {
            return error(404, "Email not found");
        }
        user.resetCode = code();
        mail(email, "password reset code", user.resetCode);
        return new Answer(201, "{}");
    }

    Answer resetPassword(JSONObject u) {
        User user = users.get(u.getString("email"));
        if (user == null || user.resetCode == null || !user.resetCode.equals(u.getString("reset_password_token"))) {
            return error(422, "Reset password token is invalid");
        }
        if (!u.getString("password").equals(u.getString("password_confirmation"))) {
            return error(422, "Password confirmation doesn't match Password");
        }
        user.password = u.getString("password");
        user.resetCode = null;
        return new Answer(200, "{}");
    }

    Answer changePassword(JSONObject u) {
        User user = users.get(u.getString("email"));
        if (user == null || !user.password.equals(u.getString("current_password"))) {
            return error(401, "Invalid email or password");
        }
        if (!u.getString("password").equals(u.getString("password_confirmation"))) {
            return error(422, "Password confirmation doesn't match Password");
        }
        user.password = u.getString("password");
        return new Answer(200, "{}");
    }

    Answer destroy(JSONObject u) {
        String email = u.getString("email");
        User user = users.get(email);
        if (user == null || !user.password.equals(u.getString("password"))) {
            return error(401, "Invalid email or password");
        }
        users.remove(email);
        sessions.values().removeIf(email::equals);
        return new Answer(200, "{}");
    }

    Answer signIn(String body) throws Exception {
        boolean isXml = body.trim().startsWith("<");
        String email, password;
        if (isXml) {
            Element root = xml(body);
            email = text(root, "email");
            password = text(root, "password");
        } else {
            JSONObject u = user(body);
            email = u.getString("email");
            password = u.getString("password");
        }
        User user = users.get(email);
        if (user == null || !user.confirmed || !user.password.equals(password)) {
            return error(401, "Invalid email or password");
        }
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(token, email);
        String answer = isXml ? "<user><email>" + email + "</email><user-group>1</user-group></user>"
                : new JSONObject().put("email", email).toString();
        return new Answer(201, answer, token);
    }

    Answer signOut(String session) {
        if (session != null) {
            sessions.remove(session);
        }
        return new Answer(200, "{}");
    }

    // ---- reports and devices

    Answer notices(String body, String session) throws Exception {
        if (session == null || !sessions.containsKey(session)) {
            return error(401, "You need to sign in before continuing");
        }
        NodeList list = xml(body).getElementsByTagName("notice");
        StringBuilder answer = new StringBuilder("<notices>");
        for (int i = 0; i < list.getLength(); i++) {
            Element notice = (Element) list.item(i);
            Element location = (Element) notice.getElementsByTagName("location").item(0);
            Report report = new Report();
            report.id = nextReportId++;
            report.lat = Double.parseDouble(location.getAttribute("lat"));
            report.lon = Double.parseDouble(location.getAttribute("lon"));
            report.from = Long.parseLong(text(notice, "unix_time"));
            report.to = report.from + REPORT_VALID_S;
            reports.add(report);
            answer.append("<notice><id>").append(report.id).append("</id></notice>");
            System.out.println("stored report " + report.id + " at " + report.lat + "," + report.lon);
            push(report);
        }
        return new Answer(201, answer.append("</notices>").toString());
    }

    List<Report> validReports() {
        long now = System.currentTimeMillis() / 1000;
        List<Report> valid = new ArrayList<>();
        for (Report report : reports) {
            if (report.to > now) {
                valid.add(report);
            }
        }
        return valid;
    }

    Answer notifications(JSONObject location) {
        Device device = devices.computeIfAbsent(location.getString("registration_id"), id -> new Device());
        device.lat = Double.parseDouble(location.getString("lat"));
        device.lon = Double.parseDouble(location.getString("lon"));
        device.hitAlerts = location.optString("hit_alerts", "[]");
        System.out.println("device " + location.getString("registration_id") + " at " + device.lat + "," + device.lon
                + " hit " + device.hitAlerts);
        JSONArray list = new JSONArray();
        for (Report report : validReports()) {
            if (distance(device.lat, device.lon, report.lat, report.lon) <= NEAR_M) {
                list.put(new JSONObject().put("notification", new JSONObject()
                        .put("type", 1).put("animal_type", 1).put("area_type", 0)
                        .put("content", new JSONObject().put("id", report.id))
                        .put("valid", new JSONObject().put("from", report.from).put("to", report.to))
                        .put("area", new JSONObject().put("circle", new JSONObject()
                                .put("lat", report.lat).put("lon", report.lon).put("radius", REPORT_RADIUS_M)))));
            }
        }
        long now = System.currentTimeMillis() / 1000;
        for (int i = 0; i < riskAreas.size(); i++) {
            list.put(new JSONObject().put("notification", new JSONObject()
                    .put("type", 2).put("animal_type", 1).put("area_type", 2)
                    .put("content", new JSONObject().put("id", i + 1))
                    .put("valid", new JSONObject().put("from", now).put("to", now + REPORT_VALID_S))
                    .put("area", new JSONObject().put("polyshape", Base64.getEncoder().encodeToString(shapefile(riskAreas.get(i)))))));
        }
        return new Answer(200, new JSONObject().put("notifications", list).toString());
    }

    Answer registerDevice(Element registration) {
        devices.computeIfAbsent(text(registration, "registration_id"), id -> new Device());
        return new Answer(201, "<setting><android-version>" + androidVersion + "</android-version><message-version>"
                + messageVersion + "</message-version></setting>");
    }

    Answer lastMessages(String lang, int count) {
        List<Message> chosen = new ArrayList<>();
        for (Message message : messages) {
            if (message.lang().equals(lang)) {
                chosen.add(message);
            }
        }
        chosen.sort((a, b) -> Integer.compare(b.version(), a.version()));
        JSONArray list = new JSONArray();
        for (Message message : chosen.subList(0, Math.min(count, chosen.size()))) {
            list.put(new JSONObject().put("version", message.version()).put("unixtime", message.unixtime())
                    .put("message", message.text()));
        }
        return new Answer(200, list.toString());
    }

    Answer allReports() {
        JSONArray list = new JSONArray();
        for (Report report : validReports()) {
            list.put(new JSONObject().put("lat", report.lat).put("lon", report.lon));
        }
        return new Answer(200, list.toString());
    }

    /** Publishes the epoch seconds on the topic of each device whose last location is near. */
    void push(Report report) {
        for (Map.Entry<String, Device> entry : devices.entrySet()) {
            Device device = entry.getValue();
            if (distance(device.lat, device.lon, report.lat, report.lon) > NEAR_M) {
                continue;
            }
            try {
                MqttClient client = new MqttClient(mqttUrl, "backend" + random.nextInt(1_000_000), new MemoryPersistence());
                client.connect();
                byte[] payload = Long.toString(System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8);
                client.publish("loc/kl6201NaTx" + entry.getKey(), new MqttMessage(payload));
                client.disconnect();
                client.close();
                System.out.println("pushed report " + report.id + " to " + entry.getKey());
            } catch (Exception e) {
                System.out.println("push failed: " + e);
            }
        }
    }

    // ---- helpers

    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static Element xml(String body) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }

    /** A one-polygon ESRI shapefile (.shp) of the given lon/lat ring. */
    static byte[] shapefile(double[][] ring) {
        double xmin = 180, ymin = 90, xmax = -180, ymax = -90;
        for (double[] p : ring) {
            xmin = Math.min(xmin, p[0]); xmax = Math.max(xmax, p[0]);
            ymin = Math.min(ymin, p[1]); ymax = Math.max(ymax, p[1]);
        }
        int content = 4 + 32 + 4 + 4 + 4 + 16 * ring.length;
        ByteBuffer buffer = ByteBuffer.allocate(100 + 8 + content);
        buffer.order(ByteOrder.BIG_ENDIAN).putInt(9994).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0)
                .putInt(buffer.capacity() / 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(5)
                .putDouble(xmin).putDouble(ymin).putDouble(xmax).putDouble(ymax)
                .putDouble(0).putDouble(0).putDouble(0).putDouble(0);
        buffer.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(content / 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(5)
                .putDouble(xmin).putDouble(ymin).putDouble(xmax).putDouble(ymax)
                .putInt(1).putInt(ring.length).putInt(0);
        for (double[] p : ring) {
            buffer.putDouble(p[0]).putDouble(p[1]);
        }
        return buffer.array();
    }
}
