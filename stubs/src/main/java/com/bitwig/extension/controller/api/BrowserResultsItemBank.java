/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

public class BrowserResultsItemBank extends Bank<BrowserResultsItem> {
    BrowserResultsItemBank(int size, PopupBrowser browser) {
        super(size, i -> new BrowserResultsItem(), null, () -> browser.found, BrowserResultsItem::bind);
    }
}
