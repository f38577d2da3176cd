// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 脱机下载 and 脱机上传: the records a role works on offline, their
 * download, and the uploads that apply the offline barcodes, locations and times to list("samples").
 * An upload is all or nothing: every item is checked before any record changes.
 */
public class OfflineMethods {

    /** The id list of "and Sgms_SgzlJyDetails.Id in('a','b')"; the text itself is never run. */
    private static final Pattern IDS = Pattern.compile("\\bin\\s*\\(([^)]*)\\)", Pattern.CASE_INSENSITIVE);

    private static final Pattern LOCATE = Pattern.compile("-?\\d+(\\.\\d+)?,-?\\d+(\\.\\d+)?");

    /** The keys OfflineDownload reads from each download row. */
    private static final String[] DOWNLOAD_KEYS = { "Id", "SgzlJy", "Code", "ProName",
            "ThingSubName", "SrcType", "JcType", "JyData", "ProDivName", "JcdwMark", "DetectCaseId",
            "DetectCaseName", "ProSgBw", "WtYpInfo", "Barcode", "IsJz", "JzRen", "JzLocate",
            "JzLocateDateTime", "QyRen", "QyLocate", "QyLocateDateTime", "CmRen", "CmLocate",
            "CmLocateDateTime", "StRen", "StLocate", "StLocateDateTime", "SyState", "ZfYy", "State", "IsNeedJz",
            "IsNeedCm" };

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("GetSGZlJyOfflineListDataForPage", c -> {
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject s : records(st, State.userInfo(c.param("strUserInfo")))) {
                rows.add(State.strings(s, "Id", "Code", "ProName", "DetectCaseName", "ProDivName", "ProSgBw"));
            }
            return State.ok("", State.page(rows, c.param("strCurrentPage")));
        });

        server.method("GetSGZlJyOfflineListDataByCondition", c -> {
            JsonObject user = State.userInfo(c.param("strUserInfo"));
            String condition = c.param("strCondition").trim();
            Set<String> ids = null;
            if (!condition.isEmpty()) {
                Matcher m = IDS.matcher(condition);
                if (!m.find())
                    return State.fail("下载条件无效！");
                ids = new HashSet<>();
                for (String id : m.group(1).split(","))
                    ids.add(id.replace("'", "").trim());
            }
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject s : records(st, user)) {
                if (ids != null && !ids.contains(State.str(s, "Id")))
                    continue;
                JsonObject r = State.strings(s, DOWNLOAD_KEYS);
                r.addProperty("UpState", "0");
                r.addProperty("Uid", State.str(user, "Uid"));
                rows.add(r);
            }
            return State.ok("", State.rows(rows));
        });

        // 取样 (Barcode, Qy*) and 拆模 (Cm*) of a construction company.
        server.method("UpOfflineQyData", c -> upload(st, c.param("strQyData"), (s, item, todo) -> {
            String barcode = item.get("Barcode");
            String code = State.str(s, "Code");
            if (barcode != null && !(barcode.equals(State.str(s, "Barcode"))
                    && same(s, item, "QyLocate"))) {
                if (!State.str(s, "State").equals("10"))
                    return "报验单号为：" + code + "，已取样完成，不能重新绑定条码！";
                if (st.usedElsewhere(barcode, State.str(s, "Id")) || todo.barcodes.containsKey(barcode)
                        && !todo.barcodes.get(barcode).equals(State.str(s, "Id")))
                    return "报验单号为：" + code + "，条码" + barcode + "已被使用！";
                todo.barcodes.put(barcode, State.str(s, "Id"));
                todo.changes.add(() -> {
                    s.addProperty("Barcode", barcode);
                    set(s, item, "QyRen", "QyLocate", "QyLocateDateTime");
                });
            }
            if (item.get("CmLocate") != null) {
                if (!State.str(s, "IsNeedCm").equals("1"))
                    return "报验单号为：" + code + "，该报验单无需拆模！";
                if (barcode == null && State.str(s, "Barcode").isEmpty())
                    return "报验单号为：" + code + "，未进行取样！";
                todo.changes.add(() -> set(s, item, "CmRen", "CmLocate", "CmLocateDateTime"));
            }
            return null;
        }));

        // 监理见证.
        server.method("UpOfflineJzData", c -> upload(st, c.param("strJzData"), (s, item, todo) -> {
            String error = witness(s, item);
            if (error != null)
                return error;
            if (item.get("JzLocate") != null)
                todo.changes.add(() -> set(s, item, "JzRen", "JzLocate", "JzLocateDateTime"));
            return null;
        }));

        // 商砼见证. An item whose StLocate is no "lng,lat" leaves the record as it is.
        server.method("UpOfflineStJzData", c -> upload(st, c.param("strStData"), (s, item, todo) -> {
            if (!State.str(s, "SrcType").equals("2"))
                return "报验单号为：" + State.str(s, "Code") + "，该报验单不是商品混凝土！";
            String error = witness(s, item);
            if (error != null)
                return error;
            String locate = item.get("StLocate");
            if (locate != null && LOCATE.matcher(locate.trim()).matches())
                todo.changes.add(() -> set(s, item, "StRen", "StLocate", "StLocateDateTime"));
            return null;
        }));
    }

    /** The changes an upload will make, gathered while its items are checked. */
    private static class Todo {
        final List<Runnable> changes = new ArrayList<>();
        /** Barcodes bound by this upload: barcode -> record Id. */
        final Map<String, String> barcodes = new HashMap<>();
    }

    private interface Item {
        /** Checks one item against its record and adds its changes; returns an error or null. */
        String check(JsonObject sample, Map<String, String> item, Todo todo);
    }

    private static JsonObject upload(State st, String json, Item handler) {
        List<Map<String, String>> items = parse(json);
        if (items == null)
            return State.fail("上传数据格式错误！");
        Todo todo = new Todo();
        for (Map<String, String> item : items) {
            String id = item.get("Id");
            JsonObject s = id == null ? null : st.find("samples", "Id", id);
            if (s == null)
                return State.fail("未找到报验单：" + (id == null ? "" : id));
            String error = handler.check(s, item, todo);
            if (error != null)
                return State.fail(error);
        }
        for (Runnable r : todo.changes)
            r.run();
        return State.ok("上传成功", null);
    }

    /**
     * The uploaded array as one map per object; "", "null" and JSON null leave the key out. Null
     * when the text is not an array of flat objects.
     */
    private static List<Map<String, String>> parse(String json) {
        try {
            List<Map<String, String>> items = new ArrayList<>();
            for (JsonElement e : JsonParser.parseString(json).getAsJsonArray()) {
                Map<String, String> item = new HashMap<>();
                for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
                    String v = kv.getValue().isJsonNull() ? "" : kv.getValue().getAsString().trim();
                    if (!v.isEmpty() && !v.equals("null"))
                        item.put(kv.getKey(), v);
                }
                items.add(item);
            }
            return items;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A witness item needs IsNeedJz "1" and, where the record has a barcode, the same barcode. */
    private static String witness(JsonObject s, Map<String, String> item) {
        String code = State.str(s, "Code");
        if (!State.str(s, "IsNeedJz").equals("1"))
            return "报验单号为：" + code + "，该报验单无需见证！";
        String barcode = State.str(s, "Barcode");
        if (!barcode.isEmpty() && !barcode.equals(item.get("Barcode")))
            return "报验单号为：" + code + "，见证条码与取样条码不符！";
        return null;
    }

    /** Sets person, location and time; the time is the device's, or now when it sent none. */
    private static void set(JsonObject s, Map<String, String> item, String ren, String locate, String time) {
        s.addProperty(ren, item.get(ren));
        s.addProperty(locate, item.get(locate));
        s.addProperty(time, item.containsKey(time) ? item.get(time) : State.now());
    }

    private static boolean same(JsonObject s, Map<String, String> item, String key) {
        String v = item.get(key);
        return State.str(s, key).equals(v == null ? "" : v);
    }

    /**
     * The records the user's role works on offline, sorted by Code: the union of its online lists.
     * 2: 取样 (State 10) and 拆模; 3: 监理见证; 8: 商砼见证.
     */
    static List<JsonObject> records(State st, JsonObject user) {
        String orgType = State.str(user, "OrgType");
        String org = State.str(user, "OrgId");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject s : State.sorted(st.list("samples"), "Code", "Id")) {
            JsonObject p = st.project(s);
            String state = State.str(s, "State");
            boolean open = state.equals("10") || state.equals("11");
            boolean jz = open && State.str(s, "IsNeedJz").equals("1");
            boolean take;
            if (orgType.equals("2"))
                take = State.role(p, "SgOrgId", org) && (state.equals("10")
                        || open && State.str(s, "IsNeedCm").equals("1") && !State.str(s, "Barcode").isEmpty());
            else if (orgType.equals("3"))
                take = jz && !State.str(s, "IsJz").equals("1") && State.role(p, "JlOrgId", org);
            else if (orgType.equals("8"))
                take = jz && State.str(s, "SrcType").equals("2") && State.role(p, "StOrgIds", org);
            else
                take = false;
            if (take)
                rows.add(s);
        }
        return rows;
    }
}
