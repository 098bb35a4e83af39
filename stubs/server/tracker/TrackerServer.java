/*
 * Tracker server stand-in: the real tracker server cannot be had here, so this small SOAP
 * server on 127.0.0.1:5588 answers GetNewWarn at /openapiv3.asmx from a warnings file, one
 * warning a line: id,userId,deviceId,UTC time (yyyy-MM-dd HH:mm:ss),text. Any other method
 * gets a SOAP fault. Run alone: java stubs/server/tracker/TrackerServer.java stubs/server/warnings.txt
 */
package tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TrackerServer {

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static HttpServer start(Path warnings) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 5588), 0);
        server.createContext("/openapiv3.asmx", exchange -> answer(exchange, warnings));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Paths.get(args[0]));
        System.out.println("tracker server stand-in on http://127.0.0.1:5588/openapiv3.asmx");
    }

    static void answer(HttpExchange exchange, Path warnings) throws IOException {
        int status = 200;
        String body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Node soapBody = factory.newDocumentBuilder().parse(exchange.getRequestBody())
                    .getElementsByTagNameNS(ENV, "Body").item(0);
            Element method = next(soapBody.getFirstChild());
            Map<String, String> params = new HashMap<>();
            for (Element param = next(method.getFirstChild()); param != null; param = next(param.getNextSibling()))
                params.put(param.getLocalName(), param.getTextContent().trim());
            if (!"GetNewWarn".equals(method.getLocalName()))
                throw new IllegalArgumentException("unknown method " + method.getLocalName());
            body = "<GetNewWarnResponse xmlns=\"" + method.getNamespaceURI() + "\"><GetNewWarnResult>"
                    + escape(getNewWarn(params, warnings)) + "</GetNewWarnResult></GetNewWarnResponse>";
        } catch (Exception e) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** TypeID 0 looks at the warnings of user ID's devices, TypeID 1 at device ID's. */
    static String getNewWarn(Map<String, String> params, Path warnings) throws IOException {
        String id = params.get("ID");
        int column = "0".equals(params.get("TypeID")) ? 1 : 2;
        int lastId = Integer.parseInt(params.get("LastID"));
        ZoneOffset offset = ZoneOffset.of(params.get("TimeZones"));
        for (String line : Files.readAllLines(warnings, StandardCharsets.UTF_8)) {
            String[] warn = line.split(",", 5);
            if (warn.length < 5 || line.startsWith("#") || !warn[column].trim().equals(id)
                    || Integer.parseInt(warn[0].trim()) <= lastId)
                continue;
            String time = LocalDateTime.parse(warn[3].trim(), TIME).atOffset(ZoneOffset.UTC)
                    .withOffsetSameInstant(offset).format(TIME);
            return "{\"state\":0,\"id\":" + warn[0].trim() + ",\"deviceID\":" + warn[2].trim() + ",\"warnTxt\":\""
                    + warn[4].trim().replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"warnTime\":\"" + time + "\"}";
        }
        return "{\"state\":3001}";
    }

    static Element next(Node node) {
        while (node != null && !(node instanceof Element))
            node = node.getNextSibling();
        return (Element) node;
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
