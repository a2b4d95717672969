/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.List;

/** A window over the selected track's device chain. */
public class DeviceBank extends Bank<Device> {
    DeviceBank(CursorTrack cursorTrack, int size) {
        super(size, i -> new Device(), null,
                () -> cursorTrack.target == null ? List.of() : cursorTrack.target.devices, Device::bind);
    }

    public Device getDevice(int index) {
        return getItemAt(index);
    }
}
