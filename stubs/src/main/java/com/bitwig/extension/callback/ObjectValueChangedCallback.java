/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.callback;

@FunctionalInterface
public interface ObjectValueChangedCallback<T> {
    void valueChanged(T value);
}
