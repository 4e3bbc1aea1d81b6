/*
 * Minimal stand-in for the ksoap2-android SOAP client (not served by any registry), written from
 * the calls WebServices makes: a SOAP 1.1 fault, thrown by the transport's call() after it is set
 * as the envelope's bodyIn.
 */
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
    private static final long serialVersionUID = 1L;

    public SoapFault(String faultstring) {
        super(faultstring);
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
