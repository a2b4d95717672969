/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.IntFunction;
import java.util.function.Supplier;

/**
 * A window of items over a list of the project: item i stands for the list's entry at the scroll
 * position plus i.
 */
public class Bank<T> {
    final List<T> items = new ArrayList<>();
    final Value<Integer> itemCount = new Value<>(0, null);
    final Value<Integer> scrollPosition;
    private final Supplier<? extends List<? extends T>> content;
    private final BiConsumer<T, T> binder;
    private final boolean ownScroll;

    /** A bank with its own scroll position when scroll is null, else one that shares it. */
    Bank(int size, IntFunction<T> item, Value<Integer> scroll,
         Supplier<? extends List<? extends T>> content, BiConsumer<T, T> binder) {
        for (int i = 0; i < size; i++) items.add(item.apply(i));
        this.content = content;
        this.binder = binder;
        this.ownScroll = scroll == null;
        if (scroll == null) {
            scroll = new Value<>(0, null);
            Value<Integer> own = scroll;
            own.onSet = v -> {
                own.update(clamp(v));
                ControllerHost.current.changed();
            };
        }
        this.scrollPosition = scroll;
    }

    private int clamp(int position) {
        return Math.max(0, Math.min(position, Math.max(0, content.get().size() - 1)));
    }

    public T getItemAt(int index) {
        return items.get(index);
    }

    public int getSizeOfBank() {
        return items.size();
    }

    public Value<Integer> itemCount() {
        return itemCount;
    }

    public Value<Integer> scrollPosition() {
        return scrollPosition;
    }

    /** Catch up with the list's length. */
    void count() {
        itemCount.update(content.get().size());
    }

    /** Let each item stand for what now lies at its position; the count follows with count(). */
    void refresh() {
        List<? extends T> list = content.get();
        if (ownScroll) scrollPosition.update(clamp(scrollPosition.get()));
        int first = scrollPosition.get();
        for (int i = 0; i < items.size(); i++) {
            binder.accept(items.get(i), first + i < list.size() ? list.get(first + i) : null);
        }
    }

    /** refresh, then count. */
    void sync() {
        refresh();
        count();
    }
}
