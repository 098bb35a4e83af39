/*
 * Stand-in for ksoap2-android's SoapEnvelope, which Maven Central does not serve: a small
 * working replacement of the members that com.fw.gps.util.WebService calls, written from
 * those callers.
 */
package org.ksoap2;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
