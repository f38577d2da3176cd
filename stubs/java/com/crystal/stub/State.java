// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * All state of the stand-in, in memory. Each stubs/data/NAME.json seed file is
 * {"_comment":…, "data": [ … ] | { … }}: an array becomes list(NAME), an object becomes
 * object(NAME). Lists hold the records as gson JsonObjects (unset values are JSON null) and are
 * changed in place. Requests are handled one at a time while holding this object's lock.
 */
public class State {

    public static final int PAGE_SIZE = 10;

    private final Map<String, List<JsonObject>> lists = new HashMap<>();
    private final Map<String, JsonObject> objects = new HashMap<>();

    /** Seed from the system property stub.data, else stubs/data under the working directory. */
    public State() {
        this(new File(System.getProperty("stub.data", "stubs/data")));
    }

    public State(File dataDir) {
        File[] files = dataDir.listFiles((d, n) -> n.endsWith(".json"));
        if (files == null)
            throw new IllegalStateException("No seed folder: " + dataDir.getAbsolutePath());
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName().substring(0, f.getName().length() - ".json".length());
            JsonElement data;
            try {
                data = JsonParser.parseString(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("data");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            if (data.isJsonArray()) {
                List<JsonObject> l = list(name);
                for (JsonElement e : data.getAsJsonArray())
                    l.add(e.getAsJsonObject());
            } else {
                objects.put(name, data.getAsJsonObject());
            }
        }
    }

    /** The live list of that name (created empty when there is none). */
    public List<JsonObject> list(String name) {
        return lists.computeIfAbsent(name, k -> new ArrayList<>());
    }

    /** The live object of that name (created empty when there is none). */
    public JsonObject object(String name) {
        return objects.computeIfAbsent(name, k -> new JsonObject());
    }

    /** The first record of the list whose key has that text, or null. */
    public JsonObject find(String list, String key, String value) {
        for (JsonObject o : list(list)) {
            if (str(o, key).equals(value))
                return o;
        }
        return null;
    }

    /** Count of stored attachments of a record (or plan) for one Source ("0"-"5"). */
    public int attCount(String sampleLedgerId, String source) {
        int n = 0;
        for (JsonObject a : list("attachments")) {
            if (str(a, "SampleLedgerId").equals(sampleLedgerId) && str(a, "Source").equals(source))
                n++;
        }
        return n;
    }

    // ---- sample records, plans and projects (shared by the list areas) ----

    /** Row keys sent as JSON null when unset (the screens test for "null"). */
    private static final List<String> NULL_KEYS = Arrays.asList("Barcode", "QyLocate", "JzLocate", "StLocate",
            "CmLocate", "XcLocate", "SjGcZyl");
    /** Attachment count keys, indexed by their Source. */
    private static final List<String> ATT_KEYS = Arrays.asList("", "QyAttNum", "JlAttNum", "StAttNum", "CmAttNum",
            "XcAttNum");

    /**
     * An online list row of those keys: an *AttNum is the record's attachment count for its Source,
     * an unset NULL_KEYS key is JSON null, any other unset key "".
     */
    public JsonObject row(JsonObject rec, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys) {
            int source = ATT_KEYS.indexOf(k);
            if (source > 0)
                r.addProperty(k, attCount(str(rec, "Id"), String.valueOf(source)));
            else if (str(rec, k).isEmpty())
                r.add(k, NULL_KEYS.contains(k) ? JsonNull.INSTANCE : new JsonPrimitive(""));
            else
                r.add(k, rec.get(k));
        }
        return r;
    }

