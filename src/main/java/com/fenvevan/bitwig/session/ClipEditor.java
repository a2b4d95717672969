package com.fenvevan.bitwig.session;

import com.bitwig.extension.controller.api.Clip;
import com.bitwig.extension.controller.api.ClipLauncherSlot;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.NoteStep;
import com.bitwig.extension.controller.api.Track;
import com.fenvevan.bitwig.DebugLog;
import com.fenvevan.bitwig.MidiSender;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Sliding-window clip editor.
 *
 * Mirrors a 2048 x 128 step grid of the launcher cursor clip; a window of
 * 128 steps slides through it in units of WINDOW_UNIT steps.
 *
 * The phone sends window edits (cursor cell, velocity, length, chance, mute),
 * step size changes and the window page. This class keeps the mirror used for
 * cursor readout and for sending cells Bitwig reports after a change.
 *
 * A full frame is sent when the editor is entered, after a step size change
 * (once observer activity has settled), on a window move and on an explicit
 * resend request. Single cell and context edits send deltas only.
 */
public class ClipEditor
{
    public static final int GRID_STEPS = 2048;
    public static final int GRID_KEYS = 128;
    public static final int WINDOW = 128;
    public static final int NAME_CHARS = 15;
    /** Grid steps moved per window page. */
    public static final int WINDOW_UNIT = 16;

    /** {@code playingStep} is -1 when stopped; the wire format carries this instead. */
    public static final int PLAYHEAD_NONE = 9999;
    /** Largest value sent for the grid fields. */
    public static final int GRID_MAX = 9999;
    /** Largest note duration, in 1/32 notes. */
    public static final int DUR32_MAX = 999;

    /** Step size in beats for the fine / mid / coarse selection. */
    private static final double[] STEP_BEATS = { 0.125, 0.25, 0.5 };
    /**
     * One 1/32 note is one eighth of a quarter-note beat.
     */
    private static final double BEAT_32 = 0.125;
    /** Settle polling interval. */
    private static final int SETTLE_POLL_MS = 50;
    /** Quiet time after the last observer activity that ends the settle wait. */
    private static final int SETTLE_QUIET_MS = 150;
    /** Minimum wait when no observer activity is seen at all. */
    private static final int SETTLE_MIN_MS = 250;
    /** Hard cap so a busy clip never stalls the frame. */
    private static final int SETTLE_MAX_MS = 1000;

    /** Velocity assigned to notes created with toggle. */
    private static final int NEW_NOTE_VELOCITY = 100;

    private final ControllerHost host;
    private final MidiSender sender;
    private final SessionBox sessionBox;
    private final Clip clip;
    /** Mirror of the selected clip's notes; a null entry marks an empty cell. */
    private final Note[][] notes = new Note[GRID_STEPS][GRID_KEYS];
    /** Which window cells the phone currently shows; maintained by frames and deltas. */
    private final boolean[][] sent = new boolean[WINDOW][GRID_KEYS];
    /** Cells changed since the last send, flushed to the wire on demand. */
    private final Set<Integer> dirtyCells = new LinkedHashSet<>();

    private boolean active = false;
    /**
     * Index into STEP_BEATS, from 0 to 2.
     */
    private int stepIndex = 1; // mid
    private int gridOffset = 0; // absolute grid step mapped to cursor x 0
    /** Monotonic id stamped on each frame. */
    private int generation = 0;
    /** True while a deferred full-frame send is pending its settle window. */
    private boolean frameScheduled = false;
    /** When the pending settle poll started, and whether activity is expected. */
    private long settleStart = 0;
    private boolean settleExpect = false;
    /** Timestamp of the most recent observer activity. */
    private long lastActivity = 0;
    private int cursorX = 0;
    private int cursorY = 0;

    private int targetTrack = 0; // global track index chosen for editing
    /** Slot currently open in the editor; -1 when none. */
    private int editTrack = -1;
    private int editScene = -1;

