/*
 * Stand-in for the offers web service, which cannot be had here: serves the paths of
 * au.com.velrerex.ServiceURL on this machine, computing each answer from offers.json beside it.
 */
package offersservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves JSON over HTTP on the loopback address: startForApp builds one server per JVM and
 * publishes its base URL in offers.domain, handle turns each /v1/ path into a filter over the
 * arrays loaded from offers.json, and stopForApp shuts the server down.
 */
public class OffersServer implements HttpHandler {
    private static final Pattern CATEGORY_OFFERS = Pattern.compile("offers/categories/(\\d+)/offers/search");
    private static final Pattern FIND_OFFER = Pattern.compile("offers/findoffer/(\\d+)");

    private static final String RUNNING = "offers.server";

    private final JSONArray categories, regions, offers;
    private final HttpServer server;

    private OffersServer(int port) throws IOException, JSONException {
        InputStream in = OffersServer.class.getResourceAsStream("offers.json");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        in.transferTo(data);
        JSONObject all = new JSONObject(data.toString("UTF-8"));
        categories = all.getJSONArray("Categories");
        regions = all.getJSONArray("Regions");
        offers = all.getJSONArray("Offers");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/", this);
        server.start();
    }

    /**
     * Starts a server and points ServiceURL at it (-Doffers.domain), on the port of the one before
     * if any. The running server is kept in the system properties, which all class loaders share.
     */
    public static synchronized void startForApp() throws IOException, JSONException {
        if (System.getProperties().get(RUNNING) == null) {
            String domain = System.getProperty("offers.domain");
            // A domain already set, such as one ending in :51234/v1/, gives port 51234 so that it
            // keeps working; with none, port 0 lets the system pick a free port.
            int port = domain == null ? 0 : Integer.parseInt(domain.replaceAll(".*:(\\d+)/.*", "$1"));
            OffersServer offersServer = new OffersServer(port);
            System.getProperties().put(RUNNING, offersServer.server);
            System.setProperty("offers.domain", "http://localhost:" + offersServer.server.getAddress().getPort() + "/v1/");
        }
    }

    public static synchronized void stopForApp() {
        HttpServer running = (HttpServer) System.getProperties().remove(RUNNING);
        if (running != null) {
            running.stop(0);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/v1/".length());
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        Object answer;
        try {
            answer = answer(path, query);
        } catch (JSONException | RuntimeException e) {
            // A bad number in the query or a missing field in the data throws and ends as null, so
            // it gets the same empty 404 as an unknown path or offer id.
            answer = null;
        }
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        String encodings = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (body.length > 0 && encodings != null && encodings.contains("gzip")) {
            // Compressed as asked, as a web server does
            ByteArrayOutputStream compressed = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(compressed)) {
                gzip.write(body);
            }
            body = compressed.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        // A length of -1 tells HttpServer that no body follows.
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    Object answer(String path, Map<String, String> query) throws JSONException {
        Matcher matcher;
        if (path.equals("regions")) {
            return regions;
        } else if (path.equals("offers/categories")) {
            return countedCategories(new HashMap<String, String>());
        } else if (path.equals("offers/categories/search")) {
            return countedCategories(query);
        } else if ((matcher = CATEGORY_OFFERS.matcher(path)).matches()) {
            query.put("categoryId", matcher.group(1));
            return listed(query);
        } else if (path.equals("offers/search")) {
            return listed(query);
        } else if ((matcher = FIND_OFFER.matcher(path)).matches()) {
            for (int i = 0; i < offers.length(); i++) {
                if (offers.getJSONObject(i).getInt("ID") == Integer.parseInt(matcher.group(1))) {
                    return offers.getJSONObject(i);
                }
            }
        }
        return null;
    }

    /** Every category, each with the number of offers in it or its sub-categories for the filter. */
    private JSONArray countedCategories(Map<String, String> filter) throws JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
            int count = 0;
            for (int j = 0; j < offers.length(); j++) {
                JSONObject offer = offers.getJSONObject(j);
                if (matches(offer, filter) && inCategory(offer, category.getInt("ID"))) {
                    count++;
                }
            }
            answer.put(category.put("OfferCount", count));
        }
        return answer;
    }

    /** The offers that match the query, as a list answer: no long description. */
    private JSONArray listed(Map<String, String> query) throws JSONException {
        JSONArray answer = new JSONArray();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject offer = offers.getJSONObject(i);
            if (matches(offer, query)) {
                answer.put(new JSONObject(offer.toString()).put("LongDescription", JSONObject.NULL));
            }
        }
        return answer;
    }

    private boolean matches(JSONObject offer, Map<String, String> query) throws JSONException {
        String state = query.get("state");
        String regionId = query.get("regionId");
        String categoryId = query.get("categoryId");
        String text = query.get("q");
        if (state != null && !state.equalsIgnoreCase(offer.getString("State"))
                || regionId != null && offer.getInt("RegionId") != Integer.parseInt(regionId)
                || categoryId != null && !inCategory(offer, Integer.parseInt(categoryId))) {
            return false;
        }
        if (text != null) {
            String words = (offer.getString("Title") + " " + offer.getString("ShortDescription") + " "
                    + offer.getString("DiscountBenefit") + " " + offer.getString("SuburbTown")).toLowerCase(Locale.ROOT);
            if (!words.contains(text.trim().toLowerCase(Locale.ROOT))) {
                return false;
            }
        }
        if (query.containsKey("lat")) {
            double latitude = Double.parseDouble(query.get("lat")), longitude = Double.parseDouble(query.get("lon"));
            double latitudeSpan = Double.parseDouble(query.get("latD")), longitudeSpan = Double.parseDouble(query.get("lonD"));
            // The box is centred on lat and lon, with latD and lonD as its full spans: lat -37
            // with latD 2 admits offers from -38 to -36.
            return Math.abs(offer.getDouble("Latitude") - latitude) <= Math.abs(latitudeSpan) / 2
                    && Math.abs(offer.getDouble("Longitude") - longitude) <= Math.abs(longitudeSpan) / 2;
        }
        return true;
    }

    /**
     * True when the offer is in the category: its CategoryId is the top-level category, the one
     * the map's pins and filter use, and SubCategoryId the one Browse lists it under.
     */
    private boolean inCategory(JSONObject offer, int categoryId) throws JSONException {
        return offer.getInt("CategoryId") == categoryId || offer.getInt("SubCategoryId") == categoryId;
    }
}
