/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** A track of the project, or an item of a bank or cursor that stands for one. */
public class Track {
    /** The project track this stands for; a project track stands for itself. */
    Track target;
    final BooleanValue exists;
    final Value<String> name;
    final Value<String> trackType;
    final ColorValue color;
    final Parameter volume;
    final Parameter pan;
    final BooleanValue mute;
    final BooleanValue solo;
    final BooleanValue arm;
    final BooleanValue isGroupExpanded;
    final Bank<Parameter> sendBank;
    final ClipLauncherSlotBank slotBank;
    // What a project track holds: one send per effect track, one slot per scene, its devices.
    final List<Parameter> sends = new ArrayList<>();
    final List<ClipLauncherSlot> clips = new ArrayList<>();
    final List<Device> devices = new ArrayList<>();
    Device selectedDevice;

    /** An item that stands for project tracks, with its own sends and clip slots. */
    Track(int sends, int scenes, Value<Integer> sceneScroll) {
        exists = new BooleanValue(false, null);
        name = new Value<>("", null);
        trackType = new Value<>("", null);
        color = new ColorValue(new float[3], null);
        volume = new Parameter();
        pan = new Parameter();
        mute = new BooleanValue(false, null);
        solo = new BooleanValue(false, null);
        arm = new BooleanValue(false, null);
        isGroupExpanded = new BooleanValue(false, null);
        sendBank = new Bank<>(sends, i -> new Parameter(), null,
                () -> target == null ? List.of() : target.sends, Parameter::bind);
        slotBank = new ClipLauncherSlotBank(this, scenes, sceneScroll);
    }

    /** A track of the project. */
    Track(String type, String name, float[] rgb) {
        target = this;
        Supplier<String> me = this::currentName;
        exists = new BooleanValue(true, null);
        this.name = new Value<>(name, () -> me.get() + " name");
        trackType = new Value<>(type, null);
        color = new ColorValue(rgb, () -> me.get() + " color");
        volume = new Parameter(me, "volume", 0.8, 0.0, 0, new String[0]);
        pan = new Parameter(me, "pan", 0.5, 0.5, 0, new String[0]);
        mute = new BooleanValue(false, () -> me.get() + " mute");
        solo = new BooleanValue(false, () -> me.get() + " solo");
        arm = new BooleanValue(false, () -> me.get() + " arm");
        isGroupExpanded = new BooleanValue(true, () -> me.get() + " expanded");
        sendBank = null;
        slotBank = null;
    }

    public BooleanValue exists() {
        return exists;
    }

    public Value<String> name() {
        return name;
    }

    /** "Audio", "Instrument", "Effect" or "Master"; empty for nothing. */
    public Value<String> trackType() {
        return trackType;
    }

    public ColorValue color() {
        return color;
    }

    public Parameter volume() {
        return volume;
    }

    public Parameter pan() {
        return pan;
    }

    public Bank<Parameter> sendBank() {
        return sendBank;
    }

    public BooleanValue mute() {
        return mute;
    }

    public BooleanValue solo() {
        return solo;
    }

    public BooleanValue arm() {
        return arm;
    }

    public BooleanValue isGroupExpanded() {
        return isGroupExpanded;
    }

    public ClipLauncherSlotBank clipLauncherSlotBank() {
        return slotBank;
    }

    public void stop() {
        if (target != null) ControllerHost.current.stopTrack(target);
    }

    public void selectInMixer() {
        if (target != null) ControllerHost.current.select(target);
    }

    public void deleteObject() {
        if (target != null) ControllerHost.current.deleteTrack(target);
    }

    /** True while this and the other stand for the same project track. */
    public BooleanValue createEqualsValue(Track other) {
        return ControllerHost.current.equalsValue(this, other);
    }

    private String currentName() {
        return name.get();
    }

    void bind(Track to) {
        target = to;
        exists.bind(to == null ? null : to.exists);
        name.bind(to == null ? null : to.name);
        trackType.bind(to == null ? null : to.trackType);
        color.bind(to == null ? null : to.color);
        volume.bind(to == null ? null : to.volume);
        pan.bind(to == null ? null : to.pan);
        mute.bind(to == null ? null : to.mute);
        solo.bind(to == null ? null : to.solo);
        arm.bind(to == null ? null : to.arm);
        isGroupExpanded.bind(to == null ? null : to.isGroupExpanded);
        sendBank.sync();
        slotBank.sync();
    }
}
