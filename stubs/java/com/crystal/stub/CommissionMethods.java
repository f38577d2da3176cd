// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 委托制单: the new (制单, State "00") records of the caller's construction
 * org, submit (→ State "10" with one shared WtCode) and copy. Records are list("samples").
 */
public class CommissionMethods {

    private static final String[] SORT = { "Code", "Id" };
    private static final String[] NEW_KEYS = { "Id", "SgzlJy", "Code", "ProName", "ThingSubName", "WtYpInfo",
            "DetectCaseName", "ProSgBw", "JyData", "DetectCaseId", "PubProId", "SubProId", "SYYhTj" };
    /** Prefixes of the person / location / time fields each step sets. */
    private static final String[] STEPS = { "Qy", "Jz", "St", "Cm", "Xc" };

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("GetSGZlJyNewListDataForPage", c -> {
            final String org = State.str(State.userInfo(c.param("strUserInfo")), "OrgId");
            return State.ok("", st.rowPage(st.list("samples"), s -> State.str(s, "State").equals("00")
                    && State.role(st.project(s), "SgOrgId", org), c.param("strCurrentPage"), SORT, NEW_KEYS));
        });

        server.method("UpdateSGZlJyZdDetailStateById", c -> {
            List<JsonObject> batch = new ArrayList<>();
            for (String id : c.param("strId").split(",")) {
                id = id.trim();
                if (id.isEmpty())
                    continue;
                JsonObject s = st.find("samples", "Id", id);
                if (s == null)
                    return State.fail("未找到委托单：" + id);
                if (!State.str(s, "State").equals("00"))
                    return State.fail("委托单已提交：" + State.str(s, "Code"));
                if (!batch.contains(s))
                    batch.add(s);
            }
            if (batch.isEmpty())
                return State.fail("请选择委托单！");
            JsonObject w = st.find("workitems", "WorkItemId", "施工检验");
            if (w != null && State.str(w, "WByTjIsGetWtCode").equals("1")) {
                JsonObject f = batch.get(0);
                for (JsonObject s : batch) {
                    if (!same(s, f, "PubProId"))
                        return State.fail("请选择相同工程下的试件！");
                    if (!same(s, f, "SubProId"))
                        return State.fail("请选择报验部位相同的试件！");
                    if (!same(s, f, "DetectCaseId"))
                        return State.fail("请选择检测大类相同的试件！");
                    if (State.str(f, "DetectCaseId").equals("03a") && !same(s, f, "SYYhTj"))
                        return State.fail("请选择养护条件相同的试件！");
                }
            }
            String wtCode = nextCode(st, "WtCode", "WT");
            for (JsonObject s : batch) {
                s.addProperty("State", "10");
                s.addProperty("WtCode", wtCode);
            }
            return State.ok("提交成功", null);
        });

        server.method("CopySGZlJyInfo", c -> {
            JsonObject src = st.find("samples", "Id", c.param("strId"));
            if (src == null || c.param("strId").isEmpty())
                return State.fail("未找到委托单！");
            int n;
            try {
                n = Integer.parseInt(c.param("strNum").trim());
            } catch (NumberFormatException e) {
                n = 0;
            }
            if (n < 1)
                return State.fail("复制数量不正确！");
            for (int i = 0; i < n; i++) {
                JsonObject s = src.deepCopy();
                s.addProperty("Id", State.newId());
                s.addProperty("Code", nextCode(st, "Code", "BY"));
                s.addProperty("State", "00");
                s.addProperty("IsJz", "0");
                s.addProperty("SyState", "0");
                s.addProperty("ZfYy", "");
                s.addProperty("WtCode", "");
                s.add("Barcode", JsonNull.INSTANCE);
                s.addProperty("BarcodeMark", "");
                for (String p : STEPS) {
                    s.add(p + "Ren", JsonNull.INSTANCE);
                    s.add(p + "Locate", JsonNull.INSTANCE);
                    s.add(p + "LocateDateTime", JsonNull.INSTANCE);
                }
                st.list("samples").add(s);
            }
            return State.ok("复制成功", null);
        });
    }

    private static boolean same(JsonObject a, JsonObject b, String key) {
        return State.str(a, key).equals(State.str(b, key));
    }

    /** prefix + this year + "-" + the next 4-digit number after the highest such value of the key. */
    private static String nextCode(State st, String key, String prefix) {
        String head = prefix + State.now().substring(0, 4) + "-";
        int max = 0;
        for (JsonObject s : st.list("samples")) {
            String v = State.str(s, key);
            if (v.startsWith(head) && v.substring(head.length()).matches("\\d+"))
                max = Math.max(max, Integer.parseInt(v.substring(head.length())));
        }
        return head + String.format("%04d", max + 1);
    }
}
