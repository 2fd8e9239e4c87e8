// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive (the library is not served
// here): a text-only element of a SOAP reply; toString() gives its text.
package org.ksoap2.serialization;

public class SoapPrimitive {

    private final String namespace;
    private final String name;
    private final String value;

    public SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String toString() {
        return value;
    }
}