    // Slot context for the phone's clip panel.
    private boolean exists = false;
    private String clipName = "";
    /** Name of the slot's own track, used to recognise the same clip on re-entry. */
    private String trackName = "";
    private int sceneIndex = -1;
    private int colR = 0;
    private int colG = 0;
    private int colB = 0;

    // Grid context: play range and loop in beats.
    private double playStart = 0;
    private double playStop = 0;
    private double loopStart = 0;
    private double loopLength = 0;
    private boolean loopOn = false;

    /** Step the transport is on, -1 when stopped. */
    private int playingStep = -1;

    // Pending context: what the phone still has not heard.
    private boolean clipDirty;
    private boolean colorDirty;
    private boolean trackDirty;
    private boolean gridDirty;

    /** Debug only: total NoteStep observer calls. */
    private long observerCalls = 0;

    public ClipEditor(ControllerHost host, MidiSender sender, SessionBox sessionBox)
    {
        this.host = host;
        this.sender = sender;
        this.sessionBox = sessionBox;
        // The observed grid is sized to match the notes array, so reported x and y index it
        // directly.
        this.clip = host.createLauncherCursorClip(GRID_STEPS, GRID_KEYS);
        // Start at mid grid and home both axes.
        this.clip.setStepSize(STEP_BEATS[stepIndex]);
        this.clip.scrollToKey(0);
        this.clip.scrollToStep(0);
        addObservers();
    }

    /**
     * Note steps and context changes are mirrored and marked dirty for the
     * next flush; the playhead is forwarded directly while active.
     */
    private void addObservers()
    {
        clip.addNoteStepObserver(this::onNoteStep);

        clip.playingStep().addValueObserver(this::onPlayhead);

        // Slot context.
        ClipLauncherSlot slot = clip.clipLauncherSlot();
        slot.hasContent().addValueObserver(v -> { exists = v; clipDirty = true; activity(); });
        // A null name is stored as empty, so the name comparison in enter stays valid.
        slot.name().addValueObserver(v -> { clipName = v == null ? "" : v; clipDirty = true; activity(); });
        slot.sceneIndex().addValueObserver(v -> { sceneIndex = v; clipDirty = true; activity(); });
        // The slot's own track name.
        Track track = clip.getTrack();
        track.name().addValueObserver(v -> { trackName = v == null ? "" : v; trackDirty = true; activity(); });
        clip.color().addValueObserver((r, g, b) -> {
            colR = to255(r);
            colG = to255(g);
            colB = to255(b);
            colorDirty = true;
            activity();
        });

        // Grid context, in beats.
        clip.getPlayStart().addValueObserver(v -> { playStart = v; gridDirty = true; activity(); });
        clip.getPlayStop().addValueObserver(v -> { playStop = v; gridDirty = true; activity(); });
        clip.getLoopStart().addValueObserver(v -> { loopStart = v; gridDirty = true; activity(); });
        clip.getLoopLength().addValueObserver(v -> { loopLength = v; gridDirty = true; activity(); });
        clip.isLoopEnabled().addValueObserver(v -> { loopOn = v; gridDirty = true; activity(); });
    }

    /** Records observer activity for the settle logic. */
    private void activity()
    {
        lastActivity = System.currentTimeMillis();
    }

    private static int to255(float c)
    {
        // A 0..1 component becomes 0..255. For example, 0.5 gives 128.
        return Math.max(0, Math.min(255, Math.round(c * 255f)));
    }

    /** Negative steps mean stopped. */
    private static int playheadValue(int step)
    {
        // Steps at or past 9999 are sent as 9999, which makes them indistinguishable from stopped.
        return step < 0 ? PLAYHEAD_NONE : Math.min(PLAYHEAD_NONE, step);
    }

    /** Records the playhead and forwards it to the phone while the editor is active. */
    private void onPlayhead(int step)
    {
        playingStep = step;
        if (active) sender.sendClipEditPlayhead(playheadValue(step));
    }

