/*
 * Client for one SOAP web service. Each public request method puts its arguments into a map, fills
 * a bundled XML template by replacing every $Name placeholder with the XML-escaped value, and
 * posts the result through SendRequestToServer. That method checks connectivity and then POSTs to
 * a fixed path under a server URL that was read from shared settings at construction. It hands a
 * 200 response to parseResponseXML, which returns the text of the first recognised result element.
 * Callers see three kinds of outcome: the marker "NetError", the literal string "null" for a
 * non-200 status, or the parsed text, which is Java null when no known element appears. I/O and
 * parse failures are thrown to the caller.
 */
package com.crystal.util;

import android.content.Context;
import android.util.Xml;

import com.crystal.soap.SoapUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

public class RequestUtil {
    /**
     * Read once in the constructor, so a later change to the stored setting needs a new instance.
     */
    private String requestUrlString = "";
    private Context mContext;

    public RequestUtil(Context context){
        mContext = context;
        requestUrlString = SharedUtil.getMessage("ServerUrlInfo", "ServerUrl");
    }

    /**
     * These keys carry a str prefix, unlike DeviceBind's, so send.xml must hold $strUserId-style
     * placeholders; keys match placeholders case-sensitively.
     */
    public String SendBindDivPhoneApply(String strUserId,String strPassWord,String strDivCode,String strPhoneNumber)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("strUserId", strUserId);
        params.put("strPassWord", strPassWord);
        params.put("strDivCode", strDivCode);
        params.put("strPhoneNumber", strPhoneNumber);
        String soap = readSoapFile("send.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Sends the same four values as SendBindDivPhoneApply, but under unprefixed keys for
     * binddevice.xml.
     */
    public String DeviceBind(String strUserId,String strPassWord,String strDivCode,String strPhoneNumber)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserId", strUserId);
        params.put("PassWord", strPassWord);
        params.put("DivCode", strDivCode);
        params.put("PhoneNumber", strPhoneNumber);
        String soap = readSoapFile("binddevice.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * The three values fill $Id, $Locate and $Uid, each escaped and inserted as given.
     */
    public String UpdateProjectInfo(String strId,String strLocate ,String strUid)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("Id", strId);
        params.put("Locate", strLocate);
        params.put("Uid", strUid);
        String soap = readSoapFile("update_project.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Paged list calls pass the page number as a string, and it goes into the template unchanged.
     */
    public String GetProjectList(String strUserInfo ,String strCondition ,String strCurrentPage)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", strUserInfo);
        params.put("Condition", strCondition);
        params.put("CurrentPage", strCurrentPage);
        String soap = readSoapFile("project.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Each offline upload sends one serialized payload under a single key; escapeXml turns any
     * markup in it into entities, so it arrives as element text.
     */
    public String UploadOfflineQy(String qyData)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("QyData", qyData);
        String soap = readSoapFile("offlineQy.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Same single-payload form as UploadOfflineQy, under the key JzData.
     */
    public String UploadOfflineJz(String jzData)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("JzData", jzData);
        String soap = readSoapFile("offlineJz.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Same single-payload form, under the key CmData.
     */
    public String UploadOfflineCm(String cmData)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("CmData", cmData);
        String soap = readSoapFile("offlineCm.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Same single-payload form, under the key StData.
     */
    public String UploadOfflineSt(String stData)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("StData", stData);
        String soap = readSoapFile("offlineSt.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Unlike the list calls it takes no page argument, so download.xml receives only UserInfo and
     * Condition.
     */
    public String GetToDownloadData(String userinfo ,String condition)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", userinfo);
        params.put("Condition", condition);
        String soap = readSoapFile("download.xml", params);

        return SendRequestToServer(soap);
    }

    public String GetOfflineList(String userinfo ,String condition ,String currentPage)throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", userinfo);
        params.put("Condition", condition);
        params.put("CurrentPage", currentPage);
        String soap = readSoapFile("offlinelist.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Takes no parameters, so the template is read raw through readSoap with no substitution.
     */
    public String GETPhoneTempCode()throws Exception {
        String soap = readSoap("getPhoneCode.xml");
        return SendRequestToServer(soap);
    }

    /**
     * Username and password go into the request body as escaped element text.
     */
    public String CheckLoginInfo(String username, String password) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserId", username);
        params.put("PassWord", password);
        String soap = readSoapFile("login.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * The userId argument fills the UserInfo placeholder, as in the other list calls.
     */
    public String GetBaoYanList(String userId ,String condition, String currentpage) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", userId);
        params.put("Condition", condition);
        params.put("CurrentPage", currentpage);
        String soap = readSoapFile("baoyanlist.xml", params);

        return SendRequestToServer(soap);
    }

    public String UpdateBaoYanOrder(String Id) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("Id", Id);
        String soap = readSoapFile("updatebaoyan.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Num is passed as a string and is not checked here.
     */
    public String CopyBaoYanOrder(String Id ,String Num) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("Id", Id);
        params.put("Num", Num);
        String soap = readSoapFile("copy.xml", params);

        return SendRequestToServer(soap);
    }

    public String GetQuYangList(String userInfo ,String condition, String currentpage) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", userInfo);
        params.put("Condition", condition);
        params.put("CurrentPage", currentpage);
        String soap = readSoapFile("quyanglist.xml", params);

        return SendRequestToServer(soap);
    }

    public String GetChaiMoList(String userInfo ,String condition ,String currentpage) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", userInfo);
        params.put("Condition", condition);
        params.put("CurrentPage", currentpage);
        String soap = readSoapFile("chaimolist.xml", params);

        return SendRequestToServer(soap);
    }

    public String GetJianZhengList(String userInfo ,String condition ,String currentpage) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", userInfo);
        params.put("Condition", condition);
        params.put("CurrentPage", currentpage);
        String soap = readSoapFile("jianzhenglist.xml", params);

        return SendRequestToServer(soap);
    }

    public String GetXianChangList(String userInfo ,String condition ,String currentpage) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", userInfo);
        params.put("Condition", condition);
        params.put("CurrentPage", currentpage);
        String soap = readSoapFile("xianchanglist.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Fills the template resource web.xml with a single WorkItemId value.
     */
    public String GetWorkItemParam(String workItemId) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("WorkItemId", workItemId);
        String soap = readSoapFile("web.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Passes five values through unchanged apart from escaping; sType does not select a different
     * template.
     */
    public String UpdateBarcodeLocate(String sType,String sId,String sBarCode,String sLocate,String sUid) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("Type", sType);
        params.put("Id", sId);
        params.put("BarCode", sBarCode);
        params.put("Locate", sLocate);
        params.put("Uid", sUid);
        String soap = readSoapFile("upbarlocation.xml", params);

        return SendRequestToServer(soap);
    }

    public String UpdateQuYangInfo(String sId) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("Id", sId);
        String soap = readSoapFile("upquyang.xml", params);

        return SendRequestToServer(soap);
    }

    public String RollbackWeiTuoOrder(String sId) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("Id", sId);
        String soap = readSoapFile("rollback.xml", params);

        return SendRequestToServer(soap);
    }

    public String UpdateJianZhengInfo(String sId) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("Id", sId);
        String soap = readSoapFile("upjianzheng.xml", params);

        return SendRequestToServer(soap);
    }

    public String GetProDataList(String userInfo ,String condition) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("UserInfo", userInfo);
        params.put("Condition", condition);
        String soap = readSoapFile("pro.xml", params);

        return SendRequestToServer(soap);
    }

    /**
     * Fills five filter values for query.xml; an empty string becomes empty text, while a null
     * value makes replace throw.
     */
    public String GetQueryList(String strProId ,String strCxDate ,String strDetectCaseId ,String strSyDate ,String strIsCm) throws Exception {

        Map<String, String> params = new HashMap<String, String>();
        params.put("ProId", strProId);
        params.put("CxDate", strCxDate);
        params.put("DetectCaseId", strDetectCaseId);
        params.put("SyDate", strSyDate);
        params.put("IsCm", strIsCm);
        String soap = readSoapFile("query.xml", params);

        return SendRequestToServer(soap);
    }

    public String SendRequestToServer(String soap) throws Exception {

        String result = "";

        // With no network, returns "NetError" without opening a connection.
        if(!CommonUtil.getNetWorkState(mContext)){
        	result = "NetError";//网络异常
        }
        else {
            // Encoded with the platform default charset; Content-Length below counts these bytes,
            // so it matches what is written even for multi-byte characters.
            byte[] entity = soap.getBytes();

            // The endpoint path is appended to the stored base string as it is.
            URL url = new URL(requestUrlString+"/Cqms.Wss/Sgjy.asmx");

            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // A connection that cannot be made within 5000 ms throws out of this method.
            conn.setConnectTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type",
                    "application/soap+xml;charset=utf-8");
            conn.setRequestProperty("Content-Length", String.valueOf(entity.length));

            OutputStream os = conn.getOutputStream();
            os.write(entity);
            os.flush();
            // The body is fully written and closed before getResponseCode sends the request and
            // reads the status.
            os.close();

            int responseCode = conn.getResponseCode();
            // Any other status yields the text "null", not Java null, so callers must compare
            // strings.
            if(responseCode == HttpURLConnection.HTTP_OK){
                InputStream is = conn.getInputStream();
                // parseResponseXML can return Java null, when none of its known result tags
                // appear.
                result = parseResponseXML(is);
                is.close();
            }
            else{
                result = "null";//返回异常
            }
        }
        return result;
    }

    /**
     * Each key becomes the regex \$Key and every match is replaced in one pass. For example, with
     * UserId=a&b, <u>$UserId</u> becomes <u>a&amp;b</u>. Keys are matched as regex text, and a
     * placeholder that begins another, such as $Id inside $IdNo, is matched there as well.
     */
    public String replace(String xml, Map<String, String> params) throws Exception {
        String result = xml;
        // A null or empty map returns the template unchanged.
        if (params == null || params.isEmpty())
            return result;

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String name = "\\$" + entry.getKey();
            Pattern pattern = Pattern.compile(name);
            Matcher matcher = pattern.matcher(result);
            // A key whose placeholder is absent is skipped; a null value whose placeholder is
            // present reaches quoteReplacement, which throws NullPointerException.
            if (matcher.find()) {
                // 参数值按字面替换，其中的 $ 和 \ 不作为分组引用
                result = matcher.replaceAll(Matcher.quoteReplacement(escapeXml(entry.getValue())));
            }
        }
        return result;
    }

