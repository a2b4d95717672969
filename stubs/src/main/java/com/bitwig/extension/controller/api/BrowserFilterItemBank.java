/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

public class BrowserFilterItemBank extends Bank<BrowserFilterItem> {
    BrowserFilterItemBank(int size, BrowserFilterColumn column) {
        super(size, i -> new BrowserFilterItem(), null, () -> column.items, BrowserFilterItem::bindFilter);
    }
}