    /** ReturnData for one page of the rows matching the filter, sorted by the sort keys, as row(keys). */
    public JsonObject rowPage(List<JsonObject> all, Predicate<JsonObject> filter, String currentPage,
            String[] sortKeys, String... keys) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject o : sorted(all, sortKeys)) {
            if (filter.test(o))
                rows.add(row(o, keys));
        }
        return page(rows, currentPage);
    }

    /** Whether a sample record other than the one with that Id holds the barcode. */
    public boolean usedElsewhere(String barcode, String id) {
        for (JsonObject o : list("samples")) {
            if (barcode.equals(str(o, "Barcode")) && !id.equals(str(o, "Id")))
                return true;
        }
        return false;
    }

    /** The project of a sample or plan (its PubProId), or null. */
    public JsonObject project(JsonObject rec) {
        return find("projects", "Id", str(rec, "PubProId"));
    }

    /** Whether orgId is set and holds that role (SgOrgId, JlOrgId, StOrgIds: comma-joined) in the project. */
    public static boolean role(JsonObject project, String roleKey, String orgId) {
        return project != null && !orgId.isEmpty() && Arrays.asList(str(project, roleKey).split(",")).contains(orgId);
    }

    /** Whether orgId holds any role in the project. */
    public static boolean anyRole(JsonObject project, String orgId) {
        return role(project, "SgOrgId", orgId) || role(project, "JlOrgId", orgId) || role(project, "StOrgIds", orgId);
    }

    /** A new record Id (upper-case GUID, as the seed's). */
    public static String newId() {
        return UUID.randomUUID().toString().toUpperCase();
    }

    // ---- values ----

    /** The key's text; "" when missing or JSON null. */
    public static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    /** A new object of those keys' texts (str) in the record. */
    public static JsonObject strings(JsonObject rec, String... keys) {
        JsonObject r = new JsonObject();
        for (String k : keys)
            r.addProperty(k, str(rec, k));
        return r;
    }

    /** Server time, yyyy-MM-dd HH:mm:ss. */
    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** The UserInfo parameter ({"Uid","OrgId","OrgType"}) as an object; empty when not JSON. */
    public static JsonObject userInfo(String json) {
        try {
            JsonElement e = JsonParser.parseString(json);
            if (e.isJsonObject())
                return e.getAsJsonObject();
        } catch (RuntimeException ignored) {
        }
        return new JsonObject();
    }

    /** A copy of the rows sorted by the keys' text (a stable order for paging). */
    public static List<JsonObject> sorted(List<JsonObject> rows, String... keys) {
        List<JsonObject> r = new ArrayList<>(rows);
        Comparator<JsonObject> c = (a, b) -> 0;
        for (String k : keys)
            c = c.thenComparing(o -> str(o, k));
        r.sort(c);
        return r;
    }

    // ---- envelope ----

    /** {"ReturnType":1,"ReturnMessage":message,"ReturnData":data or {}}. */
    public static JsonObject ok(String message, JsonObject data) {
        JsonObject o = new JsonObject();
        o.addProperty("ReturnType", 1);
        o.addProperty("ReturnMessage", message);
        o.add("ReturnData", data != null ? data : new JsonObject());
        return o;
    }

    /** {"ReturnType":0,"ReturnMessage":message,"ReturnData":{},"message":message}. */
    public static JsonObject fail(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ReturnType", 0);
        o.addProperty("ReturnMessage", message);
        o.add("ReturnData", new JsonObject());
        o.addProperty("message", message);
        return o;
    }

    /**
     * ReturnData for one page: {"Total": all rows, "Rows": the rows of 1-based currentPage, 10 a
     * page}. A page past the end has empty Rows; a page that is not a number counts as 1.
     */
    public static JsonObject page(List<JsonObject> rows, String currentPage) {
        int p;
        try {
            p = Integer.parseInt(currentPage.trim());
        } catch (RuntimeException e) {
            p = 1;
        }
        if (p < 1)
            p = 1;
        long from = (long) (p - 1) * PAGE_SIZE;
        List<JsonObject> part = from >= rows.size() ? new ArrayList<>()
                : rows.subList((int) from, (int) Math.min(from + PAGE_SIZE, rows.size()));
        return data(rows.size(), part);
    }

    /** ReturnData for an unpaged list: {"Total": n, "Rows": rows}. */
    public static JsonObject rows(List<JsonObject> rows) {
        return data(rows.size(), rows);
    }

    private static JsonObject data(int total, List<JsonObject> rows) {
        JsonArray a = new JsonArray();
        for (JsonObject r : rows)
            a.add(r);
        JsonObject d = new JsonObject();
        d.addProperty("Total", total);
        d.add("Rows", a);
        return d;
    }
}