    private double stepBeats()
    {
        return STEP_BEATS[stepIndex];
    }

    private void onNoteStep(NoteStep ns)
    {
        observerCalls++;
        activity();

        int x = ns.x();
        int y = ns.y();
        // Reports outside the mirrored grid are ignored.
        if (x < 0 || x >= GRID_STEPS || y < 0 || y >= GRID_KEYS) return;

        // Mirror and dirty mark only; the next flush carries whatever accumulated.
        Note old = notes[x][y];
        if (ns.state() == NoteStep.State.NoteOn)
        {
            Note n = fromStep(ns);
            // Unchanged repeats are ignored.
            if (n.same(old)) return;
            notes[x][y] = n;
            // The cell key is x * GRID_KEYS + y. For example, step 3 and key 5 give 389. The
            // largest key is 2047 * 128 + 127 = 262143. The set drops a repeated key and keeps
            // first-report order.
            dirtyCells.add(x * GRID_KEYS + y);
        }
        else if (old != null)
        {
            notes[x][y] = null;
            dirtyCells.add(x * GRID_KEYS + y);
        }
        // else: NoteOff for an empty step, nothing changed.
    }

    private static Note fromStep(NoteStep ns)
    {
        Note n = new Note();
        n.channel = ns.channel();
        // The 0..1 velocity becomes 1..127. For example, 0.5 gives 64, and a zero velocity still
        // reads as 1.
        n.vel = Math.max(1, Math.min(127, (int) Math.round(ns.velocity() * 127.0)));
        // Beats become 1/32 notes. For example, 0.25 beats gives 2 and 1 beat gives 8. Very short
        // notes still read as 1.
        n.dur32 = Math.max(1, Math.min(DUR32_MAX, (int) Math.round(ns.duration() / BEAT_32)));
        // Chance disabled means always plays.
        n.chance = ns.isChanceEnabled() ? Math.max(0, Math.min(127, (int) Math.round(ns.chance() * 127.0))) : 127;
        n.muted = ns.isMuted();
        return n;
    }

    // --- Selection ------------------------------------------------------

    /** Chooses the global track index that subsequent clip selection targets. */
    public void setTargetTrack(int track)
    {
        this.targetTrack = track;
    }

    /** Selects the clip at the target track with the given scene row. */
    public void enter(int scene)
    {
        enter(targetTrack, scene);
    }

    /** Selects the clip at an arbitrary track with the given scene row. */
    public void enter(int track, int scene)
    {
        Track t = sessionBox.trackAt(track);
        boolean valid = t != null && !sessionBox.isReturnSlot(track)
                && scene >= 0 && scene < t.clipLauncherSlotBank().getSizeOfBank();

        this.editTrack = track;
        this.editScene = scene;
        this.active = true;

        DebugLog.line("CLIP enter " + track + " " + scene + (valid ? "" : " (no such slot)"));

        // A bad selection still sends an empty frame so the phone drops the old clip.
        if (!valid)
        {
            // Begin and end carry the same generation, and the end carries a count of 0, so the
            // phone sees a complete, empty frame.
            generation++;
            // A frame still waiting for the last clip must not follow this one.
            frameScheduled = false;
            sender.sendClipEditBegin(generation);
            sender.sendClipEditClip(0, track, scene, "");
            sender.sendClipEditEnd(generation, 0);
            return;
        }

        ClipLauncherSlot slot = t.clipLauncherSlotBank().getItemAt(scene);

        // Editing an empty slot creates an empty clip to put notes into.
        boolean created = !slot.hasContent().get();
        // A slot that was just created never counts as the same clip, so its window starts at
        // offset 0.
        if (created) slot.createEmptyClip(4);

        slot.select();
        slot.showInEditor();
        // Keep the rest of the controller on the track the user is working on.
        sessionBox.setSelectedTrack(track);

        // The window offset is kept only for the same slot of the same track,
        // matched by scene index and track name.
        String targetName = t.name().get();
        boolean sameClip = !created && exists
                && sceneIndex == scene + sessionBox.sceneOffset()
                && targetName != null && targetName.equals(trackName);
        // Any other clip starts at the beginning of the grid.
        if (!sameClip) gridOffset = 0;

        // Wait for the observers to settle before sending the frame; a
        // different clip is expected to produce activity.
        scheduleFrame(!sameClip);
    }

