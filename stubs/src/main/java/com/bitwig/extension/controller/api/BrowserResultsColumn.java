/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

/** The browser's results: the catalogue devices that the filters leave. */
public class BrowserResultsColumn {
    private final PopupBrowser browser;
    final Value<Integer> entryCount = new Value<>(0, null);

    BrowserResultsColumn(PopupBrowser browser) {
        this.browser = browser;
    }

    public Value<Integer> entryCount() {
        return entryCount;
    }

    public BrowserResultsItemBank createItemBank(int size) {
        return ControllerHost.current.register(new BrowserResultsItemBank(size, browser));
    }
}
