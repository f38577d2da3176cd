// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonObject;

/**
 * 工程定位: the projects the caller's org has a role in (OrgType 0 or 6: all
 * projects) and the project location. Projects are list("projects").
 */
public class ProjectMethods {

    private static final String[] SORT = { "Name", "Id" };
    private static final String[] PRO_KEYS = { "Id", "Name", "Address", "Thing", "GcLocate", "GcLocateState" };

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("GetProjectDataByConditionForPage", c -> {
            JsonObject u = State.userInfo(c.param("strUserInfo"));
            return State.ok("", st.rowPage(st.list("projects"), p -> QueryMethods.sees(u, p),
                    c.param("strCurrentPage"), SORT, PRO_KEYS));
        });

        server.method("UpProLocate", c -> {
            JsonObject p = st.find("projects", "Id", c.param("strId"));
            if (p == null || c.param("strId").isEmpty())
                return State.fail("未找到工程！");
            if (c.param("strLocate").isEmpty())
                return State.fail("未获取到定位信息！");
            p.addProperty("GcLocate", c.param("strLocate"));
            p.addProperty("GcLocateRen", c.param("strUid"));
            p.addProperty("GcLocateDateTime", State.now());
            p.addProperty("GcLocateState", "9");
            return State.ok("定位成功", null);
        });
    }
}