    public void leave()
    {
        if (active) DebugLog.line("CLIP leave");
        active = false;
        // This also stops a pending settle poll from sending.
        frameScheduled = false;
    }

    /**
     * Re-sends the frame for the current clip without touching Bitwig, unless
     * a frame is already pending.
     */
    public void resend()
    {
        // A pending frame reads the mirror when it sends, so a second frame here would only
        // duplicate it.
        if (active && !frameScheduled) sendFrame();
    }

    // --- Cursor ----------------------------------------------------------

    public void setCursorX(int x)
    {
        // With gridOffset at most 1920, this keeps mapX() at 2047 or below.
        cursorX = Math.max(0, Math.min(WINDOW - 1, x));
    }

    public void setCursorY(int y)
    {
        cursorY = Math.max(0, Math.min(GRID_KEYS - 1, y));
    }

    /** Absolute grid step at the current cursor cell. */
    private int mapX()
    {
        return cursorX + gridOffset;
    }

    private Note atCursor()
    {
        return notes[mapX()][cursorY];
    }

    private NoteStep stepAtCursor()
    {
        Note n = atCursor();
        if (n == null)
        {
            DebugLog.line("CLIP no note at " + cursorX + "," + cursorY
                    + " offset=" + gridOffset);
            return null;
        }
        return clip.getStep(n.channel, mapX(), cursorY);
    }

    /** Toggles a note at the cursor cell using the current step size. */
    public void toggle()
    {
        Note n = atCursor();
        if (n != null)
        {
            // The clear uses the channel stored in the mirror, while a new note always goes on
            // channel 0. Neither branch touches the mirror; the change reaches it only when Bitwig
            // reports it through onNoteStep.
            clip.clearStep(n.channel, mapX(), cursorY);
        }
        else
        {
            clip.setStep(0, mapX(), cursorY, NEW_NOTE_VELOCITY, stepBeats());
        }
    }

    private void edited(Note n)
    {
        // The mirror is updated and flushed right away instead of waiting for the observer. When
        // Bitwig later reports the same values, onNoteStep ignores them.
        if (mirror(mapX(), cursorY, n)) flush();
    }

    /**
     * Mirrors one cell, marking it dirty only on a real change. Returns whether
     * anything changed; callers have already changed Bitwig and flush.
     */
    private boolean mirror(int x, int y, Note n)
    {
        if (n.same(notes[x][y])) return false;
        notes[x][y] = n;
        dirtyCells.add(x * GRID_KEYS + y);
        return true;
    }

    // --- Window edits -----------------------------------------------------

    /** Sets velocity 1..127 of the note at the cursor cell. */
    public void setVelocity(int v)
    {
        NoteStep s = stepAtCursor();
        if (s == null) return;
        int vel = Math.max(1, Math.min(127, v));
        s.setVelocity(vel / 127.0);
        Note n = atCursor().copy();
        n.vel = vel;
        edited(n);
    }

    /** Sets the length, in 1/32 notes, of the note at the cursor cell. */
    public void setLength(int d)
    {
        NoteStep s = stepAtCursor();
        if (s == null) return;
        int dur32 = Math.max(1, Math.min(DUR32_MAX, d));
        // 1/32 notes become beats. For example, 8 gives 1 beat.
        s.setDuration(dur32 * BEAT_32);
        Note n = atCursor().copy();
        n.dur32 = dur32;
        edited(n);
    }

