/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.callback;

@FunctionalInterface
public interface SysexMidiDataReceivedCallback {
    /** The whole message, F0 to F7, as a hex string. */
    void sysexDataReceived(String data);
}
