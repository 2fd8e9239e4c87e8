// Stand-in for ksoap2-android's org.ksoap2.serialization.SoapObject (the library is not served
// here): a named element with ordered, named properties; used both for the request (method and
// parameters) and for complex elements of the reply (children are SoapObject or SoapPrimitive).
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

    private static class Property {
        final String name;
        final Object value;

        Property(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    private final String namespace;
    private final String name;
    private final ArrayList<Property> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        properties.add(new Property(name, value));
        return this;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getPropertyCount() {
        return properties.size();
    }

    /** Name of the property at index (the element's local name for a parsed reply) */
    String getPropertyName(int index) {
        return properties.get(index).name;
    }

    public Object getProperty(int index) {
        return properties.get(index).value;
    }

    /** First property with that name; a missing one throws, so callers check hasProperty first. */
    public Object getProperty(String name) {
        for (Property p : properties)
            if (p.name.equals(name))
                return p.value;
        throw new RuntimeException("illegal property: " + name);
    }

    public boolean hasProperty(String name) {
        for (Property p : properties)
            if (p.name.equals(name))
                return true;
        return false;
    }

    /** "anyType{Name=value; Name2=value2; }", and "anyType{}" when it has no properties. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("anyType{");
        for (Property p : properties)
            sb.append(p.name).append('=').append(p.value).append("; ");
        return sb.append('}').toString();
    }
}
