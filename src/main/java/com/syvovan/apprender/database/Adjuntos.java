package com.syvovan.apprender.database;

/**
 * Holds one row of the adjuntos table: the link of a message's attachment.
 */
public class Adjuntos {
    private String adjunto;

    /**
     * Never returns null: a missing link comes back as "", and any other value is trimmed.
     */
    public String getAdjunto() {
        return (adjunto == null) ? "" : adjunto.trim();
    }

    public void setAdjunto(String adjunto) {
        this.adjunto = adjunto;
    }
}
