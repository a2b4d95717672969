/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import com.bitwig.extension.callback.ObjectValueChangedCallback;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The launcher cursor clip: follows the selected clip slot and reports its notes as a grid of
 * steps of the current step size.
 */
public class Clip {
    private final int steps;
    private final int keys;
    private double stepSize = 0.25;
    private int firstStep;
    private int firstKey;
    final ClipLauncherSlot slot = new ClipLauncherSlot();
    final Track track = new Track(0, 0, null);
    final ColorValue color = new ColorValue(new float[3], null);
    final Value<Double> playStart = new Value<>(0.0, null);
    final Value<Double> playStop = new Value<>(0.0, null);
    final Value<Double> loopStart = new Value<>(0.0, null);
    final Value<Double> loopLength = new Value<>(0.0, null);
    final BooleanValue loopEnabled = new BooleanValue(false, null);
    final Value<Integer> playingStep = new Value<>(-1, null);
    private final List<ObjectValueChangedCallback<NoteStep>> noteObservers = new ArrayList<>();
    /** The followed project slot, and the cells last reported, by x * keys + y. */
    private ClipLauncherSlot followed;
    private Map<Integer, NoteStep> shown = new LinkedHashMap<>();
    private boolean anew;

    Clip(int steps, int keys) {
        this.steps = steps;
        this.keys = keys;
    }

    public void setStepSize(double beats) {
        stepSize = beats;
        anew = true;
        // The clip follows this change at once through changed(), so note step observers can fire
        // before setStepSize returns; Bitwig reports such changes later, after the call has
        // finished.
        ControllerHost.current.changed();
    }

    public void scrollToKey(int key) {
        firstKey = key;
        anew = true;
        ControllerHost.current.changed();
    }

    public void scrollToStep(int step) {
        firstStep = step;
        anew = true;
        ControllerHost.current.changed();
    }

    public void addNoteStepObserver(ObjectValueChangedCallback<NoteStep> callback) {
        // Observers can be added at any time here, whereas Bitwig accepts them only while the
        // extension's init runs.
        noteObservers.add(callback);
    }

    /** The step under the play position while the transport and the clip play; -1 otherwise. */
    public Value<Integer> playingStep() {
        return playingStep;
    }

    public ClipLauncherSlot clipLauncherSlot() {
        return slot;
    }

    public Track getTrack() {
        return track;
    }

    public ColorValue color() {
        return color;
    }

    public Value<Double> getPlayStart() {
        return playStart;
    }

    public Value<Double> getPlayStop() {
        return playStop;
    }

    public Value<Double> getLoopStart() {
        return loopStart;
    }

    public Value<Double> getLoopLength() {
        return loopLength;
    }

    public BooleanValue isLoopEnabled() {
        return loopEnabled;
    }

    /** The step at a cell: one whose setters change its note, or an empty one. */
    public NoteStep getStep(int channel, int x, int y) {
        NoteStep cell = shown.get(x * keys + y);
        if (cell != null && cell.channel == channel) return cell;
        NoteStep empty = new NoteStep(0, 0, channel, 0, 0);
        empty.x = x;
        empty.y = y;
        empty.state = NoteStep.State.Empty;
        return empty;
    }

    /** Put a note of velocity 0..127 and a duration in beats at a cell. */
    public void setStep(int channel, int x, int y, int velocity, double duration) {
        edit("set step " + x + "," + y, () -> {
            followed.notes.removeIf(n -> inCell(n, x, y) && n.channel == channel);
            followed.notes.add(new NoteStep((firstStep + x) * stepSize, firstKey + y, channel,
                    velocity / 127.0, duration));
        });
    }

    public void clearStep(int channel, int x, int y) {
        edit("clear step " + x + "," + y, () -> followed.notes.removeIf(n -> inCell(n, x, y) && n.channel == channel));
    }

    /** Move the note at a cell by dx steps and dy keys. */
    public void moveStep(int channel, int x, int y, int dx, int dy) {
        edit("move step " + x + "," + y + " by " + dx + "," + dy, () -> {
            for (NoteStep n : followed.notes) {
                if (!inCell(n, x, y) || n.channel != channel) continue;
                n.start += dx * stepSize;
                n.key += dy;
                return;
            }
        });
    }

    /** Move every note by semitones; a note that would leave the keys 0..127 stays. */
    public void transpose(int semitones) {
        edit("transpose " + semitones, () -> {
            for (NoteStep n : followed.notes) {
                if (n.key + semitones >= 0 && n.key + semitones < 128) n.key += semitones;
            }
        });
    }

