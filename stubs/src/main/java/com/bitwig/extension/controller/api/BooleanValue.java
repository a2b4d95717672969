/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.function.Supplier;

public class BooleanValue extends Value<Boolean> {
    BooleanValue(boolean initial, Supplier<String> label) {
        super(initial, label);
    }

    public void toggle() {
        set(!get());
    }
}
