/*
 * Checks RequestUtil's two conversions in one round trip. Parameter values containing XML special
 * characters must appear escaped inside send.xml's elements, while $ and backslash pass through
 * literally. A SOAP 1.2 response's SendBindDivPhoneApplyResult text must come back unescaped, so a
 * JSON answer survives intact.
 */
package com.crystal.yantai.jzqy;

import com.crystal.util.RequestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rule every call rests on: values go into the template as text, and the answer comes out of its Result element. */
@RunWith(RobolectricTestRunner.class)
public class RequestUtilTest {

    @Test
    public void valuesAreEscapedIntoTheTemplateAndTheResultIsUnescaped() throws Exception {
        RequestUtil util = new RequestUtil(RuntimeEnvironment.getApplication());
        Map<String, String> params = new HashMap<String, String>();
        params.put("strUserId", "a<b&c");
        params.put("strPassWord", "$1\\x'\"");
        String soap = util.readSoapFile("send.xml", params);
        assertTrue(soap.contains("<strUserId>a&lt;b&amp;c</strUserId>"));
        // A $ followed by a digit and a backslash stay literal, so values are not read as regex
        // replacement syntax.
        assertTrue(soap.contains("<strPassWord>$1\\x&apos;&quot;</strPassWord>"));

        String answer = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">"
                + "<soap12:Body><SendBindDivPhoneApplyResponse xmlns=\"http://tempuri.org/\"><SendBindDivPhoneApplyResult>"
                + "{\"ReturnMessage\":\"a&lt;b&amp;c\"}</SendBindDivPhoneApplyResult></SendBindDivPhoneApplyResponse></soap12:Body></soap12:Envelope>";
        // The escaped &lt; and &amp; inside the JSON come back as < and &.
        assertEquals("{\"ReturnMessage\":\"a<b&c\"}",
                util.parseResponseXML(new ByteArrayInputStream(answer.getBytes("UTF-8"))));
    }
}