    public void setChance(int c)
    {
        NoteStep s = stepAtCursor();
        if (s == null) return;
        int v = Math.max(0, Math.min(127, c));
        s.setChance(v / 127.0);
        // 100% means no chance at all.
        s.setIsChanceEnabled(v < 127);
        Note n = atCursor().copy();
        n.chance = v;
        edited(n);
    }

    /** Sets velocity on every note of the column at the cursor. */
    public void setStepVelocity(int v)
    {
        int vel = Math.max(1, Math.min(127, v));
        int mx = mapX();
        boolean changed = false;
        for (int y = 0; y < GRID_KEYS; y++)
        {
            Note old = notes[mx][y];
            if (old == null) continue;
            clip.getStep(old.channel, mx, y).setVelocity(vel / 127.0);
            Note n = old.copy();
            n.vel = vel;
            changed |= mirror(mx, y, n);
        }
        if (changed) flush();
    }

    public void setStepLength(int d)
    {
        int dur32 = Math.max(1, Math.min(DUR32_MAX, d));
        int mx = mapX();
        boolean changed = false;
        for (int y = 0; y < GRID_KEYS; y++)
        {
            Note old = notes[mx][y];
            if (old == null) continue;
            clip.getStep(old.channel, mx, y).setDuration(dur32 * BEAT_32);
            Note n = old.copy();
            n.dur32 = dur32;
            changed |= mirror(mx, y, n);
        }
        if (changed) flush();
    }

    public void setStepChance(int c)
    {
        int v = Math.max(0, Math.min(127, c));
        int mx = mapX();
        boolean changed = false;
        for (int y = 0; y < GRID_KEYS; y++)
        {
            Note old = notes[mx][y];
            if (old == null) continue;
            NoteStep s = clip.getStep(old.channel, mx, y);
            s.setChance(v / 127.0);
            s.setIsChanceEnabled(v < 127);
            Note n = old.copy();
            n.chance = v;
            changed |= mirror(mx, y, n);
        }
        if (changed) flush();
    }

    /** Nudges the velocity of every note in the clip by a signed delta. */
    public void offsetVelocity(int n)
    {
        if (n == 0) return;
        boolean changed = false;
        for (int x = 0; x < GRID_STEPS; x++)
        {
            for (int y = 0; y < GRID_KEYS; y++)
            {
                Note old = notes[x][y];
                if (old == null) continue;
                int vel = Math.max(1, Math.min(127, old.vel + n));
                // A note already at a clamp limit is skipped, so it is not rewritten. For example,
                // velocity 127 nudged by +5 stays unchanged.
                if (vel == old.vel) continue;
                clip.getStep(old.channel, x, y).setVelocity(vel / 127.0);
                Note nn = old.copy();
                nn.vel = vel;
                changed |= mirror(x, y, nn);
            }
        }
        if (changed) flush();
    }

    /** Nudges the length of every note. See {@link #offsetVelocity}. */
    public void offsetLength(int n)
    {
        if (n == 0) return;
        boolean changed = false;
        for (int x = 0; x < GRID_STEPS; x++)
        {
            for (int y = 0; y < GRID_KEYS; y++)
            {
                Note old = notes[x][y];
                if (old == null) continue;
                int dur32 = Math.max(1, Math.min(DUR32_MAX, old.dur32 + n));
                if (dur32 == old.dur32) continue;
                clip.getStep(old.channel, x, y).setDuration(dur32 * BEAT_32);
                Note nn = old.copy();
                nn.dur32 = dur32;
                changed |= mirror(x, y, nn);
            }
        }
        if (changed) flush();
    }

    /** Nudges the chance of every note. See {@link #offsetVelocity}. */
    public void offsetChance(int n)
    {
        if (n == 0) return;
        boolean changed = false;
        for (int x = 0; x < GRID_STEPS; x++)
        {
            for (int y = 0; y < GRID_KEYS; y++)
            {
                Note old = notes[x][y];
                if (old == null) continue;
                int v = Math.max(0, Math.min(127, old.chance + n));
                if (v == old.chance) continue;
                NoteStep s = clip.getStep(old.channel, x, y);
                s.setChance(v / 127.0);
                s.setIsChanceEnabled(v < 127);
                Note nn = old.copy();
                nn.chance = v;
                changed |= mirror(x, y, nn);
            }
        }
        if (changed) flush();
    }

