/*
 * Minimal stand-in for the ksoap2-android SOAP client (not served by any registry), written from
 * the calls WebServices makes: a simple-valued element of a reply; toString() is its text.
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
    private final String value;

    public SoapPrimitive(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