    /**
     * Escapes the five XML special characters so a value stays text inside its element, e.g. a<b&c
     * becomes a&lt;b&amp;c. Null in gives null out.
     */
    static String escapeXml(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public String readSoapFile(String xmlName, Map<String, String> params)
            throws Exception  {
        // Resolved relative to SoapUtil's package, and the bytes are decoded with the platform
        // default charset.
        InputStream inStream = SoapUtil.class.getResourceAsStream(xmlName);
        byte[] data = StreamUtil.InputStreamToBytes(inStream);
        String soapXml = new String(data);
        return replace(soapXml, params);
    }

    public String readSoap(String xmlName) throws Exception {
		// Resolved relative to RequestUtil's package, not SoapUtil's as in readSoapFile.
		InputStream inStream = RequestUtil.class.getResourceAsStream(xmlName);
		byte[] data = StreamUtil.InputStreamToBytes(inStream);
		return new String(data);
	}

    /** 解析服务器返回的xml */
    public String parseResponseXML(InputStream inStream) throws Exception {
        // Scans start tags in document order and returns nextText of the first one whose name is
        // listed below. nextText needs that element to hold only text; otherwise the parser
        // throws. Reaching END_DOCUMENT without a match returns null.
        XmlPullParser pullParser = Xml.newPullParser();
        pullParser.setInput(inStream, "utf-8");
        int eventType = pullParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
            case XmlPullParser.START_TAG:
            	if("CheckUserLoginResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
            	else if("GetSGZlJyNewListDataForPageResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("CopySGZlJyInfoResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpdateSGZlJyZdDetailStateByIdResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("GetSGZlJyQyListDataForPageResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("GetSGZlJyCmListDataForPageResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("GetSGZlJyJzListDataForPageResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpBarCodeLocateResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("getWorkItemParamResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpdateSGZlJyQyStateResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("RollBackSGZlJyZdDetailStateByIdResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpdateSGZlJyJzStateResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("GetProListDataByConditionResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("getSkWtListDataByConditionResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("GetSGZlJyOfflineListDataForPageResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("GetSGZlJyOfflineListDataByConditionResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpOfflineQyDataResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpOfflineJzDataResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpOfflineCmDataResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpOfflineStJzDataResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("GetProjectDataByConditionForPageResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("UpProLocateResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("BindDivPhoneUserResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("GetSGZlJyXcListDataForPageResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                else if("SendBindDivPhoneApplyResult".equals(pullParser.getName())) {
                    return pullParser.nextText();
                }
                // Unlisted start tags and all other event types only advance the parser.
                break;
            }
            eventType = pullParser.next();
        }
        return null;
    }
}