    /** Sets the mute state of the note at the cursor; nonzero mutes. */
    public void setMuted(int m)
    {
        NoteStep s = stepAtCursor();
        if (s == null) return;
        s.setIsMuted(m != 0);
        Note n = atCursor().copy();
        n.muted = m != 0;
        edited(n);
    }

    /** Moves the note at the cursor cell by semitones; the cursor follows it. */
    public void movePitch(int n)
    {
        Note note = atCursor();
        if (n == 0 || note == null) return;
        int ny = cursorY + n;
        // A move that would leave the 0..127 key range is ignored entirely rather than clamped.
        if (ny < 0 || ny >= GRID_KEYS) return;
        // The move is vertical only. The mirror is left for the observer to update, and the cursor
        // moves along so that following edits reach the moved note.
        clip.moveStep(note.channel, mapX(), cursorY, 0, n);
        cursorY = ny;
    }

    // --- View ------------------------------------------------------------

    public void setStepSize(int index)
    {
        if (index < 0 || index >= STEP_BEATS.length) return;
        // stepIndex is set before the clip call because sendGrid and toggle read it.
        stepIndex = index;
        // A clip with notes is expected to report activity after the change.
        boolean expect = !isMapEmpty();
        clip.setStepSize(STEP_BEATS[index]);
        DebugLog.line("CLIP stepsize " + index + " offset=" + gridOffset
                + " observer=" + observerCalls + " expect=" + expect);
        if (active) scheduleFrame(expect);
    }

    /** Slides the window to page p, in units of WINDOW_UNIT steps. */
    public void setWindow(int p)
    {
        // The page is converted to grid steps and clamped to 0..1920. For example, page 5 gives
        // offset 80, and any page of 120 or more gives 1920. This keeps gridOffset + 127 within
        // the grid.
        int offset = Math.max(0, Math.min(GRID_STEPS - WINDOW, p * WINDOW_UNIT));
        boolean same = offset == gridOffset;
        gridOffset = offset;
        DebugLog.line("CLIP window " + p + " offset=" + offset
                + (same ? " (unchanged)" : "")
                + (frameScheduled ? " (frame pending)" : ""));
        // A window move always needs a full frame, because sent[] and the note x values are
        // window-relative and deltas cannot shift them. A pending frame will read the new
        // gridOffset when it sends.
        if (active && !frameScheduled) sendFrame();
    }

    private boolean isMapEmpty()
    {
        for (Note[] col : notes)
            for (Note n : col)
                if (n != null) return false;
        return true;
    }

    // --- Clip edits -------------------------------------------------------

    /** Transposes every note of the clip by semitones. */
    public void transpose(int n)
    {
        if (n != 0) clip.transpose(n);
    }

    /** Grows or shrinks the loop length by whole beats. */
    public void loopLengthBeats(int n)
    {
        if (n == 0) return;
        // The loop never shrinks below one beat. The next line then skips the write when the clamp
        // leaves the length unchanged.
        double len = Math.max(1.0, loopLength + n);
        if (len == loopLength) return;
        setLoop(loopStart, len);
    }

    /** Moves the loop start by whole beats at a fixed length. */
    public void loopStartBeats(int n)
    {
        if (n == 0) return;
        // The loop start never goes before beat 0.
        double start = Math.max(0.0, loopStart + n);
        setLoop(start, loopLength);
    }

