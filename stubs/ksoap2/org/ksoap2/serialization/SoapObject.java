/*
 * Minimal stand-in for the ksoap2-android SOAP client (not served by any registry), written from
 * the calls WebServices makes: a SOAP element with named properties in order (the request's
 * method with its parameters, or the reply's response element with its children).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<String> nombres = new ArrayList<>();
    private final List<Object> valores = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        nombres.add(name);
        valores.add(value);
        return this;
    }

    public Object getProperty(int index) {
        return valores.get(index);
    }

    public String getPropertyName(int index) {
        return nombres.get(index);
    }

    public int getPropertyCount() {
        return valores.size();
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }
}
