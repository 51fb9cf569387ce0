package stationstub;

/*
 * Stand-in for the TV station's server, which can't be had. Serves the app from the templates and tables in
 * stubs/server/stationstub/data (relative to the working directory, the repo root). URLs in answers are built
 * from the request's Host header ({base} = "http://" + Host). Times come from the clock, lookups filter by
 * their input, images are drawn at the size asked. Plain JDK 17, headless; HTTP/1.1 over a ServerSocket, one
 * request per connection (com.sun.net.httpserver would send "Etag", and the app compares "ETag" exactly).
 *
 * Run:   java stubs/server/stationstub/StationServer.java 8917      (binds 127.0.0.1)
 * Tests: StationServer s = StationServer.start(8917); ... s.hits("/stats?page=home") ... s.stop();
 * hits(key): requests so far (any method or status); a key with '?' counts that exact path + raw query,
 * a key without counts every request to the path, e.g. hits("/sms").
 *
 * Endpoints:
 *   /bootstrap?station=ID       bootstrap.json for a station of stations.txt (default the first)
 *   /menu?id=home|news|weather|local   menu-ID.json          /story?id=N   story.json + stories.txt
 *   /about                      about.json
 *   /market[?zipcode=Z|?lat=&lng=]     {"items":[the 5 stations nearest the place, nearest first]}
 *   /lookup?entry=TEXT          "ZIP###City, ST|..." of cities whose "City, ST" contains TEXT (any case)
 *   /ziplatlon?zipcode=Z        "lat###lon", empty for an unknown zip
 *   /wx/current|daily?lat=&lon=&offset=   <current> / <forecast> (7 <day>s) XML for the nearest city
 *   /map?layer=L&type=inventory GMT times: radar, satellite the last 12 ten-minute steps; others 12 hours ahead
 *   /map?layer=L&type=tile&...&width=&height=, /legend?layer=L&...&width=&height=    PNGs of that size
 *   /img/NAME.png?w=&h=&...     plain PNG coloured by name and parameters, with an ETag (GET and HEAD)
 *   /ad?slot=S                  <a href="{base}/site?ad=S"><img src="{base}/img/ad.png?..."></a>
 *   /stats?page=P, /sms?to=&msg=   counted, answer OK
 *   /audio/station.pls (File1={base}/audio/stream), /audio/stream (20 s 8 kHz mono WAV), /video/clip.mp4
 *   /site?ad=S|page=P, /share?story=N   small HTML pages.   Anything else: 404.
 */

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

public final class StationServer {
    static final Path DATA = Path.of("stubs/server/stationstub/data");
    static final Pattern PH = Pattern.compile("\\{([a-z]+)(?::(\\w+))?\\}");
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("EEE, MMM d, yyyy h:mm a 'GMT'", Locale.US),
            ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    // condition code 0..16 -> sky text, daily icon name
    static final String[][] COND = {{"Sunny", "sunny"}, {"Clear", "clear"}, {"Mostly Clear", "mostlyclear"},
            {"Partly Cloudy", "partlycloudy"}, {"Mostly Cloudy", "mostlycloudy"}, {"Rain", "rain"}, {"Cloudy", "cloudy"},
            {"Mostly Sunny", "mostlyclear"}, {"Snow", "snow"}, {"Light Rain", "lightrain"}, {"Showers", "suncloudsrain"},
            {"Thunderstorms", "storm"}, {"Scattered Storms", "storm"}, {"Snow Showers", "suncloudssnow"},
            {"Sleet", "sleet"}, {"Rain and Snow", "cloudsnowrain"}, {"Flurries", "suncloudssnow"}};

