// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonObject;

/**
 * 见证 lists and 监理 见证完成: 拆模 and 现场养护 for the
 * construction org, 监理 (OrgType 3) and 商砼 (OrgType 8) witness lists. The witness locations
 * themselves are set by UpBarCodeLocate (SamplingMethods). Records are list("samples").
 */
public class WitnessMethods {

    private static final String[] SORT = { "Code", "Id" };
    private static final String[] CM_KEYS = { "Id", "SgzlJy", "Code", "ProName", "ThingSubName", "WtYpInfo",
            "DetectCaseName", "ProSgBw", "JyData", "IsCheckImg", "IsSpecial", "Barcode", "CmLocate", "CmAttNum" };
    private static final String[] JZ_KEYS = { "Id", "SgzlJy", "Code", "ProName", "ThingSubName", "WtYpInfo",
            "DetectCaseName", "ProSgBw", "JyData", "Xxjd", "IsNeedCm", "SrcType", "IsCheckImg", "IsSpecial",
            "Barcode", "JzLocate", "JlAttNum", "StLocate", "StAttNum" };
    private static final String[] XC_KEYS = { "Id", "SgzlJy", "Code", "ProName", "ThingSubName", "WtYpInfo",
            "DetectCaseName", "ProSgBw", "JyData", "Xxjd", "Barcode", "XcLocate", "XcAttNum" };

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("GetSGZlJyCmListDataForPage", c -> {
            final String org = State.str(State.userInfo(c.param("strUserInfo")), "OrgId");
            return State.ok("", st.rowPage(st.list("samples"), s -> open(s) && !State.str(s, "Barcode").isEmpty()
                    && State.str(s, "IsNeedCm").equals("1") && State.role(st.project(s), "SgOrgId", org),
                    c.param("strCurrentPage"), SORT, CM_KEYS));
        });

        server.method("GetSGZlJyXcListDataForPage", c -> {
            final String org = State.str(State.userInfo(c.param("strUserInfo")), "OrgId");
            return State.ok("", st.rowPage(st.list("samples"), s -> open(s) && !State.str(s, "Barcode").isEmpty()
                    && State.str(s, "IsNeedXc").equals("1") && State.role(st.project(s), "SgOrgId", org),
                    c.param("strCurrentPage"), SORT, XC_KEYS));
        });

        server.method("GetSGZlJyJzListDataForPage", c -> {
            JsonObject u = State.userInfo(c.param("strUserInfo"));
            final String org = State.str(u, "OrgId"), type = State.str(u, "OrgType");
            return State.ok("", st.rowPage(st.list("samples"), s -> {
                if (!open(s) || !State.str(s, "IsNeedJz").equals("1"))
                    return false;
                if (type.equals("3"))
                    return !State.str(s, "IsJz").equals("1") && State.role(st.project(s), "JlOrgId", org);
                if (type.equals("8"))
                    return State.str(s, "SrcType").equals("2") && State.role(st.project(s), "StOrgIds", org);
                return false;
            }, c.param("strCurrentPage"), SORT, JZ_KEYS));
        });

        server.method("UpdateSGZlJyJzState", c -> {
            JsonObject s = st.find("samples", "Id", c.param("strId"));
            if (s == null || c.param("strId").isEmpty())
                return State.fail("未找到委托单！");
            if (!open(s) || !State.str(s, "IsNeedJz").equals("1") || State.str(s, "IsJz").equals("1"))
                return State.fail("该委托单不在见证状态！");
            if (State.str(s, "IsSpecial").equals("0")) {
                if (State.str(s, "JzLocate").isEmpty())
                    return State.fail("监理单位未见证！");
                if (State.str(s, "IsCheckImg").equals("1") && st.attCount(State.str(s, "Id"), "2") == 0)
                    return State.fail("监理单位未采集图像！");
            }
            s.addProperty("IsJz", "1");
            return State.ok("见证完成", null);
        });
    }

    /** State 10 (待取样) or 11 (已取样): the states the witness steps work on. */
    private static boolean open(JsonObject s) {
        String state = State.str(s, "State");
        return state.equals("10") || state.equals("11");
    }
}
