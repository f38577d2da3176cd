// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Queries: the project picker of 试块查询, 试块查询 itself and 扫码查询.
 * Reads list("projects"), list("samples") and list("users"); changes nothing.
 */
public class QueryMethods {

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("GetProListDataByCondition", c -> {
            JsonObject user = State.userInfo(c.param("strUserInfo"));
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject p : State.sorted(st.list("projects"), "Name", "Id")) {
                if (!sees(user, p))
                    continue;
                rows.add(State.strings(p, "Id", "Name"));
            }
            return State.ok("", State.rows(rows));
        });

        // The specimens of one project: records with a bound barcode, filtered as the screen asks.
        server.method("getSkWtListDataByCondition", c -> {
            String cxDate = c.param("strCxDate").trim();
            String syDate = c.param("strSyDate").trim();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject s : State.sorted(st.list("samples"), "Code", "Id")) {
                if (!State.str(s, "PubProId").equals(c.param("strProId"))
                        || !State.str(s, "DetectCaseId").equals(c.param("strDetectCaseId"))
                        || State.str(s, "Barcode").isEmpty()
                        || (!cxDate.isEmpty() && !State.str(s, "CxDate").equals(cxDate))
                        || (!syDate.isEmpty() && !State.str(s, "SyDate").equals(syDate))
                        || ("1".equals(c.param("strIsCm")) && !"1".equals(State.str(s, "IsNeedCm"))))
                    continue;
                rows.add(State.strings(s, "Barcode", "SYQdDj", "ProSgBw"));
            }
            return State.ok("", State.rows(rows));
        });

        server.method("GetSGZlJyYpInfoListDataByBarCode", c -> {
            String code = c.param("strBarCode").trim();
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject s : State.sorted(st.list("samples"), "Code", "Id")) {
                if (code.isEmpty() || !State.str(s, "Barcode").equals(code))
                    continue;
                JsonObject r = State.strings(s, "Code", "ProName", "ThingSubName", "ProSgBw", "DetectCaseName",
                        "WtYpInfo", "JyData", "Barcode", "BarcodeMark");
                r.addProperty("QyrenName", userName(st, State.str(s, "QyRen")));
                r.addProperty("JzrenName", userName(st, State.str(s, "JzRen")));
                r.addProperty("StateName", stateName(State.str(s, "State")));
                rows.add(r);
            }
            if (rows.isEmpty())
                return State.fail("未找到样品制作信息！");
            return State.ok("", State.rows(rows));
        });
    }

    /** Whether the user's org has a role on the project; org types 0 and 6 see every project. */
    static boolean sees(JsonObject user, JsonObject project) {
        String orgType = State.str(user, "OrgType");
        if (orgType.equals("0") || orgType.equals("6"))
            return true;
        return State.anyRole(project, State.str(user, "OrgId"));
    }

    /** The display name of the user with that Uid; "" when unset or unknown. */
    static String userName(State st, String uid) {
        JsonObject u = uid.isEmpty() ? null : st.find("users", "Uid", uid);
        return u == null ? "" : State.str(u, "UserName");
    }

    private static String stateName(String state) {
        switch (state) {
        case "00":
            return "待提交";
        case "10":
            return "待取样";
        case "11":
            return "已取样";
        case "20":
            return "已收样";
        default:
            return state;
        }
    }
}
