/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

public class Transport {
    final BooleanValue isPlaying = new BooleanValue(false, () -> "play");
    final BooleanValue arrangerRecord = new BooleanValue(false, () -> "arranger record");
    final BooleanValue launcherOverdub = new BooleanValue(false, () -> "launcher overdub");
    /** Normalised over 20..666 bpm; a project starts at 120. */
    final Parameter tempo = new Parameter(() -> "transport", "tempo", (120 - 20) / 646.0, 0.0, 0, new String[0]);
    /** When the transport last started, in host milliseconds. */
    long startedAt;

    Transport() {
        isPlaying.undoable = false;
        arrangerRecord.undoable = false;
        launcherOverdub.undoable = false;
        tempo.value.min = 20;
        tempo.value.max = 666;
        tempo.value.unit = "bpm";
        isPlaying.follow(playing -> ControllerHost.current.playing(playing));
    }

    double bpm() {
        return 20 + tempo.value.get() * 646;
    }

    public BooleanValue isPlaying() {
        return isPlaying;
    }

    public void togglePlay() {
        isPlaying.toggle();
    }

    public void stop() {
        if (isPlaying.get()) isPlaying.set(false);
        else ControllerHost.current.action("stop");
    }

    /** Toggle arranger recording. */
    public void record() {
        arrangerRecord.toggle();
    }

    public BooleanValue isArrangerRecordEnabled() {
        return arrangerRecord;
    }

    public BooleanValue isClipLauncherOverdubEnabled() {
        return launcherOverdub;
    }

    public Parameter tempo() {
        return tempo;
    }
}
