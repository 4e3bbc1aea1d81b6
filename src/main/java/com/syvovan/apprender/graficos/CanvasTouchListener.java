/*
 * A callback contract with the single method upTouch, which takes no arguments and returns
 * nothing.
 */
package com.syvovan.apprender.graficos;

public interface CanvasTouchListener {
    public void upTouch();
}
