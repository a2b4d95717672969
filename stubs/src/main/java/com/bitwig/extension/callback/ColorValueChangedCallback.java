/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.callback;

@FunctionalInterface
public interface ColorValueChangedCallback {
    void valueChanged(float red, float green, float blue);
}
