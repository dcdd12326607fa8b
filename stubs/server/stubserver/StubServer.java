/*
 * Stand-in for the two servers the app talks to and that cannot be had here: the shop's headless
 * API (https://shop.se.example/, https://shop.no.example/: token, categories, articles, search,
 * filters, recommendations, mail, /storage files) and the Commerce Connector store API
 * (https://connector.example/: physical stores, in-stock stores, online shops). One HTTPS server on
 * port 443 answers every host; each answer is computed from the request and the data files in
 * stubs/data (shop.json, connector.json, storage/). Mails are appended to target/stub-mails.jsonl.
 * Reach it with -Djdk.net.hosts.file=stubs/hosts and stubs/server/stub-keystore.p12 as trust store.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.time.Instant;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {
    private static final String ALL_PRODUCTS = "1b26d0f8-57b0-418a-66cc-08d740cccbc8";
    private static final int TOKEN_SECONDS = 3600;
    private static final Map<String, Long> tokens = new ConcurrentHashMap<>();
    private static final Map<Long, List<Long>> categoryPath = new HashMap<>(); // category id -> itself and its ancestors
    private static final Map<Long, Map<String, Object>> categoryById = new HashMap<>();
    private static HttpsServer server;
    private static Path dataDir;
    private static Path mailFile;
    private static Map<String, Object> shop;
    private static Map<String, Object> connector;

    private StubServer() {
    }

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            Path stubs = Paths.get(System.getProperty("stubs.dir", "stubs"));
            dataDir = stubs.resolve("data").toAbsolutePath().normalize();
            shop = obj(Json.parse(Files.readString(dataDir.resolve("shop.json"))));
            connector = obj(Json.parse(Files.readString(dataDir.resolve("connector.json"))));
            indexCategories(list(shop.get("categories")), new ArrayList<>());
            mailFile = Paths.get("target", "stub-mails.jsonl").toAbsolutePath();
            Files.createDirectories(mailFile.getParent());

            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(stubs.resolve("server/stub-keystore.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);

            HttpsServer s;
            try {
                s = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            } catch (java.net.BindException e) {
                // Robolectric loads this class again in each sandbox (e.g. another graphics mode)
                // of the same JVM; the copy that bound the port first answers for all of them
                return;
            }
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", StubServer::exchange);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }));
            s.start();
            server = s;
        } catch (Exception e) {
            throw new IllegalStateException("Stub server failed to start", e);
        }
    }

    /** The mails received so far, one JSON object per line. */
    public static List<String> mails() throws IOException {
        return Files.exists(mailFile) ? Files.readAllLines(mailFile) : List.of();
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stub server listening on https://127.0.0.1:443 (data " + dataDir + ")");
        Thread.currentThread().join();
    }

    private static void exchange(HttpExchange ex) {
        try {
            handle(ex);
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // the client is gone
            }
        } finally {
            ex.close();
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        // DownloadImage joins the base URL and a path that starts with "/", giving "//" (which
        // URI would read as an authority), so the raw request target is split here
        String target = ex.getRequestURI().toString();
        int mark = target.indexOf('?');
        String path = (mark < 0 ? target : target.substring(0, mark)).replaceAll("/{2,}", "/");
        String lower = path.toLowerCase(Locale.ROOT);
        Map<String, String> q = query(mark < 0 ? null : target.substring(mark + 1));
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.ROOT);
        String country = q.getOrDefault("country", host.startsWith("shop.no.") ? "no" : "se").equals("no") ? "no" : "se";
        String lang = q.containsKey("language") ? (q.get("language").toLowerCase(Locale.ROOT).startsWith("nb") ? "no" : "sv")
            : (country.equals("no") ? "no" : "sv");

        if (lower.startsWith("/storage/")) {
            Path file = dataDir.resolve(path.substring(1)).normalize();
            if (!file.startsWith(dataDir.resolve("storage")) || !Files.isRegularFile(file)) {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                String type = lower.endsWith(".pdf") ? "application/pdf" : lower.endsWith(".png") ? "image/png" : "application/octet-stream";
                send(ex, 200, type, Files.readAllBytes(file));
            }
        } else if (lower.equals("/litium/oauth/token") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> form = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"client_credentials".equals(form.get("grant_type"))) {
                json(ex, 400, obj("error", "unsupported_grant_type"));
            } else if (form.getOrDefault("client_id", "").isEmpty() || form.getOrDefault("client_secret", "").isEmpty()) {
                json(ex, 401, obj("error", "invalid_client"));
            } else {
                String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, System.currentTimeMillis() + TOKEN_SECONDS * 1000L);
                json(ex, 200, obj("access_token", token, "token_type", "Bearer", "expires_in", TOKEN_SECONDS));
            }
        } else if (lower.startsWith("/headlessapi/")) {
            String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
            Long expiry = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (expiry == null || expiry < System.currentTimeMillis()) {
                json(ex, 401, obj("error", "invalid_token"));
                return;
            }
            String api = lower.substring("/headlessapi/".length());
            if (api.equals("getcategories")) {
                json(ex, 200, obj("categories", categories(list(shop.get("categories")), lang)));
            } else if (api.equals("getarticle")) {
                Map<String, Object> a = article(q.getOrDefault("artno", ""));
                if (a == null) json(ex, 404, obj("error", "no such article"));
                else json(ex, 200, product(a, lang));
            } else if (api.equals("search")) {
                search(ex, q, lang);
            } else if (api.equals("getfilters")) {
                json(ex, 200, filters(match(q, lang), lang));
            } else if (api.startsWith("categorypage/")) {
                recommendations(ex, path.substring(path.lastIndexOf('/') + 1), lang);
            } else if (api.equals("mail/sendmail") && ex.getRequestMethod().equals("POST")) {
                mail(ex, host);
            } else {
                json(ex, 404, obj("error", "unknown endpoint"));
            }
        } else if (lower.equals("/connector/stores")) {
            List<Object> all = countryItems("stores", country);
            int offset = Math.max(0, intParam(q, "offset", 0));
            int limit = Math.max(1, intParam(q, "limit", 50));
            List<Object> page = all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size()));
            List<Object> stores = new ArrayList<>();
            for (Object s : page) stores.add(store(obj(s), null, null));
            json(ex, 200, connectorResult("LocalStores", stores, all.size(), offset, limit, country));
        } else if (lower.equals("/connector/stores/instock") || lower.equals("/connector/onlineshops")) {
            String ean = q.getOrDefault("ean", "");
            if (ean.isEmpty()) {
                json(ex, 400, obj("error", "ean missing"));
                return;
            }
            boolean local = lower.endsWith("instock");
            Map<String, Object> stock = obj(obj(connector.get(local ? "stock" : "onlineStock")).getOrDefault(ean, Map.of()));
            // in stock ("1", "2" few left) first, then out of stock ("0") and ordered ("3")
            List<Object> found = new ArrayList<>();
            List<Object> notInStock = new ArrayList<>();
            for (Object o : countryItems(local ? "stores" : "onlineShops", country)) {
                String status = str(stock.get(str(obj(o).get("id"))));
                if (status.isEmpty()) continue;
                Object item = local ? store(obj(o), ean, status) : onlineShop(obj(o), ean, status);
                (status.equals("1") || status.equals("2") ? found : notInStock).add(item);
            }
            found.addAll(notInStock);
            json(ex, 200, connectorResult(local ? "LocalStores" : "OnlineShops", found, found.size(), 0, found.size(), country));
        } else {
            json(ex, 404, obj("error", "unknown endpoint"));
        }
    }

    // ---- shop API

    private static void indexCategories(List<Object> categories, List<Long> ancestors) {
        for (Object o : categories) {
            Map<String, Object> c = obj(o);
            long id = num(c.get("id"));
            List<Long> path = new ArrayList<>(ancestors);
            path.add(id);
            categoryPath.put(id, path);
            categoryById.put(id, c);
            indexCategories(list(c.getOrDefault("categories", List.of())), path);
        }
    }

    private static List<Object> categories(List<Object> categories, String lang) {
        List<Object> out = new ArrayList<>();
        for (Object o : categories) {
            Map<String, Object> c = obj(o);
            Map<String, Object> json = obj("id", num(c.get("id")),
                "systemId", c.getOrDefault("systemId", uuid("category", c.get("id"))),
                "names", List.of(obj("Key", culture(lang), "Value", text(c.get("name"), lang))));
            if (c.containsKey("categories")) json.put("categories", categories(list(c.get("categories")), lang));
            out.add(json);
        }
        return out;
    }

    private static Map<String, Object> article(String artno) {
        for (Object o : list(shop.get("articles"))) {
            if (str(obj(o).get("id")).equals(artno)) return obj(o);
        }
        return null;
    }

    private static Map<String, Object> product(Map<String, Object> a, String lang) {
        List<Object> general = new ArrayList<>(List.of(
            field("_name", obj("value", text(a.get("title"), lang), "culture", culture(lang))),
            field("_description", obj("value", text(a.get("description"), lang), "culture", culture(lang))),
            field("_url", obj("value", a.get("url"))),
            field("gtin", obj("value", a.get("ean"))),
            field("brand", obj("value", a.get("brand"))),
            field("ActiveTechFields", obj("value", a.get("active"))),
            field("supplierId", obj("value", a.get("logo")))));
        List<Object> manuals = new ArrayList<>();
        for (Object m : list(a.getOrDefault("manuals", List.of()))) {
            manuals.add(obj("name", text(obj(m).get("name"), lang), "value", obj(m).get("file")));
        }
        if (!manuals.isEmpty()) general.add(obj("id", "product_manual_sheet", "fieldValues", manuals));
        List<Object> images = new ArrayList<>();
        for (Object i : list(a.get("images"))) images.add(obj("value", i));
        // the shop shows the article's active technical fields
        List<Object> technical = new ArrayList<>();
        Map<String, Object> tech = obj(a.get("tech"));
        for (String id : str(a.get("active")).split(",")) {
            if (tech.containsKey(id)) {
                technical.add(field(id, obj("value", text(tech.get(id), lang), "name", text(obj(shop.get("techFields")).get(id), lang), "culture", culture(lang))));
            }
        }
        Map<String, Object> json = obj("id", a.get("id"), "systemId", uuid("article", a.get("id")),
            "fieldGroups", List.of(obj("id", "General", "fields", general),
                obj("id", "Images", "fields", List.of(obj("id", "product_zoom_web_images", "fieldValues", images))),
                obj("id", "TechnicalInformation", "fields", technical)));
        if (a.containsKey("siblings")) json.put("siblingArticles", a.get("siblings"));
        return json;
    }

    private static Map<String, Object> field(String id, Map<String, Object> value) {
        return obj("id", id, "fieldValues", List.of(value));
    }

    /** Articles matching the phrase (all words, in title, brand, article number or EAN), categories and filters. */
    private static List<Map<String, Object>> match(Map<String, String> q, String lang) {
        String phrase = q.getOrDefault("searchphrase", "").trim().toLowerCase(Locale.ROOT);
        Map<String, Set<String>> filters = new HashMap<>();
        for (String f : q.getOrDefault("filters", "").split(",")) {
            int colon = f.indexOf(':');
            if (colon > 0) filters.computeIfAbsent(f.substring(0, colon), k -> new HashSet<>()).add(f.substring(colon + 1));
        }
        Set<String> categoryIds = new HashSet<>(Arrays.asList(q.getOrDefault("categoryids", "").split(",")));
        categoryIds.remove("");
        String main = q.getOrDefault("maincategoryid", "");
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Object o : list(shop.get("articles"))) {
            Map<String, Object> a = obj(o);
            String haystack = (text(a.get("title"), lang) + " " + a.get("brand") + " " + a.get("id") + " " + a.get("ean")).toLowerCase(Locale.ROOT);
            boolean ok = Arrays.stream(phrase.split("\\s+")).allMatch(w -> w.isEmpty() || w.equals("*") || haystack.contains(w));
            ok &= main.isEmpty() || inCategories(a, Set.of(main));
            ok &= categoryIds.isEmpty() || inCategories(a, categoryIds);
            for (Map.Entry<String, Set<String>> f : filters.entrySet()) {
                if (f.getKey().equals("category")) {
                    ok &= inCategories(a, f.getValue());
                } else {
                    ok &= f.getValue().contains(f.getKey().equals("brand") ? slug(str(a.get("brand"))) : slug(text(obj(a.get("tech")).get(f.getKey()), "sv")));
                }
            }
            if (ok) hits.add(a);
        }
        // an exact article number or EAN (a scanned code) comes first
        hits.sort(Comparator.comparing(a -> phrase.equals(a.get("id")) || phrase.equals(a.get("ean")) ? 0 : 1));
        return hits;
    }

    private static boolean inCategories(Map<String, Object> a, Set<String> ids) {
        for (Long id : categoryPath.getOrDefault(num(a.get("category")), List.of())) {
            if (ids.contains(id.toString())) return true;
        }
        return false;
    }

    private static void search(HttpExchange ex, Map<String, String> q, String lang) throws IOException {
        List<Map<String, Object>> hits = match(q, lang);
        int size = Math.max(1, intParam(q, "numberofresults", 20));
        int page = Math.max(1, intParam(q, "page", 1));
        List<Object> articles = new ArrayList<>();
        for (Map<String, Object> a : hits.subList(Math.min((page - 1) * size, hits.size()), Math.min(page * size, hits.size()))) {
            articles.add(obj("id", a.get("id"), "articleNumber", a.get("id"), "ean", a.get("ean"), "brand", a.get("brand"),
                "titles", obj("sv-SE", text(a.get("title"), "sv"), "nb-NO", text(a.get("title"), "no")),
                "image", list(a.get("images")).get(0), "url", a.get("url")));
        }
        json(ex, 200, obj("totalHits", hits.size(), "page", page, "numberOfResults", size, "articles", articles));
    }

    /** Filter groups over the given articles: categories first, then brand and the technical fields. */
    private static List<Object> filters(List<Map<String, Object>> hits, String lang) {
        Map<String, Map<String, String>> groups = new LinkedHashMap<>(); // key -> value -> shown name
        groups.put("category", new TreeMap<>());
        groups.put("brand", new TreeMap<>());
        for (String id : obj(shop.get("techFields")).keySet()) groups.put(id, new TreeMap<>());
        for (Map<String, Object> a : hits) {
            Map<String, Object> category = categoryById.get(num(a.get("category")));
            groups.get("category").put(str(category.get("id")), text(category.get("name"), lang));
            groups.get("brand").put(slug(str(a.get("brand"))), str(a.get("brand")));
            obj(a.get("tech")).forEach((id, value) -> groups.get(id).put(slug(text(value, "sv")), text(value, lang)));
        }
        Map<String, Object> names = obj("category", obj("sv", "Kategori", "no", "Kategori"), "brand", obj("sv", "Varumärke", "no", "Merke"));
        names.putAll(obj(shop.get("techFields")));
        List<Object> out = new ArrayList<>();
        groups.forEach((key, values) -> {
            List<Object> links = new ArrayList<>();
            values.forEach((value, name) -> links.add(obj("name", name, "attributes", obj("value", value))));
            if (!links.isEmpty()) out.add(obj("name", text(names.get(key), lang), "attributes", obj("filter-name", key), "links", links));
        });
        return out;
    }

    private static void recommendations(HttpExchange ex, String id, String lang) throws IOException {
        Map<String, Object> r = obj(shop.get("recommendations")).entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(id))
            .map(e -> obj(e.getValue())).findFirst().orElse(null);
        if (r == null) {
            json(ex, 404, obj("error", "no such category page"));
            return;
        }
        String session = UUID.randomUUID().toString();
        List<Object> products = new ArrayList<>();
        for (Object artno : list(r.get("articles"))) {
            Map<String, Object> a = article(str(artno));
            if (a == null) continue;
            List<Object> variants = new ArrayList<>();
            for (Object sibling : list(a.getOrDefault("siblings", List.of()))) {
                Map<String, Object> s = article(str(sibling));
                if (s != null) variants.add(recommended(s, lang, session));
            }
            Map<String, Object> p = recommended(a, lang, session);
            p.put("variants", variants);
            products.add(p);
        }
        json(ex, 200, obj("uri", "/HeadlessApi/CategoryPage/" + id, "systemId", id, "sessionId", session,
            "name", text(r.get("name"), lang), "images", List.of(), "products", products));
    }

    private static Map<String, Object> recommended(Map<String, Object> a, String lang, String session) {
        return obj("uri", "/HeadlessApi/getArticle?artno=" + a.get("id"), "articleId", a.get("id"), "name", text(a.get("title"), lang),
            "description", text(a.get("description"), lang), "images", List.of(list(a.get("images")).get(0)),
            "systemId", uuid("article", a.get("id")), "sessionId", session);
    }

    private static void mail(HttpExchange ex, String host) throws IOException {
        Map<String, Object> m = obj(Json.parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String to = str(m.get("MailTo"));
        if (!to.matches("[^@\\s]+@[^@\\s]+")) {
            json(ex, 400, obj("error", "MailTo is not an address"));
        } else if (to.toLowerCase(Locale.ROOT).endsWith("@fail.example")) {
            json(ex, 500, obj("error", "mail server refused " + to));
        } else {
            Map<String, Object> record = obj("received", Instant.now().toString(), "host", host);
            for (String k : List.of("MailFrom", "MailTo", "Subject", "Body", "IsHtml")) record.put(k, m.get(k));
            synchronized (StubServer.class) {
                Files.writeString(mailFile, Json.write(record) + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            json(ex, 200, obj("status", "sent"));
        }
    }

    // ---- Commerce Connector

    private static List<Object> countryItems(String key, String country) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(connector.get(key))) if (country.equals(obj(o).get("country"))) out.add(o);
        return out;
    }

    private static Map<String, Object> connectorResult(String key, List<Object> items, int total, int offset, int limit, String country) {
        Map<String, Object> group = obj("ResultGroupHeader", obj("GroupValue", country, "ResultAmount", items.size(),
            "ResultAmountTotal", String.valueOf(total), "ResultOffset", offset, "ResultLimit", String.valueOf(limit), "RequestGeoLocation", ""),
            key, items);
        return obj("getResult", List.of(obj(
            "ResultGroupsHeader", obj("SourceId", "stub", "SourceType", "Merchant", "Granularity", "Country", "ItemType", key,
                "IsError", "false", "ErrorMessage", "", "GroupKey", "Country", "GroupAmount", 1),
            "ResultGroups", List.of(group))));
    }

    private static Map<String, Object> contact(Map<String, Object> s) {
        return obj("Email", s.get("email"), "Phone", s.get("phone"), "Fax", "", "Website", s.get("website"));
    }

    private static Map<String, Object> offers(String ean, String status, String deeplink) {
        if (ean == null) return obj("Offers", List.of());
        String quantity = status.equals("1") ? "10" : status.equals("2") ? "2" : "0";
        return obj("Offers", List.of(obj("Ean", ean, "EanQuantity", 1, "Deeplink", deeplink,
            "AdditionalArticleNumbers", List.of(), "OfferPriceInfo", List.of(), "OfferOrderInfo", List.of(),
            "AvailabilityInfo", List.of(obj("DeliveryTime", status.equals("3") ? "7" : "0", "Quantity", quantity, "Status", status)))));
    }

    private static Map<String, Object> store(Map<String, Object> s, String ean, String status) {
        return obj("Id", s.get("id"), "CustomId", s.get("id"), "Name", s.get("name"), "Priority", "0",
            "Currency", s.get("country").equals("no") ? "NOK" : "SEK",
            "ContactInfo", List.of(contact(s)),
            "GeoInfo", List.of(obj("Lat", str(s.get("lat")), "Lng", str(s.get("lng")), "Distance", "0")),
            "AddressInfo", List.of(obj("Street", s.get("street"), "Street2", "", "Postcode", s.get("postcode"), "City", s.get("city"),
                "Country", str(s.get("country")).toUpperCase(Locale.ROOT))),
            "OfferInfo", offers(ean, status, ""));
    }

    private static Map<String, Object> onlineShop(Map<String, Object> s, String ean, String status) {
        return obj("Id", s.get("id"), "Name", s.get("name"), "Description", s.get("website"), "IsMobileReady", "true", "Logos", "",
            "Priority", "0", "Currency", s.get("country").equals("no") ? "NOK" : "SEK", "ContactInfo", List.of(contact(s)),
            "OfferInfo", offers(ean, status, str(s.get("deeplink")).replace("{ean}", ean)));
    }

    // ---- helpers

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) return out;
        // unencoded non-ASCII reaches the server as single bytes; read them back as UTF-8
        if (raw.chars().anyMatch(c -> c > 127 && c < 256)) raw = new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq).toLowerCase(Locale.ROOT), decode(pair.substring(eq + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static int intParam(Map<String, String> q, String key, int fallback) {
        try {
            return Integer.parseInt(q.getOrDefault(key, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String culture(String lang) {
        return lang.equals("no") ? "nb-NO" : "sv-SE";
    }

    /** A text of the data: a plain string, or {"sv": ..., "no": ...}. */
    private static String text(Object value, String lang) {
        return value instanceof Map ? str(obj(value).get(lang)) : str(value);
    }

    private static String slug(String s) {
        String ascii = java.text.Normalizer.normalize(s.toLowerCase(Locale.ROOT), java.text.Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
        return ascii.replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    private static String uuid(String kind, Object id) {
        return UUID.nameUUIDFromBytes((kind + ":" + id).getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static void json(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : Long.parseLong(str(o));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    /** A small JSON reader and writer: objects become LinkedHashMaps, arrays Lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String text) {
            Json p = new Json(text);
            Object value = p.value();
            p.space();
            if (p.i != text.length()) throw p.error("trailing text");
            return value;
        }

        private Object value() {
            space();
            if (i >= s.length()) throw error("unexpected end");
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (peek('}')) return m;
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    m.put(key, value());
                    space();
                } while (peek(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (peek(']')) return l;
                do {
                    l.add(value());
                    space();
                } while (peek(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw error("unexpected character");
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (i < s.length() && s.charAt(i) != '"') {
                char c = s.charAt(i++);
                if (c == '\\') {
                    char e = s.charAt(i++);
                    if (e == 'u') {
                        b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                        i += 4;
                    } else {
                        b.append("\"\\/\b\f\n\r\t".charAt("\"\\/bfnrt".indexOf(e)));
                    }
                } else {
                    b.append(c);
                }
            }
            expect('"');
            return b.toString();
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean peek(char c) {
            space();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw error("expected '" + c + "'");
            i++;
        }

        private IllegalArgumentException error(String what) {
            return new IllegalArgumentException("JSON: " + what + " at " + i);
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(o, b);
            return b.toString();
        }

        private static void write(Object o, StringBuilder b) {
            if (o instanceof Map) {
                b.append('{');
                String sep = "";
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    b.append(sep);
                    write(String.valueOf(e.getKey()), b);
                    b.append(':');
                    write(e.getValue(), b);
                    sep = ",";
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                String sep = "";
                for (Object v : (List<?>) o) {
                    b.append(sep);
                    write(v, b);
                    sep = ",";
                }
                b.append(']');
            } else if (o instanceof String) {
                b.append('"');
                for (char c : ((String) o).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else {
                b.append(o); // numbers, booleans, null
            }
        }
    }
}
