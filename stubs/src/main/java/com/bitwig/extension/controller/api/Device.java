/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** A device in a track's chain, or a bank item or cursor that stands for one. */
public class Device {
    Device target;
    /** The project track a project device lies on. */
    Track track;
    final BooleanValue exists;
    final BooleanValue isEnabled;
    final Value<String> name;
    final Value<String> presetName;
    final Value<String> deviceType;
    final Value<Integer> position = new Value<>(-1, null);
    // The remote-control pages of a project device.
    final List<String> pageNames = new ArrayList<>();
    final List<List<Parameter>> pages = new ArrayList<>();
    private final List<CursorRemoteControlsPage> remotePages = new ArrayList<>();

    /** A bank item or cursor that stands for project devices. */
    Device() {
        exists = new BooleanValue(false, null);
        isEnabled = new BooleanValue(false, null);
        name = new Value<>("", null);
        presetName = new Value<>("", null);
        deviceType = new Value<>("", null);
    }

    /** A device of the project: type "instrument", "audio-effect" or "note-effect". */
    Device(String name, String type, String preset) {
        target = this;
        Supplier<String> me = this::currentName;
        exists = new BooleanValue(true, null);
        isEnabled = new BooleanValue(true, () -> me.get() + " enabled");
        this.name = new Value<>(name, null);
        presetName = new Value<>(preset, null);
        deviceType = new Value<>(type, null);
    }

    public BooleanValue exists() {
        return exists;
    }

    public Value<String> name() {
        return name;
    }

    public Value<String> presetName() {
        return presetName;
    }

    public Value<String> deviceType() {
        return deviceType;
    }

    public BooleanValue isEnabled() {
        return isEnabled;
    }

    /** Index in the chain; -1 for nothing. */
    public Value<Integer> position() {
        return position;
    }

    public InsertionPoint beforeDeviceInsertionPoint() {
        return new InsertionPoint(() -> target == null ? null : target.track, () -> target);
    }

    public void deleteObject() {
        if (target != null) ControllerHost.current.deleteDevice(target);
    }

    /** A cursor over this device's remote-control pages, with the given number of parameters. */
    public CursorRemoteControlsPage createCursorRemoteControlsPage(String id, int parameters, String filter) {
        CursorRemoteControlsPage page = new CursorRemoteControlsPage(this, parameters);
        remotePages.add(page);
        return page;
    }

    private String currentName() {
        return name.get();
    }

    void bind(Device to) {
        target = to;
        exists.bind(to == null ? null : to.exists);
        isEnabled.bind(to == null ? null : to.isEnabled);
        name.bind(to == null ? null : to.name);
        presetName.bind(to == null ? null : to.presetName);
        deviceType.bind(to == null ? null : to.deviceType);
        position.bind(to == null ? null : to.position);
        for (CursorRemoteControlsPage page : remotePages) page.refresh();
    }
}
