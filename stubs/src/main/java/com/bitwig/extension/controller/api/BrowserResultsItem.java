/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

/** A device of the browser's catalogue, or a results bank item that stands for one. */
public class BrowserResultsItem {
    BrowserResultsItem target;
    final Value<String> name;
    final BooleanValue exists;
    final BooleanValue isSelected = new BooleanValue(false, null);
    /** The catalogue row of a catalogue device. */
    String[] entry;

    BrowserResultsItem() {
        name = new Value<>("", null);
        exists = new BooleanValue(false, null);
    }

    BrowserResultsItem(String name) {
        target = this;
        this.name = new Value<>(name, null);
        exists = new BooleanValue(true, null);
    }

    public Value<String> name() {
        return name;
    }

    public BooleanValue exists() {
        return exists;
    }

    public BooleanValue isSelected() {
        return isSelected;
    }

    void bind(BrowserResultsItem to) {
        target = to;
        name.bind(to == null ? null : to.name);
        exists.bind(to == null ? null : to.exists);
        isSelected.bind(to == null ? null : to.isSelected);
    }
}
