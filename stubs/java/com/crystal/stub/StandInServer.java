// Stand-in for the app's web service (for tests and manual runs), not the real service.
package com.crystal.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Serves POST /Cqms.Wss/Sgjy.asmx (SOAP 1.2, see README's Stand-ins section) and registered GET pages on
 * 127.0.0.1. Each area of the service is one class with a static register(StandInServer) that adds
 * its methods and pages; the constructor calls them all.
 */
public class StandInServer {

    public static final String SOAP12_NS = "http://www.w3.org/2003/05/soap-envelope";
    public static final String SERVICE_PATH = "/Cqms.Wss/Sgjy.asmx";

    /** One web method: gets the call, returns the JSON envelope (State.ok / State.fail). */
    public interface SoapMethod {
        JsonObject handle(Call call) throws Exception;
    }

    /** One GET page: returns the HTML, or null for 404. */
    public interface Page {
        String render(Map<String, String> query, String baseUrl) throws Exception;
    }

    /** A parsed SOAP call. */
    public static class Call {
        public final String method;
        public final Map<String, String> params;
        /** http://host:port as the client addressed the server (Host header). */
        public final String baseUrl;

        public Call(String method, Map<String, String> params, String baseUrl) {
            this.method = method;
            this.params = params;
            this.baseUrl = baseUrl;
        }

        /** The parameter's text; "" when the element is missing. */
        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final State state;
    private final Map<String, SoapMethod> methods = new HashMap<>();
    private final Map<String, Page> pages = new HashMap<>();
    private HttpServer server;

    public StandInServer() {
        this(new State());
    }

    public StandInServer(State state) {
        this.state = state;
        // One line per area.
        LoginMethods.register(this);
        CommissionMethods.register(this);
        SamplingMethods.register(this);
        WitnessMethods.register(this);
        PlanMethods.register(this);
        ProjectMethods.register(this);
        QueryMethods.register(this);
        MessageMethods.register(this);
        OfflineMethods.register(this);
    }

    public State state() {
        return state;
    }

    public void method(String name, SoapMethod m) {
        methods.put(name, m);
    }

    /** path as in the URL, e.g. "/Cqms.Wss/SgzlJyDetail.aspx". */
    public void page(String path, Page p) {
        pages.put(path, p);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        StandInServer s = new StandInServer();
        s.start(port);
        System.out.println("Stand-in server on " + s.url());
        Thread.currentThread().join();
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            // The raw text: a doubled slash would otherwise be read as an authority by URI.
            String raw = ex.getRequestURI().toString();
            int q = raw.indexOf('?');
            String path = (q < 0 ? raw : raw.substring(0, q)).replaceAll("/{2,}", "/");
            String query = q < 0 ? "" : raw.substring(q + 1);
            String host = ex.getRequestHeaders().getFirst("Host");
            String baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
            String verb = ex.getRequestMethod();
            if ("POST".equals(verb) && SERVICE_PATH.equals(path)) {
                soap(ex, baseUrl);
            } else if ("GET".equals(verb) && pages.containsKey(path)) {
                String html;
                synchronized (state) {
                    html = pages.get(path).render(parseQuery(query), baseUrl);
                }
                if (html == null)
                    send(ex, 404, "text/plain; charset=utf-8", "Not found");
                else
                    send(ex, 200, "text/html; charset=utf-8", html);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex, String baseUrl) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        Element call;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            Element env = doc.getDocumentElement();
            if (!SOAP12_NS.equals(env.getNamespaceURI()) || !"Envelope".equals(env.getLocalName()))
                throw new IllegalArgumentException("not a SOAP 1.2 envelope");
            Element bodyEl = firstChild(env, "Body");
            call = bodyEl == null ? null : firstChild(bodyEl, null);
            if (call == null)
                throw new IllegalArgumentException("empty SOAP Body");
        } catch (Exception e) {
            fault(ex, "soap12:Sender", "Bad request: " + e.getMessage());
            return;
        }
        String name = call.getLocalName();
        SoapMethod m = methods.get(name);
        if (m == null) {
            fault(ex, "soap12:Sender", "Unknown method: " + name);
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        for (Node n = call.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                params.put(n.getLocalName(), n.getTextContent());
        }
        JsonObject answer;
        try {
            synchronized (state) {
                answer = m.handle(new Call(name, params, baseUrl));
            }
        } catch (Exception e) {
            e.printStackTrace();
            fault(ex, "soap12:Receiver", name + " failed: " + e);
            return;
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:soap12=\"" + SOAP12_NS + "\"><soap12:Body>"
                + "<" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>"
                + escape(GSON.toJson(answer))
                + "</" + name + "Result></" + name + "Response></soap12:Body></soap12:Envelope>";
        send(ex, 200, "application/soap+xml; charset=utf-8", xml);
    }

    private static void fault(HttpExchange ex, String code, String reason) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap12:Envelope xmlns:soap12=\"" + SOAP12_NS + "\"><soap12:Body><soap12:Fault>"
                + "<soap12:Code><soap12:Value>" + code + "</soap12:Value></soap12:Code>"
                + "<soap12:Reason><soap12:Text xml:lang=\"en\">" + escape(reason) + "</soap12:Text></soap12:Reason>"
                + "</soap12:Fault></soap12:Body></soap12:Envelope>";
        send(ex, 500, "application/soap+xml; charset=utf-8", xml);
    }

    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(n.getLocalName())))
                return (Element) n;
        }
        return null;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty())
                continue;
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(b);
        }
    }
}