    /** Move each note start the given share of the way to its nearest step. */
    public void quantize(double amount) {
        edit("quantize " + amount, () -> {
            for (NoteStep n : followed.notes) n.start += (Math.round(n.start / stepSize) * stepSize - n.start) * amount;
        });
    }

    /** Repeat the loop's content once after itself and double the loop. */
    public void duplicateContent() {
        edit("duplicate content", () -> {
            double start = followed.loopStart.get();
            double length = followed.loopLength.get();
            for (NoteStep n : new ArrayList<>(followed.notes)) {
                if (n.start < start || n.start >= start + length) continue;
                NoteStep copy = n.copy();
                copy.start += length;
                followed.notes.add(copy);
            }
            followed.loopLength.update(2 * length);
            followed.playStop.update(Math.max(followed.playStop.get(), start + 2 * length));
        });
    }

    public void clearSteps() {
        edit("clear all notes", () -> followed.notes.clear());
    }

    private void edit(String what, Runnable change) {
        if (followed != null && followed.hasContent.get()) followed.edit(what, change);
    }

    private boolean inCell(NoteStep n, int x, int y) {
        return stepOf(n) - firstStep == x && n.key - firstKey == y;
    }

    private int stepOf(NoteStep n) {
        return (int) Math.floor(n.start / stepSize + 1e-9);
    }

    /** Follow the selected slot and report the cells that changed. */
    void refresh() {
        ClipLauncherSlot s = ControllerHost.current.cursorSlot;
        if (s != followed) anew = true;
        followed = s;
        slot.bind(s);
        track.bind(s == null ? null : s.track);
        color.bind(s == null ? null : s.color);
        playStart.bind(s == null ? null : s.playStart);
        playStop.bind(s == null ? null : s.playStop);
        loopStart.bind(s == null ? null : s.loopStart);
        loopLength.bind(s == null ? null : s.loopLength);
        loopEnabled.bind(s == null ? null : s.loopEnabled);

        Map<Integer, NoteStep> now = new LinkedHashMap<>();
        if (s != null && s.hasContent.get()) {
            for (NoteStep n : s.notes) {
                int x = stepOf(n) - firstStep;
                int y = n.key - firstKey;
                if (x < 0 || x >= steps || y < 0 || y >= keys || now.containsKey(x * keys + y)) continue;
                NoteStep cell = n.copy();
                cell.x = x;
                cell.y = y;
                cell.note = n;
                cell.slot = s;
                now.put(x * keys + y, cell);
            }
        }
        List<NoteStep> reports = new ArrayList<>();
        for (Map.Entry<Integer, NoteStep> old : shown.entrySet()) {
            if (now.containsKey(old.getKey())) continue;
            NoteStep gone = old.getValue();
            gone.state = NoteStep.State.Empty;
            reports.add(gone);
        }
        for (Map.Entry<Integer, NoteStep> cell : now.entrySet()) {
            if (anew || !cell.getValue().sameNote(shown.get(cell.getKey()))) reports.add(cell.getValue());
        }
        shown = now;
        anew = false;
        for (NoteStep r : reports) {
            for (ObjectValueChangedCallback<NoteStep> o : noteObservers) {
                try {
                    o.valueChanged(r);
                } catch (RuntimeException e) {
                    ControllerHost.current.report(e);
                }
            }
        }
        tick();
    }

    /** Move the playhead to the step under the play position. */
    void tick() {
        ControllerHost host = ControllerHost.current;
        ClipLauncherSlot s = followed;
        int step = -1;
        if (host.transport.isPlaying.get() && s != null && s.isPlaying.get()) {
            long since = Math.max(host.transport.startedAt, s.launchedAt);
            // The position is worked out from wall-clock time since the later of the transport
            // start and the clip launch, at the current tempo, and it is read only on the host's
            // 20 ms ticks. Bitwig takes playingStep from the actual playback position.
            double pos = s.playStart.get() + (ControllerHost.now() - since) * host.transport.bpm() / 60000.0;
            double loopStart = s.loopStart.get();
            double loopLength = s.loopLength.get();
            if (s.loopEnabled.get() && loopLength > 0 && pos >= loopStart + loopLength) {
                pos = loopStart + (pos - loopStart) % loopLength;
            }
            step = (int) Math.floor(pos / stepSize) - firstStep;
        }
        playingStep.update(step);
    }
}
