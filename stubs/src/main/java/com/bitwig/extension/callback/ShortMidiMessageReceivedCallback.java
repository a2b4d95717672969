/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.callback;

@FunctionalInterface
public interface ShortMidiMessageReceivedCallback {
    void midiReceived(int statusByte, int data1, int data2);
}