    record City(String zip, String name, String st, double lat, double lon) {
        String label() { return name + ", " + st; }
    }
    record Station(String id, String name, String city, String st, double lat, double lon) {}
    record Story(String id, int ago, String title, String byline, String dateline, List<String> paras) {
        Instant time() { return Instant.now().minus(ago, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES); }
    }
    record Reply(int code, String type, byte[] body, String etag) {
        Reply(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8), null); }
    }
    /** One local day of a city's weather: mean temperature, half the day's range, wetness 0..9. */
    record Day(double mean, double swing, int wet) {}

    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    private final List<City> cities = new ArrayList<>();
    private final List<Station> stations = new ArrayList<>();
    private final Map<String, Story> stories = new LinkedHashMap<>();

    private StationServer(int port) throws IOException {
        for (String[] f : table("cities.txt"))
            cities.add(new City(f[0], f[1], f[2], Double.parseDouble(f[3]), Double.parseDouble(f[4])));
        for (String[] f : table("stations.txt"))
            stations.add(new Station(f[0], f[1], f[2], f[3], Double.parseDouble(f[4]), Double.parseDouble(f[5])));
        for (String[] f : table("stories.txt"))
            stories.put(f[0], new Story(f[0], Integer.parseInt(f[1]), f[2], f[3], f[4], List.of(f).subList(5, f.length)));
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try {
                while (true) {
                    Socket c = server.accept();
                    pool.execute(() -> serve(c));
                }
            } catch (IOException closed) {
                // stop() closed the socket
            }
        }, "station-server").start();
    }

    public static StationServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        return new StationServer(port);
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    public int port() { return server.getLocalPort(); }

    public int hits(String key) { return hits.getOrDefault(key, 0); }

    public static void main(String[] args) throws IOException {
        StationServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8917);
        System.out.println("station server stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    static List<String[]> table(String file) throws IOException {
        return Files.readAllLines(DATA.resolve(file)).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).map(l -> l.split("\\|")).collect(Collectors.toList());
    }

    // ---- dispatch ----

    /** Reads one request (request line and headers), answers it and closes the connection. */
    private void serve(Socket sock) {
        try (sock) {
            sock.setSoTimeout(10000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String[] req = line(in).split(" ");
            String host = null;
            for (String h = line(in); !h.isEmpty(); h = line(in))
                if (h.regionMatches(true, 0, "Host:", 0, 5)) host = h.substring(5).trim();
            if (req.length < 2) return;
            int qi = req[1].indexOf('?');
            String path = qi < 0 ? req[1] : req[1].substring(0, qi), raw = qi < 0 ? null : req[1].substring(qi + 1);
            hits.merge(path, 1, Integer::sum);
            if (raw != null) hits.merge(path + "?" + raw, 1, Integer::sum);
            Map<String, String> q = new HashMap<>();
            if (raw != null)
                for (String p : raw.split("&")) {
                    int i = p.indexOf('=');
                    if (i > 0) q.put(dec(p.substring(0, i)), dec(p.substring(i + 1)));
                    else if (!p.isEmpty()) q.put(dec(p), "");
                }
            Reply r;
            try {
                r = route(path, q, "http://" + (host != null ? host : "127.0.0.1:" + port()));
            } catch (Exception e) {
                r = new Reply(500, "text/plain", "error: " + e);
            }
            if (r == null) r = new Reply(404, "text/plain", "not found: " + path);
            String status = r.code() == 200 ? "OK" : r.code() == 404 ? "Not Found" : "Internal Server Error";
            OutputStream out = sock.getOutputStream();
            out.write(("HTTP/1.1 " + r.code() + " " + status + "\r\nContent-Type: " + r.type() + "\r\nContent-Length: "
                    + r.body().length + "\r\n" + (r.etag() != null ? "ETag: " + r.etag() + "\r\n" : "")
                    + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            if (!req[0].equals("HEAD")) out.write(r.body());
            out.flush();
        } catch (IOException e) {
            // client went away
        }
    }

    static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read())
            if (c != '\r') sb.append((char) c);
        return sb.toString();
    }

    static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    private Reply route(String path, Map<String, String> q, String base) throws IOException {
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            String name = path.substring(5, path.length() - 4), key = name + q.getOrDefault("code", "")
                    + q.getOrDefault("n", "") + q.getOrDefault("station", "") + q.getOrDefault("story", "");
            return new Reply(200, "image/png", png(num(q.get("w"), 100), num(q.get("h"), 100), colour(key), 255, -1, false),
                    "\"" + Integer.toHexString((key + q.get("w") + q.get("h")).hashCode()) + "\"");
        }
        switch (path) {
            case "/bootstrap": return bootstrap(q.get("station"), base);
            case "/menu": {
                String id = q.getOrDefault("id", "");
                Path f = DATA.resolve("menu-" + id + ".json");
                return id.matches("[a-z]+") && Files.exists(f) ? json(fill(Files.readString(f), Map.of("base", base))) : null;
            }
            case "/story": {
                Story s = stories.get(q.getOrDefault("id", ""));
                if (s == null) return null;
                String body = s.paras().stream().map(p -> "<p>" + p + "</p>").collect(Collectors.joining());
                return json(fill(Files.readString(DATA.resolve("story.json")), Map.of("base", base, "id", s.id(),
                        "title", s.title(), "body", body, "byline", s.byline(), "dateline", s.dateline(),
                        "time", STAMP.format(s.time().atZone(ZoneOffset.UTC)))));
            }
            case "/about": return json(fill(Files.readString(DATA.resolve("about.json")), stationVars(stations.get(0), base)));
            case "/market": return market(q, base);
            case "/lookup": {
                String e = q.getOrDefault("entry", "").trim().toLowerCase(Locale.US);
                return text(e.isEmpty() ? "" : cities.stream().filter(c -> c.label().toLowerCase(Locale.US).contains(e))
                        .map(c -> c.zip() + "###" + c.label()).collect(Collectors.joining("|")));
            }
            case "/ziplatlon": {
                City c = city(q.get("zipcode"));
                return text(c == null ? "" : fmt(c.lat()) + "###" + fmt(c.lon()));
            }
            case "/wx/current": case "/wx/daily": {
                double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
                City c = nearest(lat, lon);
                ZonedDateTime local = Instant.now().atZone(ZoneOffset.ofTotalSeconds(offsetMinutes(q.get("offset"), lon) * 60));
                return xml(path.endsWith("current") ? current(c, local) : daily(c, local));
            }
            case "/map": {
                String layer = q.getOrDefault("layer", "radar");
                if ("inventory".equals(q.get("type"))) return xml(inventory(layer));
                String ts = q.getOrDefault("timesteps", "now,0");
                int k = Integer.parseInt(ts.substring(ts.indexOf(',') + 1));
                return new Reply(200, "image/png", png(num(q.get("width"), 256), num(q.get("height"), 256), colour(layer), 90, k, false), null);
            }
            case "/legend": return new Reply(200, "image/png",
                    png(num(q.get("width"), 220), num(q.get("height"), 20), colour(q.getOrDefault("layer", "radar")), 255, -1, true), null);
            case "/ad": {
                String slot = q.getOrDefault("slot", "home");
                return new Reply(200, "text/html", "<a href=\"" + base + "/site?ad=" + slot + "\"><img src=\""
                        + base + "/img/ad.png?w=320&amp;h=50&amp;n=" + slot + "\"></a>");
            }
            case "/stats": case "/sms": return text("OK");
            case "/audio/station.pls": return new Reply(200, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=" + base
                    + "/audio/stream\nTitle1=" + stations.get(0).name() + " Radio\nLength1=-1\nVersion=2\n");
            case "/audio/stream": return new Reply(200, "audio/wav", wav(20), null);
            case "/video/clip.mp4": return new Reply(200, "video/mp4", mp4(), null);
            case "/site": {
                String what = q.containsKey("ad") ? "Sponsor page for ad slot " + q.get("ad") : "Station page " + q.getOrDefault("page", "home");
                return page(what, "<p>" + esc(what) + ".</p><p><a href=\"" + base + "/menu?id=home\">Home menu</a></p>");
            }
            case "/share": {
                Story s = stories.get(q.getOrDefault("story", ""));
                return s == null ? null : page(s.title(), "<h1>" + esc(s.title()) + "</h1><p>" + esc(s.paras().get(0))
                        + "</p><p><a href=\"" + base + "/story?id=" + s.id() + "\">Read the story</a></p>");
            }
            default: return null;
        }
    }

    // ---- JSON answers ----

    private Reply bootstrap(String id, String base) throws IOException {
        Station st = id == null ? stations.get(0) : stations.stream().filter(s -> s.id().equals(id)).findFirst().orElse(null);
        if (st == null) return null;
        City c = nearest(st.lat(), st.lon());
        ZonedDateTime local = Instant.now().atZone(ZoneOffset.ofHours((int) Math.round(st.lon() / 15)));
        Map<String, String> v = stationVars(st, base);
        int[] now = now(c, local);
        v.put("temp", "" + now[0]);
        v.put("code", "" + now[1]);
        return json(fill(Files.readString(DATA.resolve("bootstrap.json")), v));
    }

    private static Map<String, String> stationVars(Station st, String base) {
        return new HashMap<>(Map.of("base", base, "station", st.id(), "name", st.name(), "city", st.city(), "state", st.st()));
    }

    private Reply market(Map<String, String> q, String base) {
        Double lat = null, lon = null;
        City z = city(q.get("zipcode"));
        if (z != null) { lat = z.lat(); lon = z.lon(); }
        else if (q.containsKey("lat") && q.containsKey("lng")) { lat = Double.valueOf(q.get("lat")); lon = Double.valueOf(q.get("lng")); }
        List<String> items = new ArrayList<>();
        if (lat != null) {
            double fromLat = lat, fromLon = lon;
            stations.stream().sorted(Comparator.comparingDouble(s -> miles(fromLat, fromLon, s.lat(), s.lon()))).limit(5).forEach(s -> {
                Map<String, String> v = stationVars(s, base);
                v.put("miles", "" + Math.round(miles(fromLat, fromLon, s.lat(), s.lon())));
                items.add(fill("{\"link\": \"{base}/bootstrap?station={station}\", \"affl_name\": \"{name}\", \"affl_id\": \"{station}\", "
                        + "\"affl_sl_logo_url\": \"{base}/img/logo.png?w=120&h=40&station={station}\", \"city\": \"{city}\", "
                        + "\"st_abbr\": \"{state}\", \"distance\": \"{miles}\"}", v));
            });
        }
        return json("{\"items\": [" + String.join(",\n", items) + "]}");
    }

    /** Replaces {name} from vars and {ago:N} / {title:N} / {time:N} (minutes ago, story N), JSON-escaped. */
    private String fill(String tpl, Map<String, String> vars) {
        Matcher m = PH.matcher(tpl);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String k = m.group(1), a = m.group(2), v;
            if (a == null) v = vars.get(k);
            else if (k.equals("ago")) v = STAMP.format(Instant.now().minus(Long.parseLong(a), ChronoUnit.MINUTES).atZone(ZoneOffset.UTC));
            else {
                Story s = stories.get(a);
                v = s == null ? null : k.equals("title") ? s.title() : k.equals("time") ? STAMP.format(s.time().atZone(ZoneOffset.UTC)) : null;
            }
            if (v == null) throw new IllegalArgumentException("no value for " + m.group());
            m.appendReplacement(sb, Matcher.quoteReplacement(v.replace("\\", "\\\\").replace("\"", "\\\"")));
        }
        return m.appendTail(sb).toString();
    }

    /** JSON answer; anything outside ASCII becomes a \\u escape, since the app reads the bytes as chars. */
    static Reply json(String s) {
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) sb.append(ch < 128 ? String.valueOf(ch) : String.format("\\u%04x", (int) ch));
        return new Reply(200, "application/json", sb.toString());
    }

    static Reply text(String s) { return new Reply(200, "text/plain", s); }

    static Reply xml(String s) { return new Reply(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + s); }

    static Reply page(String title, String body) {
        return new Reply(200, "text/html", "<html><head><title>" + esc(title) + "</title></head><body>" + body + "</body></html>");
    }

    static String esc(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    // ---- places ----

    private City city(String zip) {
        return zip == null ? null : cities.stream().filter(c -> c.zip().equals(zip.trim())).findFirst().orElse(null);
    }

    private City nearest(double lat, double lon) {
        return cities.stream().min(Comparator.comparingDouble(c -> miles(lat, lon, c.lat(), c.lon()))).orElseThrow();
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double r = Math.PI / 180, x = Math.sin((lat2 - lat1) * r / 2), y = Math.sin((lon2 - lon1) * r / 2);
        return 7917.6 * Math.asin(Math.sqrt(x * x + Math.cos(lat1 * r) * Math.cos(lat2 * r) * y * y));
    }

    static String fmt(double d) { return String.format(Locale.US, "%.4f", d); }

    /** "-6:00" -> -360; without an offset the zone is guessed from the longitude. */
    static int offsetMinutes(String s, double lon) {
        if (s == null || s.isBlank()) return (int) Math.round(lon / 15) * 60;
        String[] p = s.trim().split(":");
        int h = Integer.parseInt(p[0].replace("+", "")), m = p.length > 1 ? Integer.parseInt(p[1]) : 0;
        return h * 60 + (p[0].startsWith("-") ? -m : m);
    }

    // ---- weather: a deterministic formula of the city (latitude, zip) and the clock ----

    static Day day(City c, long epochDay) {
        long h = Long.parseLong(c.zip()) * 2654435761L + epochDay * 40503L;
        h ^= h >>> 33; h *= 0xff51afd7ed558ccdL; h ^= h >>> 33; h *= 0xc4ceb9fe1a85ec53L; h ^= h >>> 33;
        int s = (int) Math.floorMod(h, 1300L);
        double season = -Math.cos(2 * Math.PI * (LocalDate.ofEpochDay(epochDay).getDayOfYear() - 18) / 365.25);
        double lat = Math.abs(c.lat());
        return new Day(90 - 0.85 * lat + Math.max(0, Math.min(28, 1.1 * lat - 20)) * season + (s % 13 - 6), 8 + s / 13 % 5, s / 65 % 10);
    }

    /** {temperature, condition code} at the local time: the day's curve peaks at 15:00; night is 20:00 to 6:00. */
    static int[] now(City c, ZonedDateTime local) {
        Day d = day(c, local.toLocalDate().toEpochDay());
        int hour = local.getHour();
        double t = d.mean() + d.swing() * Math.cos(2 * Math.PI * (hour + local.getMinute() / 60.0 - 15) / 24);
        return new int[] {(int) Math.round(t), code(d.wet(), t, hour < 6 || hour >= 20)};
    }

    /** Condition code from the day's wetness 0..9, the temperature and day or night. */
    static int code(int w, double t, boolean night) {
        if (w < 3) return night ? 1 : 0;
        if (w < 5) return night ? 2 : w == 3 ? 7 : 3;
        if (w < 7) return w == 5 ? 4 : 6;
        if (t < 30) return w == 7 ? 16 : w == 8 ? 13 : 8;
        if (t < 38) return w == 9 ? 14 : 15;
        if (t > 65 && w == 9) return 11;
        return w == 7 ? 9 : w == 8 ? 10 : 5;
    }

    static String current(City c, ZonedDateTime local) {
        int[] now = now(c, local);
        return "<current><city>" + esc(c.name()) + "</city><state>" + c.st() + "</state><temp>" + now[0] + "</temp><icon>"
                + now[1] + "</icon><sky>" + COND[now[1]][0] + "</sky><date>"
                + DateTimeFormatter.ofPattern("EEE MM/dd", Locale.US).format(local) + "</date><time>"
                + DateTimeFormatter.ofPattern("HH:mm", Locale.US).format(local.withZoneSameInstant(ZoneOffset.UTC)) + " GMT</time></current>";
    }

    static String daily(City c, ZonedDateTime local) {
        StringBuilder sb = new StringBuilder("<forecast>");
        for (int i = 0; i < 7; i++) {
            LocalDate date = local.toLocalDate().plusDays(i);
            Day d = day(c, date.toEpochDay());
            sb.append("<day><name>").append(DateTimeFormatter.ofPattern("EEE", Locale.US).format(date)).append("</name><high>")
                    .append(Math.round(d.mean() + d.swing())).append("</high><low>").append(Math.round(d.mean() - d.swing())).append("</low><icon>")
                    .append(COND[code(d.wet(), d.mean(), false)][1]).append("</icon></day>");
        }
        return sb.append("</forecast>").toString();
    }

    /** radar / satellite: the last 12 ten-minute steps up to now; futurecast layers: 12 hourly steps from now. */
    static String inventory(String layer) {
        boolean past = layer.equals("radar") || layer.equals("satellite");
        Instant now = Instant.now().truncatedTo(ChronoUnit.MINUTES);
        now = now.minus(now.atZone(ZoneOffset.UTC).getMinute() % 10, ChronoUnit.MINUTES);
        StringBuilder sb = new StringBuilder("<inventory>");
        for (int i = 0; i < 12; i++) {
            Instant t = past ? now.minus(10L * (11 - i), ChronoUnit.MINUTES) : now.plus(i, ChronoUnit.HOURS);
            sb.append("<time>").append(ISO.format(t.atZone(ZoneOffset.UTC))).append("</time>");
        }
        return sb.append("</inventory>").toString();
    }

    // ---- generated media ----

    static int num(String s, int dflt) {
        try { return Math.max(1, Math.min(2048, Integer.parseInt(s.trim()))); } catch (Exception e) { return dflt; }
    }

    static Color colour(String key) { return new Color(Color.HSBtoRGB((key.hashCode() & 0xffff) / 65536f, 0.6f, 0.85f)); }

    /** A w x h PNG of one colour at the given alpha; a legend is a gradient, a map (step != -1) adds a cell that moves with the step. */
    static byte[] png(int w, int h, Color c, int alpha, int step, boolean legend) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = im.createGraphics();
        if (legend) g.setPaint(new GradientPaint(0, 0, Color.WHITE, w, 0, c));
        else g.setColor(new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha));
        g.fillRect(0, 0, w, h);
        if (step != -1) {
            g.setColor(new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2, 160));
            g.fillOval(Math.floorMod(step + 10, 20) * w / 24, h / 3, w / 5, h / 3);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(im, "png", out);
        return out.toByteArray();
    }

    /** 8 kHz 8-bit mono PCM WAV: a tone that steps through three pitches, one a second. */
    static byte[] wav(int seconds) {
        int n = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) (128 + 60 * Math.sin(2 * Math.PI * (330 + 110 * (i / 8000 % 3)) * i / 8000.0)));
        return b.array();
    }

    /** An ftyp box and an mdat box of patterned bytes. */
    static byte[] mp4() {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 4096);
        b.putInt(24).put("ftypisom".getBytes()).putInt(0x200).put("isommp41".getBytes()).putInt(8 + 4096).put("mdat".getBytes());
        for (int i = 0; i < 4096; i++) b.put((byte) (i * 31));
        return b.array();
    }
}
