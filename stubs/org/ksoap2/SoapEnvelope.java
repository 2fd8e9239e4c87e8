// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (the library is not served here): only the
// SOAP version constant and the envelope namespace the serialization envelope writes.
package org.ksoap2;

public class SoapEnvelope {

    /** SOAP 1.1 */
    public static final int VER11 = 110;

    /** Namespace of the SOAP 1.1 Envelope, Body and Fault elements */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    protected final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
