// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 我的消息: the message list, marking read, one message, and the
 * message web page that MsgWebUrl points at. Messages are list("messages"): Id, Uid (recipient),
 * SenderFromName, SendData, Contents, State ("0" unread, "1" read, "2" replied).
 */
public class MessageMethods {

    public static final String PAGE_PATH = "/Cqms.Wss/MsgDetail.aspx";

    /** The state the app's condition text asks for; the text itself is never run. */
    private static final Pattern STATE = Pattern.compile("Cds_MessagesRes\\.State\\s*=\\s*'(\\d)'");

    public static void register(StandInServer server) {
        final State st = server.state();

        server.method("GetMsgListDataForPage", c -> {
            Matcher m = STATE.matcher(c.param("strCondition"));
            String state = m.find() ? m.group(1) : null;
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject msg : st.list("messages")) {
                if (State.str(msg, "Uid").equals(c.param("strUid"))
                        && (state == null || State.str(msg, "State").equals(state)))
                    mine.add(msg);
            }
            // Newest first.
            mine = State.sorted(mine, "SendData", "Id");
            Collections.reverse(mine);
            List<JsonObject> rows = new ArrayList<>();
            for (JsonObject msg : mine)
                rows.add(row(msg, c.baseUrl));
            return State.ok("", State.page(rows, c.param("strCurrentPage")));
        });

        server.method("UpMsgState", c -> {
            JsonObject msg = find(st, c.param("strUid"), c.param("strId"));
            if (msg == null)
                return State.fail("未找到该消息！");
            if (State.str(msg, "State").equals("0"))
                msg.addProperty("State", "1");
            return State.ok("更新状态成功", null);
        });

        server.method("GetMsgInfoById", c -> {
            JsonObject msg = find(st, c.param("strUid"), c.param("strId"));
            if (msg == null)
                return State.fail("未找到该消息！");
            List<JsonObject> rows = new ArrayList<>();
            rows.add(row(msg, c.baseUrl));
            return State.ok("", State.rows(rows));
        });

        server.page(PAGE_PATH, (query, baseUrl) -> {
            String id = query.get("Id");
            JsonObject msg = id == null ? null : st.find("messages", "Id", id);
            if (msg == null)
                return null;
            return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                    + "<title>消息详情</title></head><body>"
                    + "<p>发送人：<span id=\"sender\">" + html(State.str(msg, "SenderFromName")) + "</span></p>"
                    + "<p>发送时间：<span id=\"date\">" + html(State.str(msg, "SendData")) + "</span></p>"
                    + "<p id=\"contents\">" + html(State.str(msg, "Contents")) + "</p>"
                    + "</body></html>";
        });
    }

    /** The message with that Id addressed to that user, or null. */
    private static JsonObject find(State st, String uid, String id) {
        for (JsonObject msg : st.list("messages")) {
            if (!id.isEmpty() && State.str(msg, "Id").equals(id) && State.str(msg, "Uid").equals(uid))
                return msg;
        }
        return null;
    }

    /** A flat row of text values (the list screen maps it with Gson into Map<String,String>). */
    private static JsonObject row(JsonObject msg, String baseUrl) {
        JsonObject r = State.strings(msg, "Id", "SenderFromName", "SendData", "Contents");
        r.addProperty("MsgWebUrl", baseUrl + PAGE_PATH + "?Id="
                + URLEncoder.encode(State.str(msg, "Id"), StandardCharsets.UTF_8));
        return r;
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
