/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes bodyOut as a SOAP 1.1
 * request and reads an answer's body element into bodyIn. Written from WebService's calls.
 */
package org.ksoap2.serialization;

import android.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean dotNet;
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The request document for bodyOut; with dotNet the properties stand in the method's namespace. */
    public String createRequest() {
        SoapObject method = (SoapObject) bodyOut;
        String tag = dotNet ? method.name : "n0:" + method.name;
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>")
                .append('<').append(tag).append(dotNet ? " xmlns=\"" : " xmlns:n0=\"")
                .append(escape(method.namespace)).append("\">");
        for (Map.Entry<String, Object> property : method.properties.entrySet()) {
            Object value = property.getValue();
            String text = base64 && value instanceof byte[]
                    ? Base64.encodeToString((byte[]) value, Base64.NO_WRAP) : String.valueOf(value);
            xml.append('<').append(property.getKey()).append('>').append(escape(text))
                    .append("</").append(property.getKey()).append('>');
        }
        return xml.append("</").append(tag).append("></soap:Body></soap:Envelope>").toString();
    }

    /** Reads the answer's body element into bodyIn; a SOAP fault becomes an IOException. */
    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document document = factory.newDocumentBuilder().parse(in);
            body = firstElement(document.getElementsByTagNameNS(ENV, "Body").item(0));
        } catch (Exception e) {
            throw new IOException("bad SOAP answer", e);
        }
        // This stub throws a fault here as an IOException, whereas ksoap2 keeps a SoapFault in
        // bodyIn and throws it from getResponse.
        if ("Fault".equals(body.getLocalName()))
            throw new IOException("SOAP fault: " + body.getElementsByTagName("faultstring").item(0).getTextContent());
        SoapObject answer = new SoapObject(body.getNamespaceURI(), body.getLocalName());
        for (Node child = body.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                answer.addProperty(child.getLocalName(), child.getTextContent());
        bodyIn = answer;
    }

    private static Element firstElement(Node parent) {
        if (parent != null)
            for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
                if (child instanceof Element)
                    return (Element) child;
        return null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
