/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** A clip slot of the project with its clip, or a slot bank item that stands for one. */
public class ClipLauncherSlot {
    ClipLauncherSlot target;
    /** The project track a project slot lies on. */
    Track track;
    final BooleanValue hasContent;
    final Value<String> name;
    final ColorValue color;
    final BooleanValue isPlaying = new BooleanValue(false, null);
    final BooleanValue isPlaybackQueued = new BooleanValue(false, null);
    final BooleanValue isRecording = new BooleanValue(false, null);
    final BooleanValue isRecordingQueued = new BooleanValue(false, null);
    final Value<Integer> sceneIndex = new Value<>(-1, null);
    // The clip of a project slot: its notes, play range and loop in beats.
    List<NoteStep> notes = new ArrayList<>();
    final Value<Double> playStart;
    final Value<Double> playStop;
    final Value<Double> loopStart;
    final Value<Double> loopLength;
    final BooleanValue loopEnabled;
    /** When the clip last started to play, in host milliseconds. */
    long launchedAt;

    /** A bank item that stands for project slots. */
    ClipLauncherSlot() {
        hasContent = new BooleanValue(false, null);
        name = new Value<>("", null);
        color = new ColorValue(new float[3], null);
        playStart = playStop = loopStart = loopLength = null;
        loopEnabled = null;
    }

    /** A slot of the project on the given track. */
    ClipLauncherSlot(Track track) {
        target = this;
        this.track = track;
        Supplier<String> me = this::where;
        hasContent = new BooleanValue(false, null);
        name = new Value<>("", () -> me.get() + " name");
        color = new ColorValue(new float[3], () -> me.get() + " color");
        playStart = new Value<>(0.0, () -> me.get() + " play start");
        playStop = new Value<>(0.0, () -> me.get() + " play stop");
        loopStart = new Value<>(0.0, () -> me.get() + " loop start");
        loopLength = new Value<>(0.0, () -> me.get() + " loop length");
        loopEnabled = new BooleanValue(false, () -> me.get() + " loop");
    }

    /** How action lines name this slot: its track and 1-based scene. */
    String where() {
        return track.name.get() + " clip " + (track.clips.indexOf(this) + 1);
    }

    public BooleanValue hasContent() {
        return hasContent;
    }

    public Value<String> name() {
        return name;
    }

    public ColorValue color() {
        return color;
    }

    public BooleanValue isPlaying() {
        return isPlaying;
    }

    public BooleanValue isPlaybackQueued() {
        return isPlaybackQueued;
    }

    public BooleanValue isRecording() {
        return isRecording;
    }

    public BooleanValue isRecordingQueued() {
        return isRecordingQueued;
    }

    /** The scene the slot lies in. */
    public Value<Integer> sceneIndex() {
        return sceneIndex;
    }

    /** Play the clip; on an empty slot record a new one when the track is armed, else stop. */
    public void launch() {
        if (target != null) ControllerHost.current.launch(target);
    }

    public void deleteObject() {
        if (target == null || !target.hasContent.get()) return;
        target.edit("delete", () -> target.fill(false, 0));
    }

    /** A new empty clip of the given length in beats, playing and looping over all of it. */
    public void createEmptyClip(int beats) {
        if (target != null) target.edit("create clip of " + beats + " beats", () -> target.fill(true, beats));
    }

    /** Make this slot's clip the launcher cursor clip, and its track the selected one. */
    public void select() {
        if (target != null) ControllerHost.current.selectSlot(target);
    }

    public void showInEditor() {
        if (target != null) ControllerHost.current.action("show " + target.where() + " in the editor");
    }

    void bind(ClipLauncherSlot to) {
        target = to;
        hasContent.bind(to == null ? null : to.hasContent);
        name.bind(to == null ? null : to.name);
        color.bind(to == null ? null : to.color);
        isPlaying.bind(to == null ? null : to.isPlaying);
        isPlaybackQueued.bind(to == null ? null : to.isPlaybackQueued);
        isRecording.bind(to == null ? null : to.isRecording);
        isRecordingQueued.bind(to == null ? null : to.isRecordingQueued);
        sceneIndex.bind(to == null ? null : to.sceneIndex);
    }

    /** Empty the slot, or give it a new empty clip of the given beats in the track's colour. */
    void fill(boolean content, double beats) {
        notes = new ArrayList<>();
        name.update("");
        color.update(content ? track.color.get() : new float[3]);
        playStart.update(0.0);
        playStop.update(beats);
        loopStart.update(0.0);
        loopLength.update(beats);
        loopEnabled.update(content);
        if (!content) {
            isPlaying.update(false);
            isRecording.update(false);
        }
        hasContent.update(content);
    }

    /** A detached copy of the clip. */
    ClipLauncherSlot copy() {
        ClipLauncherSlot c = new ClipLauncherSlot(track);
        c.assign(this);
        return c;
    }

    /** Take over another slot's clip, not its play state. */
    void assign(ClipLauncherSlot from) {
        notes = new ArrayList<>();
        for (NoteStep n : from.notes) notes.add(n.copy());
        name.update(from.name.get());
        color.update(from.color.get());
        playStart.update(from.playStart.get());
        playStop.update(from.playStop.get());
        loopStart.update(from.loopStart.get());
        loopLength.update(from.loopLength.get());
        loopEnabled.update(from.loopEnabled.get());
        hasContent.update(from.hasContent.get());
        if (!hasContent.get()) isPlaying.update(false);
    }

    /** Change the clip as an undoable action. */
    void edit(String what, Runnable change) {
        ClipLauncherSlot before = copy();
        change.run();
        ClipLauncherSlot after = copy();
        ControllerHost.current.edit(where() + " " + what, () -> assign(before), () -> assign(after));
        ControllerHost.current.changed();
    }
}
