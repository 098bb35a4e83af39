/*
 * Stand-in for ksoap2-android's HttpTransportSE: posts the envelope as a SOAP 1.1 request
 * with the JDK's HttpURLConnection and reads the answer back into it.
 */
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    /**
     * Stored but never read in this stub, whereas ksoap2 keeps request and response dumps when
     * debug is set.
     */
    public boolean debug;
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setDoOutput(true);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            OutputStream out = connection.getOutputStream();
            out.write(envelope.createRequest().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in == null)
                throw new IOException("HTTP " + code);
            try {
                envelope.parse(in);
            } finally {
                in.close();
            }
            if (code >= 400)
                throw new IOException("HTTP " + code);
        } finally {
            connection.disconnect();
        }
    }
}
