// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE (the library is not served
// here): POSTs the envelope's SOAP 1.1 request to the service URL with HttpURLConnection (default
// proxy settings apply) and hands the reply to the envelope's parser.
package org.ksoap2.transport;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class HttpTransportSE {

    private static final int TIMEOUT_MS = 20000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.getRequestXml().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setUseCaches(false);
            con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            con.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            con.setFixedLengthStreamingMode(request.length);
            try (OutputStream os = con.getOutputStream()) {
                os.write(request);
            }

            int status = con.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            InputStream in = ok ? con.getInputStream() : con.getErrorStream();
            byte[] reply = new byte[0];
            if (in != null)
                try (InputStream is = in) {
                    reply = is.readAllBytes();
                }

            if (!ok) {
                // A .NET service answers a soap:Fault with 500; parsing it throws with its faultstring
                if (status == 500 && reply.length > 0) {
                    try {
                        envelope.parseResponse(newParser(reply));
                    } catch (XmlPullParserException e) {
                        // not a SOAP reply
                    }
                }
                // On a status outside 200 to 299, this stub throws a plain IOException, unlike
                // ksoap2-android's HttpTransportSE, which throws its HttpResponseException
                // carrying the status code.
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }

            // an empty reply leaves getResponse() null
            if (reply.length > 0)
                envelope.parseResponse(newParser(reply));
        } finally {
            con.disconnect();
        }
    }

    private static XmlPullParser newParser(byte[] data) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new ByteArrayInputStream(data), null);
        return parser;
    }
}
