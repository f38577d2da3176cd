// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * 取样, barcode / location binding of all six screens, image upload
 * and the record detail page. Records are list("samples"), plans list("plans"), images
 * list("attachments").
 */
public class SamplingMethods {

    private static final String[] SORT = { "Code", "Id" };
    private static final String[] QY_KEYS = { "Id", "SgzlJy", "Code", "ProName", "ThingSubName", "WtYpInfo",
            "DetectCaseName", "ProSgBw", "JyData", "IsNeedJz", "IsCheckImg", "IsSpecial", "QyAttNum", "Barcode",
            "QyLocate" };
    /** UpBarCodeLocate Type (and UpAttFile Source) "0"-"5": prefix of the fields it sets. */
    private static final List<String> PREFIX = Arrays.asList("Dc", "Qy", "Jz", "St", "Cm", "Xc");
    /** Detail page captions of the steps Qy..Xc. */
    private static final String[] STEP_NAMES = { "", "取样", "监理见证", "商砼见证", "拆模见证", "现场养护" };

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("GetSGZlJyQyListDataForPage", c -> {
            final String org = State.str(State.userInfo(c.param("strUserInfo")), "OrgId");
            return State.ok("", st.rowPage(st.list("samples"), s -> State.str(s, "State").equals("10")
                    && State.role(st.project(s), "SgOrgId", org), c.param("strCurrentPage"), SORT, QY_KEYS));
        });

        server.method("UpBarCodeLocate", c -> {
            String type = c.param("strType"), id = c.param("strId"), code = c.param("strBarCode").trim();
            int t = type.matches("[0-5]") ? Integer.parseInt(type) : -1;
            JsonObject r = id.isEmpty() || t < 0 ? null : st.find(t == 0 ? "plans" : "samples", "Id", id);
            if (r == null)
                return State.fail(t < 0 ? "未知的类型：" + type : "未找到记录！");
            if (c.param("strLocate").isEmpty())
                return State.fail("未获取到定位信息！");
            String state = State.str(r, "State");
            if (t == 1) {
                if (!state.equals("10"))
                    return State.fail("该委托单不在取样状态！");
                if (code.isEmpty())
                    return State.fail("条码为空！");
                if (st.usedElsewhere(code, id))
                    return State.fail("该条码已被其他委托单使用！");
                r.addProperty("Barcode", code);
            } else if (t > 1) {
                if (!state.equals("10") && !state.equals("11"))
                    return State.fail("该委托单不在见证状态！");
                if ((t == 2 || t == 3) && !State.str(r, "IsNeedJz").equals("1"))
                    return State.fail("该委托单无需见证！");
                if (t == 3 && !State.str(r, "SrcType").equals("2"))
                    return State.fail("该委托单不是商砼试件！");
                if (t == 4 && !State.str(r, "IsNeedCm").equals("1"))
                    return State.fail("该委托单无需拆模见证！");
                if (code.isEmpty() || !code.equals(State.str(r, "Barcode")))
                    return State.fail("见证条码与取样条码不符！");
            }
            String p = PREFIX.get(t);
            r.addProperty(p + "Locate", c.param("strLocate"));
            r.addProperty(p + "Ren", c.param("strUid"));
            r.addProperty(p + "LocateDateTime", State.now());
            return State.ok(t == 1 ? "绑定条码完成" : "定位成功", null);
        });

        server.method("UpdateSGZlJyQyState", c -> {
            JsonObject s = st.find("samples", "Id", c.param("strId"));
            if (s == null || c.param("strId").isEmpty())
                return State.fail("未找到委托单！");
            if (!State.str(s, "State").equals("10"))
                return State.fail("该委托单不在取样状态！");
            if (State.str(s, "Barcode").isEmpty() || State.str(s, "QyLocate").isEmpty())
                return State.fail("未绑定条码！");
            if (State.str(s, "IsSpecial").equals("0") && State.str(s, "IsCheckImg").equals("1")
                    && st.attCount(State.str(s, "Id"), "1") == 0)
                return State.fail("未采集图像！");
            s.addProperty("State", "11");
            return State.ok("取样完成", null);
        });

