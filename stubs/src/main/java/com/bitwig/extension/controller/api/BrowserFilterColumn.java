/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A filter column of the browser. A column the catalogue fills lists "Any ..." and then its
 * distinct values; entryCount counts the values.
 */
public class BrowserFilterColumn {
    final BooleanValue exists = new BooleanValue(true, null);
    final Value<String> name;
    final Value<Integer> entryCount = new Value<>(0, null);
    final List<BrowserFilterItem> items = new ArrayList<>();
    BrowserFilterItem any;
    /** The chosen value; null for any. */
    BrowserFilterItem chosen;

    BrowserFilterColumn(String name) {
        this.name = new Value<>(name, null);
    }

    public BooleanValue exists() {
        return exists;
    }

    public Value<String> name() {
        return name;
    }

    public Value<Integer> entryCount() {
        return entryCount;
    }

    public BrowserFilterItemBank createItemBank(int size) {
        return ControllerHost.current.register(new BrowserFilterItemBank(size, this));
    }
}
