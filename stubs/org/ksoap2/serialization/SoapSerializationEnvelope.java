// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope (the library is
// not served here): writes the SOAP 1.1 request for the output SoapObject and reads the reply into
// SoapObject / SoapPrimitive trees, the way a .NET (.asmx) service answers.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    /** The app sets it: parameters go in the method's namespace, as .NET services expect. */
    public boolean dotNet;

    private SoapObject bodyOut;
    private SoapObject bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /**
     * The result element of the reply (the single child of <MethodResponse>): a SoapObject when it
     * has child elements, a SoapPrimitive when it only has text; null when the reply has none.
     */
    public Object getResponse() {
        if (bodyIn == null || bodyIn.getPropertyCount() == 0)
            return null;
        return bodyIn.getProperty(0);
    }

    /** The request document for the output SoapObject. */
    public String getRequestXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\" xmlns:xsi=\"").append(XSI).append("\">");
        sb.append("<soap:Body>");
        if (bodyOut != null) {
            String ns = bodyOut.getNamespace() == null ? "" : bodyOut.getNamespace();
            sb.append('<').append(bodyOut.getName()).append(" xmlns=\"").append(escape(ns)).append("\">");
            writeProperties(sb, bodyOut);
            sb.append("</").append(bodyOut.getName()).append('>');
        }
        sb.append("</soap:Body></soap:Envelope>");
        return sb.toString();
    }

    private static void writeProperties(StringBuilder sb, SoapObject so) {
        for (int i = 0; i < so.getPropertyCount(); i++) {
            String name = so.getPropertyName(i);
            Object value = so.getProperty(i);
            if (value == null) {
                sb.append('<').append(name).append(" xsi:nil=\"true\" />");
            } else if (value instanceof SoapObject) {
                sb.append('<').append(name).append('>');
                writeProperties(sb, (SoapObject) value);
                sb.append("</").append(name).append('>');
            } else {
                // Boolean gives true/false, numbers their decimal text
                sb.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
            }
        }
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads a reply envelope from a namespace-aware parser placed before the document. A soap:Fault
     * becomes an IOException carrying its faultstring.
     */
    public void parseResponse(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        // Header (skipped) and Body
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (ENV.equals(parser.getNamespace()) && "Body".equals(parser.getName())) {
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
                        Object fault = readElement(parser);
                        String text = fault instanceof SoapObject && ((SoapObject) fault).hasProperty("faultstring")
                                ? String.valueOf(((SoapObject) fault).getProperty("faultstring"))
                                : String.valueOf(fault);
                        throw new IOException("SOAP fault: " + text);
                    }
                    // <MethodResponse>: its children are the results
                    Object element = readElement(parser);
                    if (bodyIn == null && element instanceof SoapObject)
                        bodyIn = (SoapObject) element;
                }
            } else {
                readElement(parser);
            }
        }
    }

    /**
     * Reads the element the parser is on (START_TAG) up to its END_TAG: child elements make a
     * SoapObject (properties in order, by local name), text alone a SoapPrimitive, nothing (or
     * xsi:nil) an empty SoapObject.
     */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        boolean nil = "true".equals(parser.getAttributeValue(XSI, "nil"));
        SoapObject so = new SoapObject(ns, name);
        boolean hasChildren = false;
        StringBuilder text = new StringBuilder();
        int ev;
        while ((ev = parser.next()) != XmlPullParser.END_TAG) {
            if (ev == XmlPullParser.START_TAG) {
                hasChildren = true;
                String childName = parser.getName();
                so.addProperty(childName, readElement(parser));
            } else if (ev == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (ev == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document in <" + name + ">");
            }
        }
        if (hasChildren || nil || text.length() == 0)
            return so;
        return new SoapPrimitive(ns, name, text.toString());
    }
}
