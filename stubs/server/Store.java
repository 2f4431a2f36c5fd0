// Stand-in of the app's backend: the in-memory data, seeded from seed.json.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The collections ("users", "orgs", "departments", "employees", "groups", ...) as lists of JSON objects
 * by name, with small helpers to find, filter and insert rows. Not thread-safe on its own: the server
 * runs one call at a time.
 */
public class Store {
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final Map<String, List<JsonObject>> tables = new LinkedHashMap<>();

    /** Reads stubs/server/seed.json below the working directory, else server/seed.json from the classpath. */
    public static Store loadSeed() {
        try {
            Path file = Paths.get("stubs", "server", "seed.json");
            if (Files.isRegularFile(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    return new Store(JsonParser.parseReader(r).getAsJsonObject());
                }
            }
            InputStream in = Store.class.getResourceAsStream("/server/seed.json");
            if (in == null) {
                throw new IllegalStateException("seed.json not found (stubs/server/seed.json or classpath server/seed.json)");
            }
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return new Store(JsonParser.parseReader(r).getAsJsonObject());
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read seed.json", e);
        }
    }

    /** Every array at the top level of the seed becomes a collection of that name. */
    public Store(JsonObject seed) {
        for (Map.Entry<String, JsonElement> e : seed.entrySet()) {
            if (!e.getValue().isJsonArray()) {
                continue;
            }
            List<JsonObject> rows = list(e.getKey());
            for (JsonElement row : e.getValue().getAsJsonArray()) {
                rows.add(row.getAsJsonObject());
            }
        }
    }

    /** The named collection; created empty when it does not exist yet. */
    public List<JsonObject> list(String name) {
        List<JsonObject> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(name, rows);
        }
        return rows;
    }

    /** First row whose field equals the value (numbers compare by value, strings exactly), or null. */
    public JsonObject find(String name, String field, Object value) {
        for (JsonObject row : list(name)) {
            if (matches(row.get(field), value)) {
                return row;
            }
        }
        return null;
    }

    /** First row whose two fields equal the two values, or null. */
    public JsonObject find(String name, String field, Object value, String field2, Object value2) {
        for (JsonObject row : filter(name, field, value)) {
            if (matches(row.get(field2), value2)) {
                return row;
            }
        }
        return null;
    }

    /** All rows whose field equals the value. */
    public List<JsonObject> filter(String name, String field, Object value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject row : list(name)) {
            if (matches(row.get(field), value)) {
                out.add(row);
            }
        }
        return out;
    }

    /** Adds the row; when idField is given and the row has no value there, assigns the next free id. */
    public JsonObject insert(String name, String idField, JsonObject row) {
        if (idField != null && (!row.has(idField) || row.get(idField).isJsonNull() || num(row, idField) == 0)) {
            row.addProperty(idField, nextId(name, idField));
        }
        list(name).add(row);
        return row;
    }

    /** One more than the largest value of idField in the collection (1 for an empty one). */
    public long nextId(String name, String idField) {
        long max = 0;
        for (JsonObject row : list(name)) {
            max = Math.max(max, num(row, idField));
        }
        return max + 1;
    }

    public static boolean matches(JsonElement e, Object value) {
        if (e == null || e.isJsonNull()) {
            return value == null;
        }
        if (value == null || !e.isJsonPrimitive()) {
            return false;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (value instanceof JsonPrimitive) {
            JsonPrimitive v = (JsonPrimitive) value;
            value = v.isNumber() ? v.getAsNumber() : v.isBoolean() ? (Object) v.getAsBoolean() : v.getAsString();
        }
        if (value instanceof Number || p.isNumber()) {
            try {
                return new BigDecimal(p.getAsString()).compareTo(new BigDecimal(value.toString())) == 0;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return p.getAsString().equals(value.toString());
    }

    /** The field as a string; null when absent or JSON null. */
    public static String str(JsonObject o, String field) {
        if (o == null || !o.has(field) || o.get(field).isJsonNull()) {
            return null;
        }
        JsonElement e = o.get(field);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /** The field as a long; 0 when absent, JSON null or not a number. */
    public static long num(JsonObject o, String field) {
        String s = str(o, field);
        if (s == null || s.isEmpty()) {
            return 0;
        }
        try {
            return new BigDecimal(s).longValue();
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean bool(JsonObject o, String field) {
        return "true".equalsIgnoreCase(str(o, field)) || "Y".equalsIgnoreCase(str(o, field));
    }

    public static JsonObject obj(JsonObject o, String field) {
        return o != null && o.has(field) && o.get(field).isJsonObject() ? o.getAsJsonObject(field) : null;
    }

    /** A deep copy without the named fields (e.g. a user without its password). */
    public static JsonObject copyWithout(JsonObject o, String... drop) {
        JsonObject c = o.deepCopy();
        for (String f : drop) {
            c.remove(f);
        }
        return c;
    }

    public static JsonArray array(List<JsonObject> rows, String... drop) {
        JsonArray a = new JsonArray();
        for (JsonObject row : rows) {
            a.add(drop.length == 0 ? row.deepCopy() : copyWithout(row, drop));
        }
        return a;
    }

    public static String formatDate(Date d) {
        return new SimpleDateFormat(DATE_FORMAT).format(d);
    }

    public static String now() {
        return formatDate(new Date());
    }
}