    /**
     * Writes the loop and the play range together. When the new loop end
     * passes the play stop, the stop is widened first so the loop never
     * extends past it.
     */
    private void setLoop(double start, double len)
    {
        double stop = start + len;
        // The play start is read once, before any write, so it can be re-asserted with the value
        // seen on entry even if observers update the field in between.
        double ps = playStart;

        if (stop > playStop)
        {
            // The loop length is first raised to reach the new end from the current loop start,
            // and only then is the play stop moved out. For example, with loop 4..8, play stop 8
            // and a start nudge of +2, the length goes to max(4, 10 - 4) = 6, the stop goes to 10,
            // and then the final length 4 and start 6 are written.
            clip.getLoopLength().set(Math.max(len, stop - loopStart));
            clip.getPlayStop().set(stop);
        }

        clip.getLoopLength().set(len);
        clip.getLoopStart().set(start);
        // Re-assert the play range.
        clip.getPlayStart().set(ps);
        clip.getPlayStop().set(stop);
    }

    /** Quantizes the whole clip at full strength. */
    public void quantize()
    {
        clip.quantize(1.0);
    }

    /** Duplicates the clip's content. */
    public void duplicateContent()
    {
        clip.duplicateContent();
    }

    /** Deletes every note of the clip. */
    public void clearAll()
    {
        clip.clearSteps();
    }

    // --- Sending ----------------------------------------------------------

    /**
     * Schedules a full frame once observer activity has settled, or after the
     * hard cap.
     */
    private void scheduleFrame(boolean expectActivity)
    {
        frameScheduled = true;
        settleStart = System.currentTimeMillis();
        settleExpect = expectActivity;
        host.scheduleTask(this::settlePoll, SETTLE_POLL_MS);
    }

    private void settlePoll()
    {
        // leave() clears frameScheduled, which ends the poll chain here without sending.
        if (!frameScheduled || !active) return;
        long now = System.currentTimeMillis();
        long elapsed = now - settleStart;
        // Only activity at or after the start of this wait counts, so stale timestamps from
        // earlier changes are ignored.
        boolean seen = lastActivity >= settleStart;

        // Hard cap reached: done.
        // Activity seen: done once it has been quiet for SETTLE_QUIET_MS.
        // No activity: done after the minimum, unless activity was expected.
        boolean ready;
        // For example, with activity at 40 ms and 120 ms after the start, the poll near 300 ms
        // sees 180 ms of quiet and sends. If activity was expected and none arrives, only the 1000
        // ms cap ends the wait.
        if (elapsed >= SETTLE_MAX_MS)
        {
            ready = true;
        }
        else if (seen)
        {
            ready = now - lastActivity >= SETTLE_QUIET_MS;
        }
        else
        {
            ready = !settleExpect && elapsed >= SETTLE_MIN_MS;
        }

        if (!ready)
        {
            host.scheduleTask(this::settlePoll, SETTLE_POLL_MS);
            return;
        }
        frameScheduled = false;
        DebugLog.line("CLIP settle " + elapsed + "ms observer=" + observerCalls
                + (seen ? " seen" : " quiet"));
        sendFrame();
    }

    private void sendFrame()
    {
        // Everything pending is folded into this frame.
        generation++;
        // Pending cells are dropped because the loop below sends every window cell from the
        // mirror.
        dirtyCells.clear();

        sender.sendClipEditBegin(generation);
        sendClip();
        sendColor();
        sendTrack();
        sendGrid();

        int count = 0;
        for (int wx = 0; wx < WINDOW; wx++)
        {
            // gridOffset is at most 1920, so this index stays within 0..2047.
            Note[] col = notes[gridOffset + wx];
            for (int y = 0; y < GRID_KEYS; y++)
            {
                Note n = col[y];
                // Every window cell is rewritten, so sent[] matches exactly what this frame shows.
                sent[wx][y] = n != null;
                if (n != null)
                {
                    sendNote(wx, y, n);
                    count++;
                }
            }
        }

        sender.sendClipEditEnd(generation, count);
        // The playhead is sent after the end of the frame and is not counted as a note.
        sender.sendClipEditPlayhead(playheadValue(playingStep));
        DebugLog.line("CLIP frame " + generation + " notes=" + count
                + " offset=" + gridOffset + " playing=" + playingStep);
    }

