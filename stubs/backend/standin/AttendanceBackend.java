/*
 * Stand-in for the company's attendance server, which can't be had here. It is not part of the
 * app: the tests and the README's start example run it. It listens on this machine's loopback
 * address at the port that the app's R.string.host names, serves every path that ApiService calls
 * with the parameters and answer shapes ApiService uses, and does the work on data it holds: the
 * company, its job locations, employees and about text from stubs/backend/data.json, and the
 * devices, clock states, uploads, enrollments and every call's parameters it is sent.
 *
 * Approving a device is the real server's administrator's act: approveDevice() does it here.
 * Face identification is not rebuilt: the automatic clock-in and clock-out answer as a server with
 * face recognition switched off does, so the app asks for the staff code.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class AttendanceBackend {

    public static final int PORT = 18089;
    private static final String API = "/api/";
    private static final Gson GSON = new Gson();

    private final Path dataFile;
    private HttpServer server;

    private JsonObject company;
    private String about;
    private JsonArray locations;
    private final Map<String, JsonObject> employees = new LinkedHashMap<>();
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Set<String> clockedIn = new HashSet<>();
    private final Map<String, String> enrollments = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final List<Map<String, String>> records = new ArrayList<>();

    public AttendanceBackend() {
        this(Paths.get("stubs/backend/data.json"));
    }

    public AttendanceBackend(Path dataFile) {
        this.dataFile = dataFile;
        reset();
    }

    /** Back to the data file alone: no devices, clock states, uploads or records. */
    public synchronized void reset() {
        JsonObject data;
        try {
            data = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + dataFile, e);
        }
        company = data.getAsJsonObject("company");
        about = data.get("about").getAsString();
        locations = data.getAsJsonArray("locations");
        employees.clear();
        for (var element : data.getAsJsonArray("employees")) {
            JsonObject employee = element.getAsJsonObject();
            employee.getAsJsonObject("todaySchedule").addProperty("date", LocalDate.now().toString());
            employees.put(employee.get("staffCode").getAsString(), employee);
        }
        devices.clear();
        clockedIn.clear();
        enrollments.clear();
        uploads.clear();
        records.clear();
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The administrator approves a registered device. */
    public synchronized void approveDevice(String deviceId) {
        devices.get(deviceId).addProperty("status", "approved");
    }

    public synchronized String deviceStatus(String deviceId) {
        JsonObject device = devices.get(deviceId);
        return device == null ? null : device.get("status").getAsString();
    }

    /** The parameters each call to this path was sent, oldest first. */
    public synchronized List<Map<String, String>> records(String path) {
        return records.stream().filter(r -> path.equals(r.get("path"))).collect(Collectors.toList());
    }

    public synchronized boolean isClockedIn(String staffCode) {
        return clockedIn.contains(staffCode);
    }

    public synchronized String enrollmentImage(String staffCode) {
        return enrollments.get(staffCode);
    }

    public synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            String path = exchange.getRequestURI().getPath().substring(API.length());
            byte[] body = exchange.getRequestBody().readAllBytes();
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parse(new String(body, StandardCharsets.UTF_8)));
            }
            synchronized (this) {
                if (exchange.getRequestMethod().equals("POST")) {
                    Map<String, String> record = new LinkedHashMap<>(params);
                    record.put("path", path);
                    record.put("receivedAt", LocalDateTime.now().toString());
                    records.add(record);
                }
                answer = route(path, params, contentType, body, exchange.getRequestHeaders().getFirst("Host"));
            }
        } catch (RuntimeException e) {
            answer = json(500, message(false, "Server error: " + e));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer route(String path, Map<String, String> p, String contentType, byte[] body, String host) {
        if (path.startsWith("uploads/")) {
            byte[] image = uploads.get(path.substring("uploads/".length()));
            return image == null ? json(404, message(false, "No such image"))
                    : new Answer(200, URLConnection.guessContentTypeFromName(path), image);
        }
        switch (path) {
            case "locations":
                return json(200, object("data", locations));
            case "about":
                return new Answer(200, "text/plain; charset=utf-8", about.getBytes(StandardCharsets.UTF_8));
            case "upload":
                return upload(contentType, body, host);
            case "device/login":
                return login(p);
            case "device/verify":
                return verify(p);
            case "device/register":
                return register(p);
            case "employee/clockin":
            case "offline/clockin":
                return clock(p, true, p.getOrDefault("actualTimeIn", now()));
            case "employee/clockout":
                return clock(p, false, now());
            case "employee/enroll":
                return enroll(p);
            case "employee/clockin/automatic":
            case "employee/clockout/automatic":
                return json(200, message(false, "Face recognition disabled, enter your staff code to continue"));
            case "clockin":
                return statusOnly(p, true, 202, object("accountPreference", company.get("accountPreference")));
            case "clockout":
            case "offline/clockout":
                return statusOnly(p, false, 202, message(true, "Clocked out"));
            case "verify_clock":
                return verifyClock(p);
            case "azure/person_id":
                return updateEmployee(p, "token", p.get("personId"));
            case "image/update":
                return updateEmployee(p, "imageUrl", p.get("imageUrl"));
            default:
                return path.startsWith("employee/") && path.split("/").length == 2
                        ? employee(path.substring("employee/".length()), p)
                        : json(404, message(false, "No such path: " + path));
        }
    }

    private Answer employee(String staffCode, Map<String, String> p) {
        if (!accessCodeMatches(p)) {
            return json(401, object("status", false, "message", "Invalid company access code"));
        }
        JsonObject employee = employees.get(staffCode);
        if (employee == null) {
            return json(404, object("status", false, "message", "Employee not found"));
        }
        return json(200, object("status", true, "message", "Employee found", "data", employee));
    }

    private Answer login(Map<String, String> p) {
        if (!company.get("accessCode").getAsString().equals(p.get("companyAccessCode"))) {
            return json(401, message(false, "Invalid access code"));
        }
        if (p.getOrDefault("deviceId", "").isBlank()) {
            return json(400, message(false, "No device id"));
        }
        JsonObject device = devices.computeIfAbsent(p.get("deviceId"), id -> newDevice(id, p.get("username")));
        device.addProperty("userName", p.get("username"));
        device.addProperty("jobLocation", p.get("jobLocation"));
        device.addProperty("locationAddress", p.get("locationAddress"));
        JsonObject answer = message(true, "Device " + device.get("status").getAsString());
        answer.add("device", device);
        return json(200, answer);
    }

    /** Answers in both shapes the app reads: LoginResponse (device) and DeviceVerificationResponse (data). */
    private Answer verify(Map<String, String> p) {
        JsonObject device = devices.get(p.get("deviceId"));
        if (device == null) {
            return json(404, message(false, "Device not registered"));
        }
        if (!accessCodeMatches(p)) {
            return json(401, message(false, "Invalid access code"));
        }
        JsonObject answer = message(true, "Device " + device.get("status").getAsString());
        answer.add("device", device);
        answer.add("data", device);
        return json(200, answer);
    }

    private Answer register(Map<String, String> p) {
        if (p.getOrDefault("deviceId", "").isBlank()) {
            return json(400, message(false, "No device id"));
        }
        boolean known = devices.containsKey(p.get("deviceId"));
        JsonObject device = devices.computeIfAbsent(p.get("deviceId"), id -> newDevice(id, p.get("deviceName")));
        device.addProperty("jobLocation", p.get("jobLocation"));
        device.addProperty("locationAddress", p.get("locationAddress"));
        return json(known ? 200 : 201, object("success", true, "message", "Device registered", "data", device));
    }

    private JsonObject newDevice(String deviceId, String userName) {
        return object("companyAccessCode", company.get("accessCode").getAsString(), "userName", userName,
                "deviceId", deviceId, "status", "pending");
    }

    private Answer upload(String contentType, byte[] body, String host) {
        String marker = "boundary=";
        if (!contentType.startsWith("multipart/form-data") || !contentType.contains(marker)) {
            return json(400, message(false, "Expected a multipart image"));
        }
        String boundary = "--" + contentType.substring(contentType.indexOf(marker) + marker.length());
        String raw = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : raw.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0 || !part.substring(0, split).contains("name=\"image\"")) continue;
            String headers = part.substring(0, split);
            String fileName = headers.replaceAll("(?s).*filename=\"([^\"]*)\".*", "$1");
            String name = (uploads.size() + 1) + "-" + (fileName.equals(headers) ? "image" : fileName);
            uploads.put(name, part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            return json(200, object("imageUrl", "http://" + host + API + "uploads/" + name,
                    "accountPreference", company.get("accountPreference")));
        }
        return json(400, message(false, "No image"));
    }

    /** A clock-in or clock-out by staff code, answered with a success flag and a message. */
    private Answer clock(Map<String, String> p, boolean in, String time) {
        String refusal = refusal(p, in);
        if (refusal != null) {
            return json(200, message(false, refusal));
        }
        changeClock(p.get("staffCode"), in);
        return json(200, message(true, name(p) + (in ? " clocked in at " : " clocked out at ") + time));
    }

    /** Whether the employee is clocked in now: 202 yes, 200 no. */
    private Answer verifyClock(Map<String, String> p) {
        Answer unknown = unknown(p);
        if (unknown != null) {
            return unknown;
        }
        boolean in = clockedIn.contains(p.get("staffCode"));
        return json(in ? 202 : 200, message(true, in ? "Clocked in" : "Not clocked in"));
    }

    /** The calls whose answer the app reads by its status alone. */
    private Answer statusOnly(Map<String, String> p, boolean in, int status, JsonObject success) {
        Answer unknown = unknown(p);
        if (unknown != null) {
            return unknown;
        }
        String refusal = refusal(p, in);
        if (refusal != null) {
            return json(409, message(false, refusal));
        }
        changeClock(p.get("staffCode"), in);
        return json(status, success);
    }

    private Answer enroll(Map<String, String> p) {
        String refusal = !employees.containsKey(p.get("staffCode")) ? "No employee has the staff code " + p.get("staffCode")
                : !accessCodeMatches(p) ? "Invalid company access code"
                : p.getOrDefault("imageUrl", "").isBlank() ? "No image to enroll" : null;
        if (refusal != null) {
            return json(200, message(false, refusal));
        }
        enrollments.put(p.get("staffCode"), p.get("imageUrl"));
        return json(200, message(true, name(p) + " is enrolled"));
    }

    private Answer updateEmployee(Map<String, String> p, String field, String value) {
        Answer unknown = unknown(p);
        if (unknown != null) {
            return unknown;
        }
        employees.get(p.get("staffCode")).addProperty(field, value);
        return json(202, message(true, "Updated"));
    }

    /** The server's rules for clocking in or out; null when it is allowed. */
    private String refusal(Map<String, String> p, boolean in) {
        if (!employees.containsKey(p.get("staffCode"))) return "No employee has the staff code " + p.get("staffCode");
        if (!accessCodeMatches(p)) return "Invalid company access code";
        boolean clocked = clockedIn.contains(p.get("staffCode"));
        if (in && clocked) return name(p) + " is already clocked in";
        if (!in && !clocked) return name(p) + " is not clocked in";
        return null;
    }

    private void changeClock(String staffCode, boolean in) {
        if (in) clockedIn.add(staffCode);
        else clockedIn.remove(staffCode);
    }

    private Answer unknown(Map<String, String> p) {
        return employees.containsKey(p.get("staffCode")) ? null
                : json(404, message(false, "No employee has the staff code " + p.get("staffCode")));
    }

    /** A call that sends no access code is not checked. */
    private boolean accessCodeMatches(Map<String, String> p) {
        return !p.containsKey("companyAccessCode")
                || company.get("accessCode").getAsString().equals(p.get("companyAccessCode"));
    }

    private String name(Map<String, String> p) {
        return employees.get(p.get("staffCode")).get("fullName").getAsString();
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> params = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static JsonObject message(boolean success, String message) {
        return object("success", success, "message", message);
    }

    private static JsonObject object(Object... keysAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            object.add((String) keysAndValues[i], GSON.toJsonTree(keysAndValues[i + 1]));
        }
        return object;
    }

    private static Answer json(int status, JsonObject body) {
        return new Answer(status, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
    }
}
