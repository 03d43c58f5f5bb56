// Stand-in for the vendor's HTTP server: one loopback port serving every path the app calls,
// answering from the data files under stubs/server/data, what it has stored and the request.
package com.nordavex.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VendorServer {
    private static final String API = "/API3.0/";
    private final File root;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final List<Map<String, String>> records = new ArrayList<>();
    private final List<Map<String, String>> pushes = new ArrayList<>();
    private HttpServer server;

    public VendorServer() {
        this(new File("stubs/server/data"));
    }

    public VendorServer(File root) {
        this.root = root;
    }

    public VendorServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The save_data.php uploads, in the order they came, each with the id and date it was given. */
    public synchronized List<Map<String, String>> records() {
        return new ArrayList<>(records);
    }

    /** The send_push.php calls (version_number, token, device). */
    public synchronized List<Map<String, String>> pushes() {
        return new ArrayList<>(pushes);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith(API)) {
                sendFile(ex, path);
                return;
            }
            Object answer;
            switch (path.substring(API.length())) {
                case "cms_page_list.php":
                    answer = success("CMS pages", linked(readJson("cms_pages.json")));
                    break;
                case "get_cms.php":
                    answer = cmsPage(q.getOrDefault("cms_page", ""));
                    break;
                case "pad_placement_list.php":
                    answer = success("Pad placements", linked(readJson("pad_placement.json")));
                    break;
                case "get_youtube_video_list.php":
                    answer = success("Videos", readJson("videos.json"));
                    break;
                case "save_data.php":
                    answer = save(q);
                    break;
                case "data_list.php":
                    answer = dataList(q);
                    break;
                case "check_verison.php":
                    answer = firmware(q.getOrDefault("version_number", ""));
                    break;
                case "send_push.php":
                    synchronized (this) {
                        pushes.add(q);
                    }
                    answer = success("Notification registered", null);
                    break;
                default:
                    send(ex, 404, "application/json", failure("Unknown request"));
                    return;
            }
            send(ex, 200, "application/json", answer);
        } catch (RuntimeException e) {
            send(ex, 500, "application/json", failure(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    /** get_cms.php: the images of data/cms/PAGE/, by name. */
    private Object cmsPage(String page) {
        String[] names = new File(root, "cms/" + page).list();
        if (page.isEmpty() || names == null || names.length == 0) {
            return failure("No content for page " + page);
        }
        Arrays.sort(names);
        List<String> images = new ArrayList<>();
        for (String name : names) {
            images.add(baseUrl() + "/cms/" + page + "/" + name);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("cms_page", page);
        data.put("images", images);
        return success("CMS page", data);
    }

    private synchronized Object save(Map<String, String> q) {
        Map<String, String> record = new LinkedHashMap<>(q);
        record.put("id", String.valueOf(records.size() + 1));
        record.put("date_added", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).format(new Date()));
        records.add(record);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("db_id", q.get("db_id"));
        return success("Data saved", data);
    }

    /**
     * data_list.php: the last last_record records of user_id (all when empty), of body_part_name
     * when one is given, and their average maximum.
     */
    private synchronized Object dataList(Map<String, String> q) {
        List<Map<String, String>> mine = new ArrayList<>();
        String part = q.getOrDefault("body_part_name", "");
        for (Map<String, String> r : records) {
            if (r.getOrDefault("user_id", "").equals(q.getOrDefault("user_id", ""))
                    && (part.isEmpty() || part.equals(r.get("body_part_name")))) {
                mine.add(r);
            }
        }
        String last = q.getOrDefault("last_record", "");
        if (!last.isEmpty()) {
            mine = mine.subList(Math.max(0, mine.size() - Integer.parseInt(last)), mine.size());
        }
        if (mine.isEmpty()) {
            return failure("No records found");
        }
        List<Map<String, String>> rows = new ArrayList<>();
        double sum = 0;
        for (Map<String, String> r : mine) {
            Map<String, String> row = new LinkedHashMap<>();
            for (String key : new String[]{"id", "user_device_id=serialnumber", "body_type", "body_part_name", "duration",
                    "meanintensity", "maxintensity", "meanimpedance", "total_time_used_in_app", "date_added",
                    "session_id", "app_timestamp=timestamp"}) {
                String[] k = key.split("=");
                row.put(k[0], r.getOrDefault(k[k.length - 1], ""));
            }
            rows.add(row);
            sum += Double.parseDouble(r.getOrDefault("maxintensity", "0"));
        }
        Map<String, Object> answer = success("Records", rows);
        answer.put("ave", Map.of("max_intensity_ave", String.format(Locale.ROOT, "%.2f", sum / rows.size())));
        return answer;
    }

    /**
     * check_verison.php: the newest release folder under data/firmware/ newer than the version
     * sent; its file starting "stack" is the stack image, the one starting "app" the application.
     */
    private Object firmware(String current) {
        File newest = null;
        File[] dirs = new File(root, "firmware").listFiles(File::isDirectory);
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (compare(dir.getName(), current) > 0 && (newest == null || compare(dir.getName(), newest.getName()) > 0)
                    && (image(dir, "stack") != null || image(dir, "app") != null)) {
                newest = dir;
            }
        }
        if (newest == null) {
            return failure("Your firmware is up to date");
        }
        String stack = image(newest, "stack"), app = image(newest, "app");
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("file_type", stack != null && app != null ? "B" : stack != null ? "S" : "A");
        data.put("version_name", newest.getName());
        for (String[] f : new String[][]{{"app", app}, {"stack", stack}}) {
            if (f[1] != null) {
                data.put(f[0] + "_file_name", f[1]);
                data.put(f[0] + "_file_path", baseUrl() + "/firmware/" + newest.getName() + "/" + f[1]);
            }
        }
        return success("A new firmware version is available", data);
    }

    private static String image(File dir, String prefix) {
        String[] names = dir.list((d, n) -> n.startsWith(prefix));
        return names == null || names.length == 0 ? null : names[0];
    }

    /** Compares dotted version numbers by their number groups ("1.10" is newer than "1.9"). */
    private static int compare(String a, String b) {
        List<Integer> x = numbers(a), y = numbers(b);
        for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
            int c = Integer.compare(i < x.size() ? x.get(i) : 0, i < y.size() ? y.get(i) : 0);
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static List<Integer> numbers(String version) {
        List<Integer> list = new ArrayList<>();
        Matcher m = Pattern.compile("\\d+").matcher(version == null ? "" : version);
        while (m.find()) {
            list.add(Integer.parseInt(m.group()));
        }
        return list;
    }

    /** Gives each relative "..._link" or "..._path" value in the tree this server's address. */
    @SuppressWarnings("unchecked")
    private Object linked(Object node) {
        if (node instanceof List) {
            ((List<Object>) node).replaceAll(this::linked);
        } else if (node instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) {
                if ((e.getKey().endsWith("_link") || e.getKey().endsWith("_path")) && !String.valueOf(e.getValue()).contains("://")) {
                    e.setValue(baseUrl() + "/" + e.getValue());
                } else {
                    e.setValue(linked(e.getValue()));
                }
            }
        }
        return node;
    }

    private Object readJson(String name) {
        try (Reader in = Files.newBufferedReader(new File(root, name).toPath())) {
            return gson.fromJson(in, new TypeToken<List<Object>>() { }.getType());
        } catch (IOException e) {
            throw new IllegalStateException("missing data file " + name, e);
        }
    }

    private static Map<String, Object> success(String message, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "success");
        answer.put("message", message);
        if (data != null) {
            answer.put("data", data);
        }
        return answer;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", "failure");
        answer.put("message", message);
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return q;
    }

    /** Pages, images and firmware files, from the data folder by path. */
    private void sendFile(HttpExchange ex, String path) throws IOException {
        File file = new File(root, path);
        if (!file.isFile()) {
            send(ex, 404, "application/json", failure("Not found: " + path));
            return;
        }
        String name = file.getName();
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") || name.endsWith(".php") ? "text/html" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void send(HttpExchange ex, int code, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
