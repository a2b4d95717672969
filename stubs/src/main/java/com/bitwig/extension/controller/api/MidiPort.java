/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import com.bitwig.extension.callback.ShortMidiMessageReceivedCallback;
import com.bitwig.extension.callback.SysexMidiDataReceivedCallback;

import java.nio.charset.StandardCharsets;

/** The controller's MIDI port pair: what comes in goes to the callbacks, what goes out is printed. */
public class MidiPort {
    ShortMidiMessageReceivedCallback midiCallback;
    SysexMidiDataReceivedCallback sysexCallback;

    public void setMidiCallback(ShortMidiMessageReceivedCallback callback) {
        midiCallback = callback;
    }

    public void setSysexCallback(SysexMidiDataReceivedCallback callback) {
        sysexCallback = callback;
    }

    public void sendMidi(int status, int data1, int data2) {
        ControllerHost.current.print(String.format("MIDI %02X %02X %02X", status, data1, data2));
    }

    /** Prints the text between the F0 7D header and the trailing 00 F7, else the bytes in hex. */
    public void sendSysex(byte[] data) {
        int n = data.length;
        if (n >= 4 && (data[0] & 0xFF) == 0xF0 && data[1] == 0x7D && data[n - 2] == 0 && (data[n - 1] & 0xFF) == 0xF7) {
            ControllerHost.current.print("SYSEX " + new String(data, 2, n - 4, StandardCharsets.US_ASCII));
            return;
        }
        StringBuilder hex = new StringBuilder("SYSEX");
        for (byte b : data) hex.append(String.format(" %02X", b & 0xFF));
        ControllerHost.current.print(hex.toString());
    }
}
