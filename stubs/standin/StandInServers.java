// Stand-in for the Google Books API and the app's web services (Amazon offers, votes, reports), which can't be had here; the class comment says what it does.
package standin;

import com.google.firebase.database.FirebaseDatabase;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands in for the outside web services the app calls, all on one HTTP server on 127.0.0.1
 * (port: system property "standin.port", default 8089; 0 picks a free one):
 * - the Google Books API's volume search, GET /books/v1/volumes, over books-catalogue.json
 *   (system property "standin.catalogue"), and the covers its volumes link to;
 * - the Amazon-offer web service, GET /amazon?author=&title=, over the same catalogue;
 * - the vote web service, GET /vote?query=&language=: the best-scored book of
 *   votes-agg/language/query key in the Realtime Database;
 * - the report web service, GET /report?userId=&adUid=&ticket=&reason=, which records reports.
 * start() sets the system property "books.api.root", which BookFinder uses as its root URL.
 */
public final class StandInServers {

    /** The reports received, each as its request's parameters. */
    public static final List<Map<String, String>> REPORTS = new CopyOnWriteArrayList<>();


    private static final Pattern TERM = Pattern.compile("(?:(intitle|inauthor|inpublisher|isbn):)?(\"[^\"]*\"?|[^\\s+\"]+)");
    private static final String SERVER = "standin.server";
    private static HttpServer server;
    private static JsonObject catalogue;

    private StandInServers() {
    }

