/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import com.bitwig.extension.callback.ObjectValueChangedCallback;

import java.util.Locale;
import java.util.function.Supplier;

/** A parameter's value from 0 to 1, with its origin, default and steps. */
public class RangedValue extends Value<Double> {
    final Value<Double> origin;
    final Value<Double> initial;
    final Value<Integer> steps;
    final Value<String[]> names;
    /** The raw range that 0..1 stands for, as action lines show it. */
    double min = 0, max = 1;
    String unit = "";

    RangedValue(double value, double origin, int steps, String[] names, Supplier<String> label) {
        super(value, label);
        this.origin = new Value<>(origin, null);
        this.initial = new Value<>(value, null);
        this.steps = new Value<>(steps, null);
        this.names = new Value<>(names, null);
    }

    /** Observe the value scaled to 0..range-1. */
    public void addValueObserver(int range, ObjectValueChangedCallback<Integer> callback) {
        int[] last = {-1};
        observe(v -> {
            int scaled = (int) Math.round(v * (range - 1));
            if (scaled == last[0]) return;
            last[0] = scaled;
            callback.valueChanged(scaled);
        });
    }

    /** Add delta/resolution of the range, clamped to 0..1. */
    public void inc(double delta, double resolution) {
        set(Math.max(0.0, Math.min(1.0, get() + delta / resolution)));
    }

    public Value<Double> getOrigin() {
        return origin;
    }

    /** Steps of a stepped value; 0 or less when it is continuous. */
    public Value<Integer> discreteValueCount() {
        return steps;
    }

    public Value<String[]> discreteValueNames() {
        return names;
    }

    @Override
    String show(Double v) {
        if (unit.isEmpty()) return super.show(v);
        return String.format(Locale.ROOT, "%.1f %s", min + v * (max - min), unit);
    }

    void bindAll(RangedValue to) {
        bind(to);
        origin.bind(to == null ? null : to.origin);
        initial.bind(to == null ? null : to.initial);
        steps.bind(to == null ? null : to.steps);
        names.bind(to == null ? null : to.names);
    }
}
