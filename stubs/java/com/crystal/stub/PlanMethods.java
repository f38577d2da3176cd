// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Collections;

/**
 * Detection plans: 商混到场 list, a plan's 实际用量 read by plan
 * Id or by sample Id (its PlanId), and the save. Failures carry "message" (State.fail). Plans are
 * list("plans"); their arrival location is set by UpBarCodeLocate Type 0 (SamplingMethods).
 */
public class PlanMethods {

    private static final String[] SORT = { "JhJcDatetime", "Id" };
    private static final String[] PLAN_KEYS = { "Id", "ProName", "ThingSubName", "ProSgBw", "PlanInfo",
            "JhJcDatetime", "BzDate", "ByCode", "DcLocate", "DcLocateDateTime" };
    private static final String[] DETECT_KEYS = { "Id", "ProSgBw", "GcZyl", "JhJcDatetime", "SYQdDj", "SjGcZyl" };

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("GetSGDetectPlanListDataForPage", c -> {
            final String org = State.str(State.userInfo(c.param("strUserInfo")), "OrgId");
            return State.ok("", st.rowPage(st.list("plans"), p -> State.anyRole(st.project(p), org),
                    c.param("strCurrentPage"), SORT, PLAN_KEYS));
        });

        server.method("GetSgDetectInfoById", c -> detectInfo(st, c.param("strSgJcPlanId")));

        server.method("GetSgDetectInfoBySgJyId", c -> {
            JsonObject s = st.find("samples", "Id", c.param("strSgzlJyDetailsId"));
            if (s == null || c.param("strSgzlJyDetailsId").isEmpty())
                return State.fail("未找到委托单！");
            return detectInfo(st, State.str(s, "PlanId"));
        });

        server.method("SaveSgDetectSjSySl", c -> {
            JsonObject p = st.find("plans", "Id", c.param("strPlanId"));
            if (p == null || c.param("strPlanId").isEmpty())
                return State.fail("未找到检测计划！");
            String v = c.param("strSjGcZyl").trim();
            if (!v.isEmpty() && !v.matches("\\d+(\\.\\d+)?"))
                return State.fail("请输入正确的数量");
            if (v.isEmpty())
                p.add("SjGcZyl", JsonNull.INSTANCE);
            else
                p.addProperty("SjGcZyl", v);
            return State.ok("保存成功", null);
        });
    }

    /** The plan as the one row of ReturnData.Rows; a failure when there is no such plan. */
    private static JsonObject detectInfo(State st, String planId) {
        JsonObject p = planId.isEmpty() ? null : st.find("plans", "Id", planId);
        if (p == null)
            return State.fail("未找到检测计划！");
        return State.ok("", State.rows(Collections.singletonList(st.row(p, DETECT_KEYS))));
    }
}
