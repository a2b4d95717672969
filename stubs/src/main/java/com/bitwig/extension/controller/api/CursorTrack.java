/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;

/** Stands for the selected track. */
public class CursorTrack extends Track {
    final Value<Integer> position = new Value<>(-1, null);
    private final List<DeviceBank> deviceBanks = new ArrayList<>();
    private final List<PinnableCursorDevice> cursorDevices = new ArrayList<>();

    CursorTrack(int sends, int scenes) {
        super(sends, scenes, null);
    }

    /** Index in the list of main tracks, effect tracks and master; -1 when none is selected. */
    public Value<Integer> position() {
        return position;
    }

    public void selectChannel(Track track) {
        if (track.target != null) ControllerHost.current.select(track.target);
    }

    public void selectNext() {
        ControllerHost.current.selectStep(1);
    }

    public void selectPrevious() {
        ControllerHost.current.selectStep(-1);
    }

    public PinnableCursorDevice createCursorDevice() {
        PinnableCursorDevice device = new PinnableCursorDevice();
        cursorDevices.add(device);
        return device;
    }

    public DeviceBank createDeviceBank(int size) {
        DeviceBank bank = new DeviceBank(this, size);
        deviceBanks.add(bank);
        return bank;
    }

    public InsertionPoint endOfDeviceChainInsertionPoint() {
        return new InsertionPoint(() -> target, () -> null);
    }

    @Override
    void bind(Track to) {
        super.bind(to);
        position.update(ControllerHost.current.allTracks().indexOf(to));
        for (DeviceBank bank : deviceBanks) bank.sync();
        for (PinnableCursorDevice device : cursorDevices) device.bind(ControllerHost.current.selectedDevice(to));
    }
}
