/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import com.bitwig.extension.callback.ColorValueChangedCallback;

import java.util.function.Supplier;

/** A colour as red, green and blue from 0 to 1. */
public class ColorValue extends Value<float[]> {
    ColorValue(float[] rgb, Supplier<String> label) {
        super(rgb, label);
    }

    public float red() {
        return get()[0];
    }

    public float green() {
        return get()[1];
    }

    public float blue() {
        return get()[2];
    }

    public void addValueObserver(ColorValueChangedCallback callback) {
        observe(rgb -> callback.valueChanged(rgb[0], rgb[1], rgb[2]));
    }
}
