// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Login, device binding, work-item parameters, temp device codes and the update check.
 * Users are list("users"): UserId, Password, Uid, UserName, OrgId,
 * OrgType, CurOrgType, UsersRights (array of menu GUIDs), IsNeedCheckBind, Devices (array of
 * {DivCode, PhoneNumber}).
 */
public class LoginMethods {

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("getWorkItemParam", c -> {
            JsonObject w = st.find("workitems", "WorkItemId", c.param("strWorkItemId"));
            if (w == null)
                return State.fail("未找到工作项参数：" + c.param("strWorkItemId"));
            JsonObject d = w.deepCopy();
            d.remove("WorkItemId");
            return State.ok("", d);
        });

        server.method("CheckUserLogin", c -> {
            JsonObject u = checkUser(st, c.param("strUserId"), c.param("strPassWord"));
            if (u == null)
                return State.fail("用户名或密码错误！");
            return State.ok("登录成功", loginData(u));
        });

        server.method("GetDivPhoneBindUser", c -> {
            String phone = c.param("strPhoneNumber");
            for (JsonObject u : st.list("users")) {
                for (JsonElement e : devices(u)) {
                    if (!phone.isEmpty() && phone.equals(State.str(e.getAsJsonObject(), "PhoneNumber")))
                        return State.ok("该设备已绑定账号", null);
                }
            }
            return State.fail("该设备未绑定账号");
        });

        server.method("BindDivPhoneUser", c -> {
            JsonObject u = checkUser(st, c.param("strUserId"), c.param("strPassWord"));
            if (u == null)
                return State.fail("用户名或密码错误！");
            String div = c.param("strDivCode");
            String phone = c.param("strPhoneNumber");
            if (div.isEmpty() || phone.isEmpty())
                return State.fail("未获取到设备号！");
            JsonArray list = devices(u);
            boolean bound = false;
            for (JsonElement e : list) {
                JsonObject d = e.getAsJsonObject();
                if (div.equals(State.str(d, "DivCode")) && phone.equals(State.str(d, "PhoneNumber")))
                    bound = true;
            }
            if (!bound) {
                // Concrete suppliers (OrgType 8) may bind several devices, others one.
                if (list.size() > 0 && !State.str(u, "OrgType").contains("8"))
                    return State.fail("该账号已绑定其他设备，请提交绑定申请");
                JsonObject d = new JsonObject();
                d.addProperty("DivCode", div);
                d.addProperty("PhoneNumber", phone);
                list.add(d);
            }
            return State.ok("绑定成功", loginData(u));
        });

        server.method("SendBindDivPhoneApply", c -> {
            JsonObject u = checkUser(st, c.param("strUserId"), c.param("strPassWord"));
            if (u == null)
                return State.fail("用户名或密码错误！");
            if (c.param("strDivCode").isEmpty() || c.param("strPhoneNumber").isEmpty())
                return State.fail("未获取到设备号！");
            JsonObject a = new JsonObject();
            a.addProperty("UserId", State.str(u, "UserId"));
            a.addProperty("DivCode", c.param("strDivCode"));
            a.addProperty("PhoneNumber", c.param("strPhoneNumber"));
            a.addProperty("Time", State.now());
            a.addProperty("Status", "0");
            st.list("bindApplies").add(a);
            return State.ok("绑定申请已提交，请等待审核", null);
        });

        server.method("getPhoneTempCode", c -> {
            String div, phone;
            do {
                div = tempCode();
                phone = tempCode();
            } while (used(st, div) || used(st, phone));
            JsonObject t = new JsonObject();
            t.addProperty("DivCode", div);
            t.addProperty("PhoneNumber", phone);
            st.list("tempCodes").add(t.deepCopy());
            return State.ok("", t);
        });

        server.method("GetAppVersionInfo", c -> {
            JsonObject v = st.object("appversion");
            JsonObject d = new JsonObject();
            d.addProperty("VersionCode", v.get("VersionCode").getAsInt());
            d.addProperty("VersionName", State.str(v, "VersionName"));
            d.addProperty("ApkUrl", c.baseUrl + State.str(v, "ApkPath"));
            d.addProperty("UpdateNote", State.str(v, "UpdateNote"));
            return State.ok("", d);
        });
    }

    /** The user with that account and password, or null. */
    static JsonObject checkUser(State st, String userId, String password) {
        JsonObject u = st.find("users", "UserId", userId);
        if (u == null || userId.isEmpty() || !State.str(u, "Password").equals(password))
            return null;
        return u;
    }

    /** What CheckUserLogin and BindDivPhoneUser return: the profile and the bound device(s). */
    static JsonObject loginData(JsonObject u) {
        StringBuilder div = new StringBuilder(), phone = new StringBuilder(), rights = new StringBuilder();
        for (JsonElement e : devices(u)) {
            JsonObject d = e.getAsJsonObject();
            if (div.length() > 0) {
                div.append(',');
                phone.append(',');
            }
            div.append(State.str(d, "DivCode"));
            phone.append(State.str(d, "PhoneNumber"));
        }
        for (JsonElement e : u.getAsJsonArray("UsersRights")) {
            if (rights.length() > 0)
                rights.append(';');
            rights.append(e.getAsString());
        }
        JsonObject d = State.strings(u, "Uid", "UserName", "OrgId", "OrgType", "CurOrgType");
        d.addProperty("DivCode", div.toString());
        d.addProperty("PhoneNumber", phone.toString());
        d.addProperty("UserRigths", rights.toString());
        d.addProperty("IsNeedCheckBind", State.str(u, "IsNeedCheckBind"));
        return d;
    }

    private static JsonArray devices(JsonObject u) {
        if (!u.has("Devices") || !u.get("Devices").isJsonArray())
            u.add("Devices", new JsonArray());
        return u.getAsJsonArray("Devices");
    }

    private static String tempCode() {
        StringBuilder sb = new StringBuilder("T");
        for (int i = 0; i < 15; i++)
            sb.append((char) ('0' + ThreadLocalRandom.current().nextInt(10)));
        return sb.toString();
    }

    /** Whether a code was issued before or is bound to a user. */
    private static boolean used(State st, String code) {
        for (JsonObject t : st.list("tempCodes")) {
            if (code.equals(State.str(t, "DivCode")) || code.equals(State.str(t, "PhoneNumber")))
                return true;
        }
        for (JsonObject u : st.list("users")) {
            for (JsonElement e : devices(u)) {
                JsonObject d = e.getAsJsonObject();
                if (code.equals(State.str(d, "DivCode")) || code.equals(State.str(d, "PhoneNumber")))
                    return true;
            }
        }
        return false;
    }
}
