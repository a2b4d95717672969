/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

/**
 * A note of a clip, or a cell of the cursor clip's step grid as the clip reports it: x is the step
 * from the scrolled start, y the key from the scrolled key.
 */
public class NoteStep {
    public enum State { Empty, NoteOn, NoteSustain }

    // The note: start in beats, key, channel, velocity 0..1, duration in beats, chance 0..1.
    double start;
    int key;
    int channel;
    double velocity;
    double duration;
    double chance = 1.0;
    boolean chanceEnabled;
    boolean muted;
    // The reported cell, and the note and slot it shows (none for an empty cell).
    int x;
    int y;
    State state = State.NoteOn;
    NoteStep note;
    ClipLauncherSlot slot;

    NoteStep(double start, int key, int channel, double velocity, double duration) {
        this.start = start;
        this.key = key;
        this.channel = channel;
        this.velocity = velocity;
        this.duration = duration;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int channel() {
        return channel;
    }

    public State state() {
        return state;
    }

    public double velocity() {
        return velocity;
    }

    public double duration() {
        return duration;
    }

    public double chance() {
        return chance;
    }

    public boolean isChanceEnabled() {
        return chanceEnabled;
    }

    public boolean isMuted() {
        return muted;
    }

    public void setVelocity(double v) {
        change(String.format(java.util.Locale.ROOT, "velocity %.3f", v), n -> n.velocity = v);
    }

    public void setDuration(double beats) {
        change("duration " + beats, n -> n.duration = beats);
    }

    public void setChance(double v) {
        change(String.format(java.util.Locale.ROOT, "chance %.3f", v), n -> n.chance = v);
    }

    public void setIsChanceEnabled(boolean on) {
        change("chance " + (on ? "on" : "off"), n -> n.chanceEnabled = on);
    }

    public void setIsMuted(boolean on) {
        change(on ? "mute" : "unmute", n -> n.muted = on);
    }

    private void change(String what, java.util.function.Consumer<NoteStep> how) {
        if (note == null || !slot.notes.contains(note)) return;
        slot.edit("note " + note.key + " at " + note.start + ": " + what, () -> how.accept(note));
    }

    NoteStep copy() {
        NoteStep c = new NoteStep(start, key, channel, velocity, duration);
        c.chance = chance;
        c.chanceEnabled = chanceEnabled;
        c.muted = muted;
        return c;
    }

    boolean sameNote(NoteStep o) {
        return o != null && o.state == state && channel == o.channel && velocity == o.velocity
                && duration == o.duration && chance == o.chance && chanceEnabled == o.chanceEnabled
                && muted == o.muted;
    }
}