        server.method("RollBackSGZlJyZdDetailStateById", c -> {
            JsonObject s = st.find("samples", "Id", c.param("strId"));
            if (s == null || c.param("strId").isEmpty())
                return State.fail("未找到委托单！");
            if (!State.str(s, "State").equals("10"))
                return State.fail("该委托单不在取样状态！");
            if (!State.str(s, "Barcode").isEmpty())
                return State.fail("已绑定条码，不能退回！");
            s.addProperty("State", "00");
            s.addProperty("WtCode", "");
            s.add("QyRen", JsonNull.INSTANCE);
            s.add("QyLocate", JsonNull.INSTANCE);
            s.add("QyLocateDateTime", JsonNull.INSTANCE);
            return State.ok("退回完成", null);
        });

        server.method("UpAttFile", c -> {
            String id = c.param("strSampleLedgerId"), source = c.param("strSource");
            int s = source.matches("[0-5]") ? Integer.parseInt(source) : -1;
            if (s < 0)
                return State.fail("未知的附件来源：" + source);
            if (id.isEmpty() || st.find(s == 0 ? "plans" : "samples", "Id", id) == null)
                return State.fail("未找到记录！");
            byte[] data;
            try {
                data = Base64.getDecoder().decode(c.param("strFileData").trim());
            } catch (IllegalArgumentException e) {
                data = new byte[0];
            }
            if (data.length == 0)
                return State.fail("图片数据无效！");
            JsonObject a = new JsonObject();
            a.addProperty("Id", State.newId());
            a.addProperty("SampleLedgerId", id);
            a.addProperty("Source", source);
            a.addProperty("FileName", c.param("strFileName"));
            a.addProperty("FileType", c.param("strFileType"));
            a.addProperty("Size", data.length);
            a.addProperty("Data", c.param("strFileData").trim());
            a.addProperty("Time", State.now());
            st.list("attachments").add(a);
            return State.ok("上传成功", null);
        });

        server.page("/Cqms.Wss/SgzlJyDetail.aspx", (query, baseUrl) -> {
            String id = query.containsKey("Id") ? query.get("Id") : "";
            JsonObject s = id.isEmpty() ? null : st.find("samples", "Id", id);
            if (s == null)
                return null;
            StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<title>委托单详情</title></head><body><table border=\"1\" cellpadding=\"4\">");
            String[][] fields = { { "报验单号", "Code" }, { "委托编号", "WtCode" }, { "工程名称", "ProName" },
                    { "单位工程", "ProDivName" }, { "施工部位", "ProSgBw" }, { "样品名称", "ThingSubName" },
                    { "样品信息", "WtYpInfo" }, { "检测项目", "DetectCaseName" }, { "检验日期", "JyData" },
                    { "强度等级", "SYQdDj" }, { "养护条件", "SYYhTj" }, { "条码", "Barcode" } };
            for (String[] f : fields)
                tr(h, f[0], State.str(s, f[1]));
            tr(h, "状态", stateName(State.str(s, "State")));
            tr(h, "监理见证完成", State.str(s, "IsJz").equals("1") ? "是" : "否");
            for (int i = 1; i < PREFIX.size(); i++) {
                String p = PREFIX.get(i), n = STEP_NAMES[i];
                JsonObject u = st.find("users", "Uid", State.str(s, p + "Ren"));
                tr(h, n + "人", u != null ? State.str(u, "UserName") : State.str(s, p + "Ren"));
                tr(h, n + "位置", State.str(s, p + "Locate"));
                tr(h, n + "时间", State.str(s, p + "LocateDateTime"));
                tr(h, n + "图像", st.attCount(id, String.valueOf(i)) + " 张");
            }
            return h.append("</table></body></html>").toString();
        });
    }

    private static String stateName(String state) {
        switch (state) {
        case "00":
            return "制单";
        case "10":
            return "待取样";
        case "11":
            return "已取样";
        default:
            return state;
        }
    }

    private static void tr(StringBuilder h, String caption, String value) {
        h.append("<tr><th>").append(esc(caption)).append("</th><td>").append(esc(value)).append("</td></tr>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
