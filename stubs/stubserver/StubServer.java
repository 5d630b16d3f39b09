/*
 * Stand-in for the allowance back end (older records, uploads, authentication, online applications,
 * app version) and for the face-match / ID-card-OCR service. Plain JDK HttpServer on the port of
 * Host.HOST; seed data from the folder named by the system property wlq.stubdata (default stubs/data).
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.galtevia.guojing.wlq.face.util.Host;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class StubServer {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final Path UPLOADS = Paths.get("target", "stub-uploads");
    /** upload type -> field of the older's record */
    private static final Map<String, String> TYPE_FIELDS = Map.of("1", "IDCardUrl", "2", "IDCardBackUrl",
            "3", "huKou1", "4", "huKou2", "5", "bankImg1", "7", "headImg");
    private static final String[] REVIEW_FIELDS = {"villageUserName", "villageCheckTime", "villageCheckView",
            "townUserName", "townCheckTime", "townCheckView", "areaUserName", "areaCheckTime", "areaCheckView"};
    private static final String[] OCR_KEYS = {"姓名", "性别", "民族", "出生", "住址", "公民身份号码"};

    private static final Object DATA = new Object();
    private static final Map<String, JSONObject> olders = new LinkedHashMap<>();
    private static final List<JSONObject> authRecords = new ArrayList<>();

    private static HttpServer server;
    private static ExecutorService pool;

    /** Starts the server once (later calls return the port); throws when the port is taken. */
    public static synchronized int start() {
        int port = URI.create(Host.HOST).getPort();
        if (port < 0) port = 18080;
        if (server != null) return port;
        try {
            if (Files.exists(UPLOADS)) {
                try (Stream<Path> files = Files.list(UPLOADS)) {
                    for (Path p : (Iterable<Path>) files::iterator) Files.delete(p);
                }
            }
            Files.createDirectories(UPLOADS);
            reset();
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", StubServer::handle);
        server.start();
        return port;
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        pool.shutdownNow();
        server = null;
    }

    /** Reloads the seed records and forgets all authentications. */
    public static void reset() {
        JSONArray seed = JSON.parseArray(readData("olders.json"));
        synchronized (DATA) {
            olders.clear();
            authRecords.clear();
            for (int i = 0; i < seed.size(); i++) {
                JSONObject o = seed.getJSONObject(i);
                olders.put(o.getString("IDCard"), o);
            }
        }
    }

    private static String readData(String name) {
        try {
            return Files.readString(Paths.get(System.getProperty("wlq.stubdata", "stubs/data"), name));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                Path name = Paths.get(path.substring(7)).getFileName();
                Path file = name == null ? null : UPLOADS.resolve(name);
                if (file != null && !Files.isRegularFile(file)) {
                    file = Paths.get(System.getProperty("wlq.stubdata", "stubs/data")).resolve(name);
                }
                if (file == null || !Files.isRegularFile(file)) {
                    send(ex, 404, "not found", "text/plain");
                } else {
                    send(ex, 200, Files.readAllBytes(file), "application/octet-stream");
                }
                return;
            }
            Object answer;
            switch (path) {
                case "/api/xzqh":
                    send(ex, 200, readData("regions.json"), "application/json");
                    return;
                case "/api/version":
                    JSONObject v = JSON.parseObject(readData("version.json"));
                    String url = v.getString("url");
                    if (url != null && url.startsWith("/")) v.put("url", Host.HOST + url);
                    answer = v;
                    break;
                case "/face/match":
                    answer = faceMatch(body);
                    break;
                case "/ocr/idcard":
                    answer = ocr(form(new String(body, StandardCharsets.UTF_8)).get("image"));
                    break;
                default:
                    synchronized (DATA) {
                        answer = api(path, q, body);
                    }
            }
            if (answer == null) {
                send(ex, 404, "not found", "text/plain");
            } else {
                send(ex, 200, JSON.toJSONString(answer), "application/json");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e), "text/plain");
        }
    }

    /** The back-end calls that read or change the records; null for an unknown path. */
    private static JSONObject api(String path, Map<String, String> q, byte[] body) throws IOException {
        String idCard = q.get("idCard");
        LocalDateTime now = LocalDateTime.now();
        switch (path) {
            case "/api/older": {
                if (isEmpty(idCard)) return result(3, "参数错误");
                JSONObject o = olders.get(idCard);
                if (o == null) return result(2, "该身份证号未登记！");
                return result(1, "获取成功").fluentPut("data", computed(o));
            }
            case "/api/upload": {
                String field = TYPE_FIELDS.get(q.get("type"));
                if (field == null || body.length == 0) return result(2, "上传失败");
                String name = UUID.randomUUID().toString().replace("-", "") + ".jpg";
                Files.write(UPLOADS.resolve(name), body);
                String url = Host.HOST + "/files/" + name;
                JSONObject o = idCard == null ? null : olders.get(idCard);
                if (o != null) o.put(field, url);
                return result(1, "上传成功").fluentPut("url", url);
            }
            case "/api/effective": {
                if (isEmpty(idCard)) return result(3, "参数错误");
                JSONObject o = olders.get(idCard);
                if (o == null) return result(2, "该身份证号未登记！");
                String time = now.format(TIME);
                o.put("effectiveTime", time);
                authRecords.add(new JSONObject(true).fluentPut("IDCard", idCard)
                        .fluentPut("year", now.getYear()).fluentPut("quarter", quarter(now.toLocalDate()))
                        .fluentPut("authTime", time));
                return result(1, "认证成功");
            }
            case "/api/authHistory": {
                String year = q.get("year");
                if (isEmpty(idCard) || year == null || !year.matches("\\d{1,4}")) return result(3, "参数错误");
                JSONArray list = new JSONArray();
                for (JSONObject r : authRecords) {
                    if (idCard.equals(r.getString("IDCard")) && r.getIntValue("year") == Integer.parseInt(year)) list.add(r);
                }
                return result(1, "获取成功").fluentPut("data", list);
            }
            case "/api/apply": {
                JSONObject in = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                String id = in == null ? null : in.getString("IDCard");
                if (isEmpty(id)) return result(2, "申报失败");
                JSONObject o = olders.computeIfAbsent(id, k -> new JSONObject());
                o.putAll(in);
                o.put("dataResource", 1);
                o.put("applyStatus", 1);
                o.put("status", 1);
                o.put("isStop", 0);
                o.put("xzqh", in.getString("departmentId"));
                for (String f : REVIEW_FIELDS) o.remove(f);
                return result(1, "申报成功");
            }
            default:
                return null;
        }
    }

    /** A copy of the record with age, effective, hasIDCard and hasBase worked out for today. */
    private static JSONObject computed(JSONObject o) {
        JSONObject c = new JSONObject(new LinkedHashMap<>(o));
        LocalDate today = LocalDate.now();
        int age = 0;
        try {
            age = Period.between(LocalDate.parse(o.getString("birthday")), today).getYears();
        } catch (RuntimeException ignored) {
            // no or bad birthday: age 0
        }
        boolean effective = false;
        try {
            LocalDate t = LocalDateTime.parse(o.getString("effectiveTime"), TIME).toLocalDate();
            effective = t.getYear() == today.getYear() && quarter(t) == quarter(today);
        } catch (RuntimeException ignored) {
            // never authenticated
        }
        c.put("age", age);
        c.put("effective", effective);
        c.put("hasIDCard", !isEmpty(o.getString("IDCardUrl")) && !isEmpty(o.getString("IDCardBackUrl")));
        c.put("hasBase", !isEmpty(o.getString("huKou1")) && !isEmpty(o.getString("huKou2"))
                && !isEmpty(o.getString("bankImg1")) && !isEmpty(o.getString("headImg")));
        return c;
    }

    /** Face match: likeness of two pictures as the correlation of their 32x32 grey thumbnails. */
    private static JSONObject faceMatch(byte[] body) {
        double[][] grey = new double[2][];
        JSONArray arr;
        try {
            arr = JSON.parseArray(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            arr = null;
        }
        for (int i = 0; i < 2; i++) {
            BufferedImage img = arr == null || arr.size() < 2 ? null : decode(arr.getJSONObject(i).getString("image"));
            if (img == null) return error(222203, "image check fail");
            // Faceless here means only near-uniform luma, with brightest minus darkest at most 2
            // as isBlank measures. A real face service answers 222202 for any picture without a
            // detectable face, so here a textured page or landscape still goes on to be scored.
            if (isBlank(img)) return error(222202, "pic not has face");
            grey[i] = thumbnail(img);
        }
        // A real face match compares the people; this scores any two pictures with a similar light
        // layout highly. Identical thumbnails give correlation 1 and score 100.0, and an unrelated
        // pair scores near 0. A negative correlation is clamped to 0 before rounding to two
        // decimals.
        double score = Math.max(0, pearson(grey[0], grey[1])) * 100;
        JSONObject result = new JSONObject().fluentPut("score", Math.round(score * 100) / 100.0);
        return error(0, "SUCCESS").fluentPut("result", result);
    }

    private static boolean isBlank(BufferedImage img) {
        int min = 255, max = 0;
        int[] row = new int[img.getWidth()];
        for (int y = 0; y < img.getHeight(); y++) {
            img.getRGB(0, y, row.length, 1, row, 0, row.length);
            for (int rgb : row) {
                int l = ((rgb >> 16 & 255) * 299 + (rgb >> 8 & 255) * 587 + (rgb & 255) * 114) / 1000;
                min = Math.min(min, l);
                max = Math.max(max, l);
            }
        }
        return max - min <= 2;
    }

    private static double[] thumbnail(BufferedImage img) {
        BufferedImage small = new BufferedImage(32, 32, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = small.createGraphics();
        g.drawImage(img.getScaledInstance(32, 32, Image.SCALE_AREA_AVERAGING), 0, 0, null);
        g.dispose();
        double[] v = new double[32 * 32];
        small.getRaster().getPixels(0, 0, 32, 32, v);
        return v;
    }

    private static double pearson(double[] a, double[] b) {
        double ma = 0, mb = 0;
        for (int i = 0; i < a.length; i++) {
            ma += a[i] / a.length;
            mb += b[i] / b.length;
        }
        double ab = 0, aa = 0, bb = 0;
        for (int i = 0; i < a.length; i++) {
            ab += (a[i] - ma) * (b[i] - mb);
            aa += (a[i] - ma) * (a[i] - ma);
            bb += (b[i] - mb) * (b[i] - mb);
        }
        return aa == 0 || bb == 0 ? 0 : ab / Math.sqrt(aa * bb);
    }

    /** ID card OCR: the card fields come from a QR code on the photo, lines "key:value". */
    private static JSONObject ocr(String image) {
        BufferedImage img = decode(image);
        if (img == null) return error(216201, "image format error");
        JSONObject words = new JSONObject(true);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        try {
            // A real ID-card OCR reads the printed text. Here a card photo without a QR code
            // decodes nothing, so the answer is words_result_num 0 with no error, and only the six
            // OCR_KEYS lines are kept.
            String text = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img))), hints).getText();
            Map<String, String> lines = new HashMap<>();
            for (String line : text.split("\r?\n")) {
                String[] kv = line.split("[:：]", 2);
                if (kv.length == 2) lines.put(kv[0].trim(), kv[1].trim());
            }
            for (String key : OCR_KEYS) {
                if (lines.containsKey(key)) words.put(key, new JSONObject().fluentPut("words", lines.get(key)));
            }
        } catch (ReaderException e) {
            // no QR code on the photo: nothing read
        }
        return new JSONObject(true).fluentPut("words_result_num", words.size())
                .fluentPut("words_result", words);
    }

    /** Base64 (line breaks allowed) to a picture; null when it is not one. */
    private static BufferedImage decode(String base64) {
        if (base64 == null) return null;
        try {
            return javax.imageio.ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int quarter(LocalDate d) {
        return (d.getMonthValue() - 1) / 3 + 1;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static JSONObject result(int state, String message) {
        return new JSONObject(true).fluentPut("state", state).fluentPut("message", message);
    }

    private static JSONObject error(int code, String msg) {
        return new JSONObject(true).fluentPut("error_code", code).fluentPut("error_msg", msg);
    }

    /** a=1&b=2 (URL-encoded) to a map; empty for null. */
    private static Map<String, String> form(String s) {
        if (s == null || s.isEmpty()) return Collections.emptyMap();
        Map<String, String> m = new HashMap<>();
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return m;
    }

    private static void send(HttpExchange ex, int code, String text, String type) throws IOException {
        send(ex, code, text.getBytes(StandardCharsets.UTF_8), type + "; charset=UTF-8");
    }

    private static void send(HttpExchange ex, int code, byte[] bytes, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        ex.close();
    }
}