    private void sendClip()
    {
        // Prefer the launcher's scene index, relative to the bank's scroll
        // offset; fall back to the entered scene.
        int scene = sceneIndex >= 0 ? sceneIndex - sessionBox.sceneOffset() : editScene;
        if (scene < 0) scene = editScene;
        sender.sendClipEditClip(exists ? 1 : 0, editTrack, scene, clipName);
        clipDirty = false;
    }

    private void sendColor()
    {
        sender.sendClipEditColor(colR, colG, colB);
        colorDirty = false;
    }

    /** Sends the name of the track the clip sits on. */
    private void sendTrack()
    {
        sender.sendClipEditTrack(trackName);
        trackDirty = false;
    }

    /** All six grid values in one packet, in steps at the current grid size. */
    private void sendGrid()
    {
        double sb = stepBeats();
        // Beats are converted to steps at the current size. For example, a 4-beat play range at
        // 0.25 beats per step gives 16. gridOffset is already in steps and is only clamped.
        int length = steps((playStop - playStart) / sb);
        int ls = steps(loopStart / sb);
        int ll = steps(loopLength / sb);

        sender.sendClipEditGrid(stepIndex, length, ls, ll, loopOn ? 1 : 0, steps(gridOffset));
        gridDirty = false;
    }

    /** Rounds to whole steps, clamped to 0..GRID_MAX. */
    private static int steps(double v)
    {
        return Math.max(0, Math.min(GRID_MAX, (int) Math.round(v)));
    }

    private void sendNote(int x, int y, Note n)
    {
        sender.sendClipEditNote(x, y, n.vel, n.dur32, n.chance, n.muted ? 1 : 0);
    }

    /**
     * Sends whatever changed since the last call, with each cell read at its
     * current value. Several reports for one cell collapse into one message.
     */
    public void flush()
    {
        // When inactive or while a frame is pending, dirty cells are discarded without sending.
        // The context flags stay set, and the next full frame sends all context anyway.
        if (!active || frameScheduled)
        {
            // No frame to amend; a pending frame reads the mirror when it sends.
            dirtyCells.clear();
            return;
        }

        if (clipDirty) sendClip();
        if (colorDirty) sendColor();
        if (trackDirty) sendTrack();
        if (gridDirty) sendGrid();
        if (dirtyCells.isEmpty()) return;

        for (int cell : dirtyCells)
        {
            // This decodes the key from onNoteStep. For example, 389 / 128 = 3 and 389 % 128 = 5.
            int x = cell / GRID_KEYS;
            int y = cell % GRID_KEYS;
            int wx = x - gridOffset;
            // Cells outside the window are skipped here and dropped at the clear below. The mirror
            // still holds them, and the full frame sent on a window move carries them.
            if (wx < 0 || wx >= WINDOW) continue;
            Note n = notes[x][y];
            if (n != null)
            {
                sendNote(wx, y, n);
                sent[wx][y] = true;
            }
            else if (sent[wx][y])
            {
                // Only withdraw cells the phone actually shows.
                sender.sendClipEditNoteGone(wx, y);
                sent[wx][y] = false;
            }
        }
        dirtyCells.clear();
    }

    public boolean isActive()
    {
        return active;
    }

    /** Cached values of a clip step. */
    private static final class Note
    {
        int channel;
        int vel;
        int dur32;
        int chance;
        boolean muted;

        /**
         * Mirror entries are never modified in place. Edits copy, change the copy, then replace
         * the entry, so same() compares against the previous values.
         */
        Note copy()
        {
            Note c = new Note();
            c.channel = this.channel;
            c.vel = this.vel;
            c.dur32 = this.dur32;
            c.chance = this.chance;
            c.muted = this.muted;
            return c;
        }

        boolean same(Note o)
        {
            return o != null && channel == o.channel && vel == o.vel
                    && dur32 == o.dur32 && chance == o.chance && muted == o.muted;
        }
    }

}
