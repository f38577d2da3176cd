/*
 * Sends SOAP 1.2 calls by hand over HttpURLConnection and returns the text of the method's Result
 * element. doRequest builds the envelope with buildEnvelope, posts it, checks the status and reads
 * the answer with parseResult. doRequestAsync runs doRequest on a fresh thread and reports to a
 * ResponseHandlerInterface. serviceUrl joins the stored server address with the service path, so
 * every call depends on ServerUrl having been saved first.
 */
package com.crystal.util;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Calls a method of the Sgjy.asmx web service over SOAP 1.2: the parameters become child elements
 * of the method element, and the answer is the text of the {Method}Result element (JSON).
 */
public class Ksoap2Utils {
    /**
     * Set as the default namespace on the method element, so the parameter child elements fall
     * into the same namespace.
     */
    private static final String NAMESPACE = "http://tempuri.org/";

    public interface ResponseHandlerInterface {
        void onSuccess(String responseString);

        void onFailure(String responseString);
    }

    /**
     * Sends the request and waits for the answer. Parameter values are sent as String.valueOf(value);
     * null values are left out, and params may be null. Throws when the status is not 200, when the
     * answer has no {Method}Result element, or when the connection fails.
     */
    public static String doRequest(String url, String methodName, Map<String, Object> params) throws Exception {
        // Encoded once up front so that Content-Length counts bytes, not chars. For example, a
        // Chinese character takes three bytes in UTF-8.
        byte[] entity = buildEnvelope(methodName, params).getBytes("UTF-8");

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setRequestMethod("POST");
            // Only the connect phase is bounded here; reading the answer uses the connection's
            // default read timeout.
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(entity.length));

            OutputStream os = conn.getOutputStream();
            os.write(entity);
            // The request body is fully written and closed before getResponseCode reads the
            // status.
            os.close();

            int responseCode = conn.getResponseCode();
            // Any status other than 200 throws with the code in the message, so callers get an
            // exception and never see the response body.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("请求失败！(" + responseCode + ")");
            }
            InputStream is = conn.getInputStream();
            try {
                // The element looked for is the method name plus Result; for example,
                // GetAppVersionInfo gives GetAppVersionInfoResult.
                String result = parseResult(is, methodName + "Result");
                if (result == null) {
                    throw new Exception("返回数据异常！");
                }
                return result;
            } finally {
                is.close();
            }
        } finally {
            // This outer finally runs on every path, including the throws above.
            conn.disconnect();
        }
    }

    /** Runs doRequest on a new thread, which then calls exactly one of the handler's methods. */
    public static void doRequestAsync(final String url, final String methodName, final Map<String, Object> params,
                                      final ResponseHandlerInterface handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result;
                try {
                    // Everything doRequest throws, whether network, status or parse failure, ends
                    // up in the catch below.
                    result = doRequest(url, methodName, params);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Some exceptions carry no message; toString then gives at least the class
                    // name, so onFailure never receives null.
                    handler.onFailure(e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                // Called outside the try, so an exception thrown by onSuccess is not turned into
                // an onFailure call.
                handler.onSuccess(result);
            }
        }).start();
    }

    /** As above, at serviceUrl(). */
    public static void doRequestAsync(Context context, String methodName, Map<String, Object> params,
                                      ResponseHandlerInterface handler) {
        // Same as the four-argument form, using the stored service address.
        doRequestAsync(serviceUrl(), methodName, params, handler);
    }

    /** The web service's address: the stored ServerUrl + "/Cqms.Wss/Sgjy.asmx". */
    public static String serviceUrl() {
        // Reads preferences on every call, so a changed server address applies from the next
        // request on.
        return SharedUtil.getMessage("ServerUrlInfo", "ServerUrl") + "/Cqms.Wss/Sgjy.asmx";
    }

    private static String buildEnvelope(String methodName, Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
        sb.append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"");
        sb.append(" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
        // The method name is written as the element name without escaping, so it has to be a valid
        // XML name.
        sb.append("<soap12:Body><").append(methodName).append(" xmlns=\"").append(NAMESPACE).append("\">");
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Null values are left out entirely rather than sent as empty elements.
                if (entry.getValue() == null) {
                    continue;
                }
                sb.append('<').append(entry.getKey()).append('>');
                // Values pass through RequestUtil.escapeXml; keys are written as element names
                // without escaping.
                sb.append(RequestUtil.escapeXml(String.valueOf(entry.getValue())));
                sb.append("</").append(entry.getKey()).append('>');
            }
        }
        sb.append("</").append(methodName).append("></soap12:Body></soap12:Envelope>");
        return sb.toString();
    }

    /** Text of the first element with the given local name, or null when there is none. */
    private static String parseResult(InputStream inStream, String resultName) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces on, getName gives the local name without a prefix, so the match works
        // whatever prefix the server uses.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(inStream, "utf-8");
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG && resultName.equals(parser.getName())) {
                // nextText returns the element's text content, which is the JSON string that
                // callers parse.
                return parser.nextText();
            }
            eventType = parser.next();
        }
        return null;
    }
}
