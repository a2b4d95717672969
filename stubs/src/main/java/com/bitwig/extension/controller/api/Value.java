/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import com.bitwig.extension.callback.ObjectValueChangedCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * A value of the stand-in DAW. A value of the project itself has a label and holds its state; a
 * value that an item of a bank or cursor shows is bound to the project value it stands for, follows
 * it and passes sets on to it, and falls back to its empty value when it stands for nothing.
 */
public class Value<T> {
    T value;
    private final T empty;
    /** How action lines name a project value; null for a value that only stands for another. */
    final Supplier<String> label;
    /** Whether a set by the extension can be undone. */
    boolean undoable = true;
    /** Replaces the plain set, for values whose set is an action of its own (scroll, selection). */
    Consumer<T> onSet;
    private Value<T> source;
    private final ObjectValueChangedCallback<T> link = this::update;
    private final List<ObjectValueChangedCallback<T>> followers = new ArrayList<>();
    private final List<Observer<T>> observers = new ArrayList<>();

    private static final class Observer<T> {
        final ObjectValueChangedCallback<T> callback;
        boolean live;

        Observer(ObjectValueChangedCallback<T> callback) {
            this.callback = callback;
        }
    }

    Value(T initial, Supplier<String> label) {
        this.value = initial;
        this.empty = initial;
        this.label = label;
    }

    public T get() {
        return value;
    }

    public void markInterested() {
    }

    public void addValueObserver(ObjectValueChangedCallback<T> callback) {
        observe(callback);
    }

    /** The observer hears the current value once the host is done with the current event. */
    void observe(ObjectValueChangedCallback<T> callback) {
        Observer<T> o = new Observer<>(callback);
        observers.add(o);
        ControllerHost.current.initially(() -> {
            o.live = true;
            callback.valueChanged(value);
        });
    }

    public void set(T v) {
        if (onSet != null) {
            onSet.accept(v);
        } else if (source != null) {
            source.set(v);
        } else if (label != null && !Objects.deepEquals(v, value)) {
            T old = value;
            String line = label.get() + " = " + show(v);
            if (undoable) ControllerHost.current.edit(line, () -> update(old), () -> update(v));
            else ControllerHost.current.action(line);
            update(v);
        }
    }

    String show(T v) {
        if (v instanceof Double) return String.format(Locale.ROOT, "%.3f", (Double) v);
        if (v instanceof Object[]) return Arrays.toString((Object[]) v);
        return String.valueOf(v);
    }

    /** The DAW's own change: observers hear it when it is a real change. */
    void update(T v) {
        if (Objects.deepEquals(v, value)) return;
        value = v;
        for (ObjectValueChangedCallback<T> f : new ArrayList<>(followers)) f.valueChanged(v);
        for (Observer<T> o : new ArrayList<>(observers)) {
            if (!o.live) continue;
            try {
                o.callback.valueChanged(v);
            } catch (RuntimeException e) {
                ControllerHost.current.report(e);
            }
        }
    }

    /** Stand for another value from now on, or for nothing (null). */
    void bind(Value<T> to) {
        if (source != null) source.followers.remove(link);
        source = to;
        if (to != null) to.followers.add(link);
        update(to == null ? empty : to.value);
    }

    /** Hear every change at once, without the first call an observer gets. */
    void follow(ObjectValueChangedCallback<T> follower) {
        followers.add(follower);
    }
}
