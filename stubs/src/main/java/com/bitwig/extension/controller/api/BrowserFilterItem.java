/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

/** A value of a filter column, or a bank item that stands for one. */
public class BrowserFilterItem extends BrowserResultsItem {
    final Value<Integer> hitCount = new Value<>(0, null);

    BrowserFilterItem() {
    }

    BrowserFilterItem(String name) {
        super(name);
    }

    /** How many results this value leaves, with the other columns as they are. */
    public Value<Integer> hitCount() {
        return hitCount;
    }

    void bindFilter(BrowserFilterItem to) {
        bind(to);
        hitCount.bind(to == null ? null : to.hitCount);
    }
}
