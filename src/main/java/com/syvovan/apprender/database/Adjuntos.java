package com.syvovan.apprender.database;

/**
 * Holds one row of the adjuntos table: the link of a message's attachment.
 */
public class Adjuntos {
    private String adjunto;

    public String getAdjunto() {
        return adjunto;
    }

    public void setAdjunto(String adjunto) {
        this.adjunto = adjunto;
    }
}
