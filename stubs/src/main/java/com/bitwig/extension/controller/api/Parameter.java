/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.Locale;
import java.util.function.Supplier;

/**
 * A parameter of the project (volume, pan, a send, a device's remote control, the tempo), or one
 * that stands for such a parameter.
 */
public class Parameter {
    final BooleanValue exists;
    final Value<String> name;
    final RangedValue value;
    final Value<String> displayedValue;

    /** A parameter that stands for another, or for nothing. */
    Parameter() {
        exists = new BooleanValue(false, null);
        name = new Value<>("", null);
        value = new RangedValue(0.0, 0.0, 0, new String[0], null);
        displayedValue = new Value<>("", null);
    }

    /** A parameter of the project; a stepped one has steps > 1 and an option name per step. */
    Parameter(Supplier<String> owner, String name, double initial, double origin, int steps, String[] options) {
        this.exists = new BooleanValue(true, null);
        this.name = new Value<>(name, null);
        this.value = new RangedValue(initial, origin, steps, options, () -> owner.get() + " " + name);
        this.displayedValue = new Value<>(text(initial), null);
        value.follow(v -> displayedValue.update(text(v)));
    }

    private String text(double v) {
        int steps = value.steps.get();
        String[] options = value.names.get();
        if (steps > 1 && options.length == steps) return options[(int) Math.round(v * (steps - 1))];
        return String.format(Locale.ROOT, "%.1f %%", v * 100);
    }

    public BooleanValue exists() {
        return exists;
    }

    public Value<String> name() {
        return name;
    }

    public RangedValue value() {
        return value;
    }

    public Value<String> displayedValue() {
        return displayedValue;
    }

    public void markInterested() {
    }

    public void set(double v) {
        value.set(v);
    }

    public void setImmediately(double v) {
        value.set(v);
    }

    /** Set in the raw range (the tempo in bpm). */
    public void setRaw(double raw) {
        value.set((raw - value.min) / (value.max - value.min));
    }

    public void reset() {
        value.set(value.initial.get());
    }

    public void setIndication(boolean shown) {
    }

    void bind(Parameter to) {
        exists.bind(to == null ? null : to.exists);
        name.bind(to == null ? null : to.name);
        value.bindAll(to == null ? null : to.value);
        displayedValue.bind(to == null ? null : to.displayedValue);
    }
}
