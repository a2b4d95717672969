/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

/** Stands for the selected device of the selected track. */
public class PinnableCursorDevice extends Device {
    public void selectNext() {
        step(1);
    }

    public void selectPrevious() {
        step(-1);
    }

    public void selectDevice(Device device) {
        if (device.target != null) ControllerHost.current.selectDevice(device.target);
    }

    private void step(int direction) {
        if (target == null) return;
        int index = target.track.devices.indexOf(target) + direction;
        if (index >= 0 && index < target.track.devices.size()) {
            ControllerHost.current.selectDevice(target.track.devices.get(index));
        }
    }
}