    /** Starts the server once and returns its root URL, e.g. "http://127.0.0.1:8089/". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            try (Reader reader = Files.newBufferedReader(Paths.get(System.getProperty("standin.catalogue", "stubs/standin/books-catalogue.json")))) {
                catalogue = JsonParser.parseReader(reader).getAsJsonObject();
            }
            // A server started by an earlier copy of this class (another test sandbox's class
            // loader) gives up the port.
            HttpServer earlier = (HttpServer) System.getProperties().get(SERVER);
            if (earlier != null) {
                earlier.stop(0);
            }
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("standin.port", 8089)), 0);
            server.createContext("/books/v1/volumes", StandInServers::volumes);
            server.createContext("/books/v1/covers/", StandInServers::cover);
            server.createContext("/amazon", StandInServers::amazon);
            server.createContext("/vote", StandInServers::vote);
            server.createContext("/report", StandInServers::report);
            server.start();
            System.getProperties().put(SERVER, server);
            System.setProperty("books.api.root", root());
        }
        return root();
    }

    public static String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private static void volumes(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String key = params.get("key");
        String id = exchange.getRequestURI().getPath().replaceFirst("^/books/v1/volumes/?", "");
        String q = params.getOrDefault("q", "");
        if (!id.isEmpty()) {
            JsonObject volume = volume(id);
            if (volume == null) {
                error(exchange, 404, "The volume ID could not be found.");
            } else {
                send(exchange, 200, output(volume, null));
            }
        } else if (key == null || !catalogue.getAsJsonArray("keys").contains(new JsonPrimitive(key))) {
            error(exchange, 403, "The API key is not valid or its daily limit is exceeded.");
        } else if (q.trim().isEmpty()) {
            error(exchange, 400, "Missing query.");
        } else {
            List<String[]> terms = new ArrayList<>();
            String text = null;
            // Only the intitle, inauthor, inpublisher and isbn prefixes are recognised. Any other
            // prefix, such as subject:, fails the prefix group, so the whole token, prefix
            // included, is matched as plain words. The Google Books API filters on subject as
            // well.
            for (Matcher m = TERM.matcher(q); m.find(); ) {
                terms.add(new String[]{m.group(1) == null ? "" : m.group(1), m.group(2)});
                if (m.group(1) == null && text == null) {
                    text = m.group(2);
                }
            }
            List<JsonObject> found = new ArrayList<>();
            // Hits keep catalogue order, and parameters such as orderBy, langRestrict and filter
            // are ignored, whereas the Google Books API sorts by relevance by default and applies
            // those parameters.
            for (JsonElement element : catalogue.getAsJsonArray("volumes")) {
                if (matches(element.getAsJsonObject().getAsJsonObject("volumeInfo"), terms)) {
                    found.add(element.getAsJsonObject());
                }
            }
            int start = Math.min(found.size(), Integer.parseInt(params.getOrDefault("startIndex", "0")));
            // maxResults is used with no upper bound, while the Google Books API accepts at most
            // 40 and rejects larger values.
            int end = Math.min(found.size(), start + Integer.parseInt(params.getOrDefault("maxResults", "10")));
            JsonObject answer = new JsonObject();
            answer.addProperty("kind", "books#volumes");
            answer.addProperty("totalItems", found.size());
            if (end > start) {
                JsonArray items = new JsonArray();
                for (JsonObject volume : found.subList(start, end)) {
                    items.add(output(volume, text));
                }
                answer.add("items", items);
            }
            send(exchange, 200, answer);
        }
    }

    /** Every term must be found in its field: a word as a whole word, a quoted phrase as a whole. */
    private static boolean matches(JsonObject info, List<String[]> terms) {
        for (String[] term : terms) {
            String field;
            switch (term[0]) {
                case "intitle":
                    field = string(info, "title");
                    break;
                case "inauthor":
                    field = info.get("authors").toString();
                    break;
                case "inpublisher":
                    field = string(info, "publisher");
                    break;
                case "isbn":
                    field = "";
                    for (JsonElement identifier : info.getAsJsonArray("industryIdentifiers")) {
                        field += " " + string(identifier.getAsJsonObject(), "identifier");
                    }
                    term[1] = term[1].replace("-", "");
                    break;
                default:
                    field = string(info, "title") + " " + info.get("authors") + " " + string(info, "publisher") + " "
                            + string(info, "description") + " " + info.get("categories");
            }
            if (!contains(field, term[1])) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(String text, String words) {
        String wanted = normal(words);
        return wanted.isEmpty() || (" " + normal(text) + " ").contains(" " + wanted + " ");
    }

    /** Lower case, without accents, words separated by one space. */
    private static String normal(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static String string(JsonObject object, String member) {
        return object.has(member) ? object.get(member).getAsString() : "";
    }

    private static JsonObject volume(String id) {
        for (JsonElement element : catalogue.getAsJsonArray("volumes")) {
            if (string(element.getAsJsonObject(), "id").equals(id)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /** The volume as the API gives it: cover links, its own link and, for a search, the sentence of its description that holds the search text. */
    private static JsonObject output(JsonObject volume, String text) {
        JsonObject out = volume.deepCopy();
        JsonObject info = out.getAsJsonObject("volumeInfo");
        String id = string(volume, "id");
        JsonObject imageLinks = new JsonObject();
        // Cover links lead back to the PNGs this server draws, not to the image hosts the Google
        // Books API links to.
        imageLinks.addProperty("smallThumbnail", root() + "books/v1/covers/" + id + ".png");
        imageLinks.addProperty("thumbnail", root() + "books/v1/covers/" + id + ".png");
        info.add("imageLinks", imageLinks);
        info.addProperty("canonicalVolumeLink", root() + "books/v1/volumes/" + id);
        if (text != null) {
            // The snippet is one whole sentence of the description as plain text, whereas the
            // API's textSnippet is a short excerpt that can carry HTML markup and entities.
            for (String sentence : string(info, "description").split("(?<=[.!?])\\s+")) {
                if (contains(sentence, text)) {
                    JsonObject searchInfo = new JsonObject();
                    searchInfo.addProperty("textSnippet", sentence);
                    out.add("searchInfo", searchInfo);
                    break;
                }
            }
        }
        return out;
    }

    /** A plain cover in a colour of the volume's own. */
    private static void cover(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceFirst("^/books/v1/covers/(.*)\\.png$", "$1");
        if (volume(id) == null) {
            error(exchange, 404, "No cover.");
            return;
        }
        BufferedImage image = new BufferedImage(128, 192, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(id.hashCode() & 0x7F7F7F));
        graphics.fillRect(0, 0, 128, 192);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(16, 32, 96, 40);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    /** The offer for the first volume on sale whose authors and title hold the ones asked; {} if none. */
    private static void amazon(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        JsonObject offer = new JsonObject();
        for (JsonElement element : catalogue.getAsJsonArray("volumes")) {
            JsonObject info = element.getAsJsonObject().getAsJsonObject("volumeInfo");
            JsonObject price = element.getAsJsonObject().getAsJsonObject("saleInfo").getAsJsonObject("listPrice");
            if (price != null && contains(info.get("authors").toString(), params.getOrDefault("author", ""))
                    && contains(string(info, "title"), params.getOrDefault("title", ""))) {
                List<String> authors = new ArrayList<>();
                info.getAsJsonArray("authors").forEach(author -> authors.add(author.getAsString()));
                offer.addProperty("title", string(info, "title"));
                offer.addProperty("authors", String.join(", ", authors));
                offer.addProperty("lowestPrice", String.format(Locale.ROOT, "%.2f %s", price.get("amount").getAsDouble(), string(price, "currencyCode")));
                offer.addProperty("linkUrl", root() + "books/v1/volumes/" + string(element.getAsJsonObject(), "id"));
                break;
            }
        }
        send(exchange, 200, offer);
    }

    /** {"book": ...} with the book of the highest positive score voted for the query, or {}. */
    private static void vote(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        // The query's key, as the app makes it (StringUtils.generateFirebasePath)
        String query = params.getOrDefault("query", "").toLowerCase(Locale.getDefault())
                .replace(".", "").replace("\"", "").replaceAll("[#\\[\\]]", " ").trim();
        query = query.substring(0, Math.min(300, query.length()));
        Object node = FirebaseDatabase.getInstance().value("votes-agg/" + params.get("language") + "/" + query);
        Map<?, ?> best = null;
        long bestScore = 0;
        if (node instanceof Map) {
            for (Object value : ((Map<?, ?>) node).values()) {
                if (value instanceof Map && ((Map<?, ?>) value).get("score") instanceof Number) {
                    long score = ((Number) ((Map<?, ?>) value).get("score")).longValue();
                    if (score > bestScore) {
                        best = (Map<?, ?>) value;
                        bestScore = score;
                    }
                }
            }
        }
        JsonObject answer = new JsonObject();
        if (best != null) {
            answer.add("book", new Gson().toJsonTree(best.get("book")));
        }
        send(exchange, 200, answer);
    }

    private static void report(HttpExchange exchange) throws IOException {
        REPORTS.add(params(exchange));
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "OK");
        send(exchange, 200, answer);
    }

    private static Map<String, String> params(HttpExchange exchange) {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** An error as Google's APIs give it. */
    private static void error(HttpExchange exchange, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject answer = new JsonObject();
        answer.add("error", error);
        send(exchange, code, answer);
    }

    private static void send(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
