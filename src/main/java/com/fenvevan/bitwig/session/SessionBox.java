package com.fenvevan.bitwig.session;

import com.bitwig.extension.controller.api.Application;
import com.bitwig.extension.controller.api.BooleanValue;
import com.bitwig.extension.controller.api.ClipLauncherSlot;
import com.bitwig.extension.controller.api.ClipLauncherSlotBank;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.CursorTrack;
import com.bitwig.extension.controller.api.MasterTrack;
import com.bitwig.extension.controller.api.PinnableCursorDevice;
import com.bitwig.extension.controller.api.Track;
import com.bitwig.extension.controller.api.TrackBank;
import com.bitwig.extension.controller.api.Transport;
import com.fenvevan.bitwig.DebugLog;
import com.fenvevan.bitwig.DevHooks;
import com.fenvevan.bitwig.MidiSender;

import java.util.function.IntSupplier;

/**
 * Bridges Bitwig session/mixer/transport state to the remote SessionBox over MIDI.
 *
 * Bitwig stays the source of truth: the box mutates Bitwig state, Bitwig echoes back
 * through observers, and {@code MidiSender} emits the outbound messages.
 *
 * The box is a fixed window of tracks × scenes; out-of-window tracks/scenes generate
 * no outbound MIDI.
 */
public class SessionBox {

    private final int SESSION_SCENES_NUMBER;
    private final int SESSION_TRACK_NUMBER;

    private final ControllerHost host;
    private final MidiSender midiSender;

    private final Application application;

    // Project extent: cells [0, totalProjectTracks) are tracks,
    // [totalProjectTracks, +returns) are returns.
    private int totalProjectTracks = 0;
    private int totalProjectScenes = 0;
    private int totalProjectReturns = 0;
    // True while the selection has stepped past the last real cell; the viewport is pinned
    // to the end and the selected-track feedback reports SELECT_EMPTY_SLOT.
    private boolean tailMode = false;

    // Selected-track sentinels:
    //   SELECT_EMPTY_SLOT — reported while in tail mode.
    //   SELECT_NONE — the selection is not on any visible grid slot.
    public static final int SELECT_EMPTY_SLOT = 16;
    public static final int SELECT_NONE = 17;

    // Track selection in Bitwig settles asynchronously, so a quick sequence of prev/next
    // steps within this window continues from the last requested step instead of the
    // (not yet updated) slot cursor.
    private static final int STEP_SETTLE_MS = 150;
    private int stepTarget = -1;
    private long stepMs = 0;
    private long tailMs = 0;
    // After creating a track the viewport is scrolled to it for up to REVEAL_MS.
    private static final int REVEAL_MS = 1_500;
    private int revealIndex = -1;
    private long revealUntil = 0;

    // Shape of the current viewport: how many cells it shows and how many of those are
    // returns (as last sent via sendSessionBoxInfo).
    private int visibleTracks = 0;
    private int visibleReturns = 0;

    // Number of sends observed and resent per track.
    private final int SESSION_SEND_TRACKS = 4;
    // Delay of the follow-up full resend after initialization.
    private static final int SETTLE_RESEND_MS = 800;

    // Set in initSessionBox(); until then observers do not trigger resends or scroll clamps.
    private boolean ready = false;

    // Guards against overlapping/re-entrant resendAllSessionData() passes.
    private boolean resending = false;

    // Clip status values sent to the box.
    public static final int REMOVED_STATUS = 4;
    public static final int CREATED_STATUS = 0;
    public static final int QUEUED_STATUS = 126;
    public static final int PLAY_STATUS = 127;
    public static final int RECORDING_STATUS = 120;
    public static final int QUEUED_RECORDING_STATUS = 121;
    public static final int STOP_STATUS = 0;

    // Viewport origin (top-left track/scene), mirrored from the bank scroll positions.
    private int topLeftTrack = 0;
    private int topLeftScene = 0;

    private final TrackBank sessionTrackBank;   // width SESSION_TRACK_NUMBER, scroll = viewport origin

    // Width-1 banks used only for their item counts (totalProjectTracks/totalProjectReturns).
    private final TrackBank mainCountBank;
    private final TrackBank fxCountBank;
    private final BooleanValue[] isCursor;      // per slot: sessionTrackBank[i] equals cursorTrack

    private final MasterTrack masterTrack;      // volume/mute/solo
    private final Transport transport;          // play/record/overdub/tempo

    private final DeviceStrip deviceStrip;
    private final ClipEditor clipEditor;
    private final DeviceBrowser deviceBrowser;
    private final CursorTrack cursorTrack;      // follows the selected track
    private final PinnableCursorDevice cursorDevice;

    public SessionBox(ControllerHost host, int trackNumber, int scenesNumber) {
        this.host = host;
        this.SESSION_TRACK_NUMBER = trackNumber;
        this.SESSION_SCENES_NUMBER = scenesNumber;

        this.sessionTrackBank = host.createTrackBank(trackNumber, SESSION_SEND_TRACKS, scenesNumber, true);
        // Width-1 main track bank, used for the project's track count.
        this.mainCountBank = host.createMainTrackBank(1, 0, 1);
        sessionTrackBank.itemCount().markInterested();
        // Width-1 effect track bank, used for the project's return count.
        this.fxCountBank = host.createEffectTrackBank(1, 1);

        this.midiSender = new MidiSender(host);

        this.application = host.createApplication();

        // The master track may be unavailable; masterTrack stays null then and master
        // actions are skipped.
        MasterTrack tmpMaster = null;
        try {
            tmpMaster = host.createMasterTrack(0);
            tmpMaster.volume().markInterested();
            tmpMaster.mute().markInterested();
            tmpMaster.solo().markInterested();
        } catch (Exception e) {
            host.println("Failed to create the master track: " + e);
        }
        masterTrack = tmpMaster;

        this.cursorTrack = host.createCursorTrack(0, 4);

        // Per slot: is the session bank's item i the current selection?
        this.isCursor = new BooleanValue[trackNumber];
        for (int i = 0; i < trackNumber; i++) {
            isCursor[i] = sessionTrackBank.getItemAt(i).createEqualsValue(cursorTrack);
            isCursor[i].markInterested();
        }

        this.transport = host.createTransport();

        // Let the session bank follow the cursor track; tolerate failure.
        try {
            sessionTrackBank.followCursorTrack(cursorTrack);
        } catch (Exception e) {
            host.println("followCursorTrack() not available or failed: " + e.getMessage());
        }

        this.cursorDevice = cursorTrack.createCursorDevice();
        this.deviceStrip = new DeviceStrip(host, midiSender, cursorTrack, cursorDevice);
        this.deviceStrip.setSessionBox(this);
        this.clipEditor = new ClipEditor(host, midiSender, this);
        this.deviceBrowser = new DeviceBrowser(host, midiSender, deviceStrip, cursorTrack);

        addObservers();
        new DevHooks(host, application, sessionTrackBank, clipEditor, deviceBrowser, this);
    }

    /**
     * Total navigable cells: tracks + effect (return) tracks.
     */
    private int listLength() {
        return Math.max(0, totalProjectTracks) + Math.max(0, totalProjectReturns);
    }

    private int maxTrackScroll() {
        // One cell past the end is scrollable so the empty tail slot can appear as the last grid
        // slot. With 10 cells and an 8-wide window the maximum is 3, which shows cells 3..9 plus
        // the empty slot.
        return Math.max(0, listLength() + 1 - SESSION_TRACK_NUMBER);
    }

    private int maxSceneScroll() {
        return Math.max(0, totalProjectScenes - SESSION_SCENES_NUMBER);
    }

    /** Is the grid slot's cell inside the viewport AND actually present? */
    private boolean slotShown(int logical) {
        return logical >= 0 && logical < SESSION_TRACK_NUMBER && topLeftTrack + logical < listLength();
    }

    /** The track for a grid slot, or null when the slot doesn't hold a real track. */
    Track trackAt(int logical) {
        return slotShown(logical) ? sessionTrackBank.getItemAt(logical) : null;
    }

    /** Does the grid slot hold a return track? */
    boolean isReturnSlot(int logical) {
        return slotShown(logical) && topLeftTrack + logical >= totalProjectTracks;
    }

    /**
     * Re-derive the visible shape (how many cells, how many are returns) from the scroll
     * position and project extent. On a shape change (once ready and not already resending)
     * resends all session data and returns true.
     */
    private boolean updateLayout() {
        // For example, with scroll 3, 10 cells, 6 regular tracks and a width of 8, the window ends
        // at 10 and shows 7 cells, 4 of them returns.
        int start = topLeftTrack;
        int end = Math.min(listLength(), start + SESSION_TRACK_NUMBER);
        int tracks = Math.max(0, end - start);
        int returns = Math.max(0, end - Math.max(start, totalProjectTracks));

        boolean changed = (tracks != visibleTracks) || (returns != visibleReturns);

        // When the window grew the counts are sent before the data, otherwise after it.
        boolean grew = tracks >= visibleTracks;
        visibleTracks = tracks;
        visibleReturns = returns;

        // The resending check stops the resendAllSessionData() call to updateLayout() from
        // starting a nested full resend.
        if (changed && ready && !resending) {
            resendAllSessionData(grew);
            return true;
        }
        return false;
    }

    /**
     * Step the selection to the next cell; past the last real cell, enter tail mode and pin
     * the viewport to the end.
     */
    void enterTail() {
        if (tailMode) return;
        int last = listLength() - 1;
        long now = System.currentTimeMillis();
        // Inside the settle window continue from the last requested step; otherwise derive
        // the position from the slot cursor.
        int base;
        // Bitwig may not have moved the cursor yet, so rapid presses build on stepTarget. This way
        // two quick steps advance two cells instead of one.
        if (now - stepMs < STEP_SETTLE_MS) {
            base = stepTarget;
        } else {
            int cur = selectedSlot();
            // Selection not on the grid: let Bitwig step unless the cursor is on the master.
            if (cur < 0) {
                if (!"Master".equals(cursorTrack.trackType().get())) cursorTrack.selectNext();
                return;
            }
            base = topLeftTrack + cur;
        }
        if (base < last) {
            stepTarget = base + 1;
            stepMs = now;
            int slot = stepTarget - topLeftTrack;
            // A target outside the window cannot be addressed through the bank, so Bitwig's own
            // next-track step is used instead.
            if (slot >= 0 && slot < SESSION_TRACK_NUMBER) cursorTrack.selectChannel(sessionTrackBank.getItemAt(slot));
            else cursorTrack.selectNext();
            return;
        }
        // Clearing stepMs ends the settle window, so the step after leaving the tail reads the
        // real cursor.
        stepMs = 0;
        // Already at the last cell: enter tail mode and scroll to the end.
        tailMs = now;
        tailMode = true;
        // Scrolls only when the empty slot after the last cell is not already visible. The maximum
        // scroll places it in the last grid slot.
        if (topLeftTrack + SESSION_TRACK_NUMBER - 1 < last + 1) sessionTrackBank.scrollPosition().set(maxTrackScroll());
        // Delayed so that the scroll and selection have been applied before the feedback is read.
        host.scheduleTask(this::sendSelectedTrack, 120);
    }

    /** Step the selection to the previous cell; from tail mode, step back onto the last cell. */
    void previousTrack() {
        long now = System.currentTimeMillis();
        if (tailMode) {
            // Leaving the tail counts as a step onto the last cell.
            tailMode = false;
            // The last cell becomes the base for any further quick step. Bitwig's selection was
            // never moved into the tail, so no select call is issued.
            stepTarget = listLength() - 1;
            stepMs = now;
            host.scheduleTask(this::sendSelectedTrack, 120);
            return;
        }
        int base;
        if (now - stepMs < STEP_SETTLE_MS) {
            base = stepTarget;
        } else {
            int cur = selectedSlot();
            if (cur < 0) { cursorTrack.selectPrevious(); return; }
            base = topLeftTrack + cur;
        }
        // The first cell is the lower bound. Stepping back from it does nothing.
        if (base <= 0) return;
        stepTarget = base - 1;
        stepMs = now;
        int slot = stepTarget - topLeftTrack;
        if (slot >= 0 && slot < SESSION_TRACK_NUMBER) cursorTrack.selectChannel(sessionTrackBank.getItemAt(slot));
        else cursorTrack.selectPrevious();
    }

    /** Leave tail mode and resend the selected-track feedback shortly after. */
    void leaveTail() {
        if (!tailMode) return;
        tailMode = false;
        host.scheduleTask(this::sendSelectedTrack, 120);
    }

    public Transport getTransport() {
        return transport;
    }

    public DeviceStrip getDeviceStrip() {
        return deviceStrip;
    }

    public ClipEditor getClipEditor() {
        return clipEditor;
    }

    public DeviceBrowser getDeviceBrowser() {
        return deviceBrowser;
    }


    // --- Project mutations (new-track creation). ---

    /**
     * Create a track: a slot holding a regular track inserts at that position; any other
     * slot appends after the last track. Then reveals the new track.
     */
    public void createTrack(int slot, boolean audio) {
        int absolute = topLeftTrack + slot;
        // Only a slot holding a regular track gives an insert position. A return slot, the tail
        // slot or an out-of-range slot appends, and the new track lands after the last regular
        // track, before the returns.
        int position = (slot >= 0 && slot < SESSION_TRACK_NUMBER && absolute < totalProjectTracks)
                ? absolute : -1; // <0 = append
        int index = (position >= 0) ? position : totalProjectTracks;
        // Cleared directly without the delayed feedback that leaveTail() schedules. The reveal
        // scroll and the count observers re-send the selection.
        tailMode = false;
        if (audio) {
            application.createAudioTrack(position);
        } else {
            application.createInstrumentTrack(position);
        }
        revealNewTrack(index);
    }

    /**
     * Create an effect track: a return slot inserts at that position within the returns;
     * any other slot appends at the end of the returns. Then reveals the new track.
     */
    public void createFxTrack(int slot) {
        int absolute = topLeftTrack + slot;
        // The position is relative to the start of the return section. For example, with 6 tracks
        // and absolute cell 8, it becomes return index 2.
        int position = (slot >= 0 && slot < SESSION_TRACK_NUMBER
                && absolute >= totalProjectTracks && absolute < listLength())
                ? absolute - totalProjectTracks : -1; // within return section, else append
        // This is the absolute cell index of the new return, for the reveal. Appending puts it
        // after the current last return.
        int index = totalProjectTracks + (position >= 0 ? position : totalProjectReturns);
        tailMode = false;
        application.createEffectTrack(position);
        revealNewTrack(index);
    }

    /** Scroll the viewport to a freshly created track once it has been added. */
    private void revealNewTrack(int index) {
        revealIndex = index;
        revealUntil = System.currentTimeMillis() + REVEAL_MS;
        // Delayed so the project has time to add the track. The scroll observer calls reveal()
        // again on every scroll change until REVEAL_MS runs out.
        host.scheduleTask(this::reveal, 300);
    }

    /**
     * Scroll so {@code revealIndex} is visible while the reveal is still active; returns
     * {@code true} if a scroll was issued.
     */
    private boolean reveal() {
        if (revealIndex < 0 || System.currentTimeMillis() > revealUntil) {
            revealIndex = -1;
            return false;
        }
        // The track is already visible. revealIndex stays set until the deadline, so later scrolls
        // still check it.
        if (revealIndex >= topLeftTrack && revealIndex < topLeftTrack + SESSION_TRACK_NUMBER)
            return false;
        // Place the revealed track on the second-to-last row of the window.
        int target = Math.max(0, Math.min(maxTrackScroll(), revealIndex - SESSION_TRACK_NUMBER + 2));
        if (target == topLeftTrack) return false;
        sessionTrackBank.scrollPosition().set(target);
        return true;
    }

    /** Scroll the viewport by whole pages of tracks. */
    public void pageTracks(int direction) {
        leaveTail();
        // Cancels any pending reveal so it does not scroll the page back.
        revealIndex = -1;
        // For example, with scroll 5, a width of 8 and direction -1, the target is clamped to 0.
        // Direction is expected to be +1 or -1.
        int target = Math.max(0, Math.min(maxTrackScroll(), topLeftTrack + direction * SESSION_TRACK_NUMBER));
        if (target != topLeftTrack) {
            sessionTrackBank.scrollPosition().set(target);
        }
    }

    /** Delete the track in the given grid slot. */
    public void deleteTrack(int slot) {
        leaveTail();
        Track t = trackAt(slot);
        if (t != null) {
            t.deleteObject();
        }
    }

    int sceneOffset() { return topLeftScene; }

    public void undo() {
        try {
            application.undo();
        } catch (Exception e) {
            host.println("undo failed: " + e.getMessage());
        }
    }

    public void redo() {
        try {
            application.redo();
        } catch (Exception e) {
            host.println("redo failed: " + e.getMessage());
        }
    }

    /**
     * Toggle clip launcher overdub; the feedback follows Bitwig via the overdub observer.
     */
    public void toggleClipLauncherOverdub() {
        try {
            transport.isClipLauncherOverdubEnabled().toggle();
        } catch (Exception e) {
            host.println("toggleClipLauncherOverdub failed: " + e.getMessage());
        }
    }

    /**
     * Set the tempo in BPM, clamped to 30..250.
     */
    public void setTempo(float bpm) {
        // Out-of-range tempos are clamped, never rejected.
        if (bpm < 30f) bpm = 30f;
        if (bpm > 250f) bpm = 250f;
        try {
            transport.tempo().setRaw(bpm);
        } catch (Exception rawException) {
            try {
                // Fallback: normalized value over a 20..666 BPM range.
                double min = 20.0D;
                double max = 666.0D;
                // For example, 120 BPM becomes (120 - 20) / 646, about 0.155. The 30..250 clamp
                // keeps this within 0..1, so the checks below are only a safeguard.
                double norm = (bpm - min) / (max - min);
                if (norm < 0.0) {
                    norm = 0.0;
                }
                if (norm > 1.0) {
                    norm = 1.0;
                }
                transport.tempo().set(norm);
            } catch (Exception e) {
                host.println("setTempo failed: " + e.getMessage());
            }
        }
    }

    /**
     * Clip label; an unnamed clip with content on a group track is labelled
     * "Scene N" (absolute, 1-based scene number).
     */
    private String getClipNameOrDefault(String rawName, int trackBankIndex, int sceneBankIndex) {
        // A null name is sent as an empty label. A non-empty name is always kept as is.
        if (rawName == null) return "";
        if (!rawName.isEmpty()) return rawName;

        try {
            ClipLauncherSlot slot = sessionTrackBank.getItemAt(trackBankIndex)
                    .clipLauncherSlotBank()
                    .getItemAt(sceneBankIndex);
            boolean hasContent = slot.hasContent().get();
            if (!hasContent) return rawName;

            String typeStr = sessionTrackBank.getItemAt(trackBankIndex).trackType().get();
            if (typeStr == null) return rawName;
            String t = typeStr.toLowerCase();
            if (!t.contains("group")) return rawName;

            int bankScroll = topLeftScene;
            try {
                // Uses Bitwig's scene scroll when it can be read, since topLeftScene may lag
                // behind it. For example, with scroll 16 and bank row 2, the label is "Scene 19".
                bankScroll = sessionTrackBank.sceneBank().scrollPosition().get();
            } catch (Exception ignore) { /* use topLeftScene as fallback */ }
            int absoluteScene = bankScroll + sceneBankIndex + 1;
            return "Scene " + absoluteScene;
        } catch (Exception e) {
            return rawName;
        }
    }

    /**
     * Attach all value observers needed to keep the remote SessionBox in sync.
     */
    private void addObservers() {
        addApplicationObservers();
        addTrackBankObservers();
        addSelectedTrackObservers();
    }

    /**
     * Notify the remote side of the current visible box shape.
     */
    public void sendSessionBoxInfo() {
        updateLayout();
        // This reports the project's full return count, even though only SESSION_SEND_TRACKS sends
        // per track are observed and sent.
        int totalSends = Math.max(0, totalProjectReturns);

        // Scene count: what remains from the current scene scroll, capped at the viewport height.
        int visibleScenes;
        if (totalProjectScenes > 0) {
            // For example, with 20 scenes, scene scroll 16 and a height of 8, 4 scenes are
            // reported.
            int remainingScenes = Math.max(0, totalProjectScenes - topLeftScene);
            visibleScenes = Math.min(SESSION_SCENES_NUMBER, remainingScenes);
        } else {
            // Scene extent unknown: assume the full viewport.
            visibleScenes = SESSION_SCENES_NUMBER;
        }

        midiSender.sendSessionBoxInfo(visibleTracks, visibleReturns, visibleScenes, totalSends);
    }

    /**
     * Initialize the SessionBox remote UI after observers are attached.
     */
    public void initSessionBox() {
        midiSender.sendBitwigVersion();
        // Needed so the clip slot playing/queued/recording values are delivered to the clip
        // observers.
        sessionTrackBank.setShouldShowClipLauncherFeedback(true);
        sendSessionBoxInfo();      // Send current visible track/return/scene counts
        sendVisibleTrackStates();
        // Observers that fire before this line only send field updates. They never trigger full
        // resends or scroll clamps.
        ready = true;              // After this, observer-driven resends are allowed

        // The clamps act only once ready is set, so they have to run after it.
        clampTrackScroll();   // bring the scroll into the current project extent
        clampSceneScroll();
        host.scheduleTask(() -> resendAllSessionData(), 100);
        // Follow-up pass for whatever the first one missed.
        host.scheduleTask(() -> resendAllSessionData(), SETTLE_RESEND_MS);
    }

    public void moveSessionBox(String direction) {
        leaveTail();
        // A null direction throws here. The names are rotated: "up"/"down" move along tracks and
        // "left"/"right" move along scenes.
        switch (direction.toLowerCase()) {
            case "up"://track left
                topLeftTrack = Math.max(0, topLeftTrack - 1);
                break;
            case "down"://track right
                topLeftTrack = Math.min(maxTrackScroll(), topLeftTrack + 1);
                break;
            case "left"://scene up
                topLeftScene = Math.max(0, topLeftScene - 1);
                break;
            case "right"://scene down
                topLeftScene = Math.min(maxSceneScroll(), topLeftScene + 1);
                break;
            default:
                host.println("Invalid direction. Use 'up', 'down', 'left', or 'right'.");
                return;
        }
        // Both positions are always written back. The scroll observers then refresh the box.
        sessionTrackBank.scrollPosition().set(topLeftTrack);
        sessionTrackBank.sceneBank().scrollPosition().set(topLeftScene);
        sendSessionBoxInfo(); // Update the info about how big the session is
        midiSender.sendBitwigVersion();
    }

    /** True for scene indices that fall inside the session grid. */
    private boolean sceneInRange(int sceneIndex) {
        return sceneIndex >= 0 && sceneIndex < SESSION_SCENES_NUMBER;
    }

    public void triggerClip(int trackIndex, int sceneIndex) {
        // trackAt() already rejects slots outside the window and slots beyond the last cell. Scene
        // indices are relative to the scene window.
        Track t = trackAt(trackIndex);
        if (t == null || !sceneInRange(sceneIndex)) return;
        t.clipLauncherSlotBank().getItemAt(sceneIndex).launch();
    }

    /**
     * Delete the clip in the given grid cell.
     */
    public void deleteClip(int trackIndex, int sceneIndex) {
        Track t = trackAt(trackIndex);
        if (t == null || !sceneInRange(sceneIndex)) return;
        t.clipLauncherSlotBank().getItemAt(sceneIndex).deleteObject();
    }

    /**
     * Stop clip playback on the track in the given grid slot.
     */
    public void stopTrack(int trackIndex) {
        Track t = trackAt(trackIndex);
        if (t == null) return;
        t.clipLauncherSlotBank().stop();
    }

    // Handle scene triggering
    public void triggerScene(int sceneIndex) {
        if (!sceneInRange(sceneIndex)) {
            host.println("Scene index out of range, ignoring: " + sceneIndex);
            return;
        }
        sessionTrackBank.sceneBank().getItemAt(sceneIndex).launch();
    }

    // Track value setters
    public void setTrackVolume(int trackIndex, double volume) {
        Track t = trackAt(trackIndex);
        if (t != null) t.volume().setImmediately(volume);
    }

    public void setTrackPan(int trackIndex, double pan) {
        Track t = trackAt(trackIndex);
        if (t != null) t.pan().setImmediately(pan);
    }

    public void setTrackFxSend(int trackIndex, int fxIndex, double sendValue) {
        Track t = trackAt(trackIndex);
        if (t != null) t.sendBank().getItemAt(fxIndex).setImmediately(sendValue);
    }

    public void setTrackSolo(int trackIndex, boolean solo) {
        Track t = trackAt(trackIndex);
        if (t != null) t.solo().set(solo);
    }

    public void setTrackMute(int trackIndex, boolean mute) {
        Track t = trackAt(trackIndex);
        if (t != null) t.mute().set(mute);
    }

    public void setTrackArmed(int trackIndex, boolean armed) {
        Track t = trackAt(trackIndex);
        // Return tracks are never armed, even when the bank reports an arm value for them.
        if (t != null && !isReturnSlot(trackIndex)) t.arm().set(armed); // no rec-arm on a return
    }

    public void toggleTrackSolo(int trackIndex) {
        try {
            Track t = trackAt(trackIndex);
            if (t != null) {
                t.solo().set(!t.solo().get());
            }
        } catch (Exception e) {
            host.println("toggleTrackSolo error for index " + trackIndex + ": " + e.getMessage());
        }
    }

    public void toggleTrackMute(int trackIndex) {
        try {
            Track t = trackAt(trackIndex);
            if (t != null) {
                t.mute().set(!t.mute().get());
            }
        } catch (Exception e) {
            host.println("toggleTrackMute error for index " + trackIndex + ": " + e.getMessage());
        }
    }

    public void toggleTrackArmed(int trackIndex) {
        try {
            Track t = trackAt(trackIndex);
            if (t != null && !isReturnSlot(trackIndex)) {
                t.arm().set(!t.arm().get());
            }
        } catch (Exception e) {
            host.println("toggleTrackArmed error for index " + trackIndex + ": " + e.getMessage());
        }
    }

    public void setSelectedTrack(int trackIndex) {
        // A direct selection ends any pending prev/next step window.
        stepMs = 0;
        leaveTail();
        Track t = trackAt(trackIndex);
        if (t != null) cursorTrack.selectChannel(t);
        else host.println("Invalid track index: " + trackIndex);
    }

    public void setMasterVolume(double volume) {
        if (masterTrack == null) {
            host.println("Master track not available; cannot set master volume.");
            return;
        }
        masterTrack.volume().setImmediately(volume);
    }

    public void toggleMasterMute() {
        if (masterTrack != null) masterTrack.mute().toggle();
    }

    public void toggleMasterSolo() {
        if (masterTrack != null) masterTrack.solo().toggle();
    }

    // ---------------- Observers ----------------

    private void addApplicationObservers() {
        mainCountBank.itemCount().addValueObserver(trackCount -> {
            // A changed track count moves where the last cell is, so tail mode is dropped and the
            // scroll is re-clamped.
            totalProjectTracks = trackCount;
            if (tailMode) leaveTail();
            clampTrackScroll();
            sendSessionBoxInfo();
        });
        sessionTrackBank.sceneBank().itemCount().addValueObserver(sceneCount -> {
            // The scene bank counts every scene in the project, not just the visible window.
            totalProjectScenes = sceneCount;
            clampSceneScroll();
            sendSessionBoxInfo();
        });

        fxCountBank.itemCount().addValueObserver(returnCount -> {
            totalProjectReturns = returnCount;
            if (tailMode) leaveTail();
            clampTrackScroll();
            sendSessionBoxInfo();
        });

        try {
            sessionTrackBank.scrollPosition().addValueObserver(pos -> {
                topLeftTrack = pos;
                // A clamp or reveal issues a new scroll whose observer call does the rest.
                if (clampTrackScroll()) {
                    return;
                }
                // A pending reveal has priority over the refresh. The resulting scroll triggers
                // this observer again.
                if (reveal()) return;
                // updateLayout() resends itself on a shape change; otherwise refresh here.
                if (updateLayout() || !ready) return;
                resendAllSessionData();
            });
            sessionTrackBank.sceneBank().scrollPosition().addValueObserver(pos -> {
                topLeftScene = pos;
                // An out-of-range scene scroll is corrected first. The refresh happens on the
                // corrected position.
                if (clampSceneScroll()) {
                    return;
                }
                if (ready) {
                    resendAllSessionData();
                }
            });
        } catch (Exception e) {
            host.println("Failed to attach scroll position observers: " + e.getMessage());
        }

        application.projectName().addValueObserver(projectName -> midiSender.sendProjectName(projectName));
        // Play state; a stop is also sent when playback ends.
        transport.isPlaying().addValueObserver(isPlaying -> {
            midiSender.sendTransportPlay(isPlaying);
            // The explicit stop is sent in addition to the play=false message.
            if (!isPlaying) midiSender.sendTransportStop(true);
        });
        transport.isArrangerRecordEnabled().addValueObserver(isRecording -> midiSender.sendTransportRecord(isRecording));
        transport.isClipLauncherOverdubEnabled().addValueObserver(isOverdub -> midiSender.sendClipLauncherOverdub(isOverdub));
        // Master track volume and mute/solo (24/25).
        if (masterTrack != null) {
            masterTrack.volume().value().addValueObserver(masterVol -> midiSender.sendMasterVolume(masterVol));
            masterTrack.mute().addValueObserver(m -> midiSender.sendMasterState(24, m));
            masterTrack.solo().addValueObserver(v -> midiSender.sendMasterState(25, v));
        }
    }

    /**
     * Fold the top-left track back inside the valid range; true if a scroll was issued.
     */
    private boolean clampTrackScroll() {
        int max = maxTrackScroll();
        // Only too-high positions are corrected, since Bitwig's scroll position is never negative.
        // Before ready nothing is clamped.
        if (ready && topLeftTrack > max) {
            sessionTrackBank.scrollPosition().set(max);
            return true;
        }
        return false;
    }

    /**
     * Fold the top-left scene into the valid range ({@code [0 … maxSceneScroll]}); true if a scroll was issued.
     */
    private boolean clampSceneScroll() {
        int max = maxSceneScroll();
        if (ready && topLeftScene > max) {
            sessionTrackBank.sceneBank().scrollPosition().set(max);
            return true;
        }
        return false;
    }

    /**
     * Map Bitwig track type strings to the MIDI letter protocol.
     *
     * @param typeStr Bitwig track type (e.g., "audio", "instrument", "hybrid", "effect")
     * @return 'A' for audio, 'M' for MIDI/instrument/hybrid, 'R' for return, default 'A'
     */
    private char mapTrackType(String typeStr) {
        // Null and unrecognized types fall back to 'A'. Instrument and hybrid are checked before
        // audio.
        if (typeStr == null) return 'A';
        String t = typeStr.toLowerCase();
        if (t.contains("instrument") || t.contains("hybrid")) return 'M';
        if (t.contains("audio")) return 'A';
        if (t.contains("effect")) return 'R';
        return 'A';
    }

    private void addTrackBankObservers() {
        for (int i = 0; i < SESSION_TRACK_NUMBER; i++) {
            int bankIndex = i;
            // The slot is looked up when the observer fires, so slots past the last cell send
            // nothing until they show a real track.
            addTrackObservers(sessionTrackBank.getItemAt(i), () -> slotShown(bankIndex) ? bankIndex : -1);
            addClipObservers(i);
            // Any slot's cursor-equality change re-sends the selection as a whole, not only this
            // slot.
            isCursor[i].addValueObserver(selected -> {
                sendSelectedTrack();
            });
        }
    }

    /**
     * Attach observers to a track in the session bank. {@code slot} is consulted at fire time:
     * it yields the track's grid slot, or -1 while that slot is not shown.
     */
    private void addTrackObservers(Track track, IntSupplier slot) {
        track.trackType().markInterested();
        track.name().markInterested();
        track.name().addValueObserver(name -> {
            int t = slot.getAsInt();
            if (t >= 0) midiSender.sendTrackName(t, mapTrackType(track.trackType().get()), name);
        });
        track.trackType().addValueObserver(typeStr -> {
            int t = slot.getAsInt();
            if (t >= 0) midiSender.sendTrackName(t, mapTrackType(typeStr), track.name().get());
        });
        track.color().addValueObserver((r, g, b) -> {
            int t = slot.getAsInt();
            if (t >= 0) midiSender.sendTrackColor(t, (int) (r * 255), (int) (g * 255), (int) (b * 255));
        });
        track.volume().value().addValueObserver(volume -> {
            int t = slot.getAsInt();
            if (t >= 0) midiSender.sendTrackVolume(t, volume);
        });
        track.pan().value().addValueObserver(pan -> {
            int t = slot.getAsInt();
            if (t >= 0) midiSender.sendTrackPan(t, pan);
        });
        for (int sendIndex = 0; sendIndex < SESSION_SEND_TRACKS; sendIndex++) {
            final int fxIndex = sendIndex;
            track.sendBank().getItemAt(sendIndex).value().addValueObserver(sendValue -> {
                int t = slot.getAsInt();
                if (t >= 0) midiSender.sendTrackFxSend(t, fxIndex, sendValue);
            });
        }
        track.solo().addValueObserver(isSolo -> {
            int t = slot.getAsInt();
            if (t >= 0) midiSender.sendTrackSolo(t, isSolo);
        });
        track.mute().addValueObserver(isMuted -> {
            int t = slot.getAsInt();
            if (t >= 0) midiSender.sendTrackMute(t, isMuted);
        });
        track.arm().addValueObserver(isArmed -> {
            int t = slot.getAsInt();
            if (t >= 0) midiSender.sendTrackArmed(t, isArmed);
        });
    }

    /** The grid slot of Bitwig's current selection, or -1 when none of the visible slots holds it.
     *  In tail mode returns {@code SELECT_EMPTY_SLOT}. */
    private int selectedSlot() {
        // In tail mode no bank item is selected, but the box is told the empty slot is.
        if (tailMode) return SELECT_EMPTY_SLOT;
        for (int i = 0; i < SESSION_TRACK_NUMBER; i++) {
            if (slotShown(i) && isCursor[i].get()) return i;
        }
        return -1;
    }

    /**
     * Send the grid slot of the selected track.
     */
    private void sendSelectedTrack() {
        int slot = selectedSlot();
        if (slot >= 0) {
            midiSender.sendSelectedTrackIndexRelative(slot);
        } else {
            // Selection may still be settling; recheck shortly and only then report
            // that nothing visible is selected.
            host.scheduleTask(() -> {
                if (selectedSlot() < 0)
                    midiSender.sendSelectedTrackIndexRelative(SELECT_NONE);
            }, 80);
        }
    }

    /**
     * Attach per-slot observers for clip status/color/name.
     */
    private void addClipObservers(int trackIndex) {
        // Every sendClipStatus/sendClipColor call here passes (scene, track), while sendClipName
        // takes (track, scene).
        ClipLauncherSlotBank slotBank = sessionTrackBank.getItemAt(trackIndex).clipLauncherSlotBank();
        for (int j = 0; j < SESSION_SCENES_NUMBER; j++) {
            final int sceneIndex = j;
            ClipLauncherSlot slot = slotBank.getItemAt(j);
            slot.color().markInterested();

            // Clip added or removed: send its status and name.
            slotBank.getItemAt(j).hasContent().addValueObserver(hasContent -> {
                if (hasContent) {
                    if (slotShown(trackIndex)) {
                        // Clip added: send CREATED first, then get the actual name
                        midiSender.sendClipStatus(sceneIndex, trackIndex, CREATED_STATUS);
                    }
                    try {
                        String clipName = slotBank.getItemAt(sceneIndex).name().get();
                        String finalName = getClipNameOrDefault(clipName, trackIndex, sceneIndex);
                        if (slotShown(trackIndex)) midiSender.sendClipName(trackIndex, sceneIndex, finalName);
                    } catch (Exception e) {
                        host.println("Failed to send clip name on add: " + e.getMessage());
                    }
                } else {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, REMOVED_STATUS);
                    // Also clear the name on removal
                    try {
                        if (slotShown(trackIndex)) midiSender.sendClipName(trackIndex, sceneIndex, "");
                    } catch (Exception ignored) {
                    }
                }
            });

            // isPlaying: sends PLAYING status, or STOP plus the clip color.
            slot.isPlaying().addValueObserver(isPlaying -> {
                // The color is read before branching, but only the stop branch sends it, to
                // repaint the stopped cell.
                int r = (int) (slot.color().red() * 255);
                int g = (int) (slot.color().green() * 255);
                int b = (int) (slot.color().blue() * 255);
                if (isPlaying) {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, PLAY_STATUS);
                } else {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, STOP_STATUS);
                    if (slotShown(trackIndex)) midiSender.sendClipColor(sceneIndex, trackIndex, r, g, b);
                }
            });

            slot.isPlaybackQueued().addValueObserver(isQueued -> {
                if (isQueued) {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, QUEUED_STATUS);
                } else if (slot.isPlaying().get()) {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, PLAY_STATUS);
                } else {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, STOP_STATUS);
                }
            });

            // isRecording: sends RECORDING status, or returns to PLAYING/STOP.
            slot.isRecording().addValueObserver(isRecording -> {
                if (isRecording) {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, RECORDING_STATUS);
                } else if (slot.isPlaying().get()) {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, PLAY_STATUS);
                } else {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, STOP_STATUS);
                }
            });

            // isRecordingQueued: sends QUEUED_RECORDING status, or returns to RECORDING/PLAYING/STOP.
            slot.isRecordingQueued().addValueObserver(isQueuedRec -> {
                if (isQueuedRec) {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, QUEUED_RECORDING_STATUS);
                } else if (slot.isRecording().get()) {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, RECORDING_STATUS);
                } else if (slot.isPlaying().get()) {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, PLAY_STATUS);
                } else {
                    if (slotShown(trackIndex)) midiSender.sendClipStatus(sceneIndex, trackIndex, STOP_STATUS);
                }
            });

            slotBank.getItemAt(j).color().addValueObserver((r, g, b) -> {
                int red = (int) (r * 255);
                int green = (int) (g * 255);
                int blue = (int) (b * 255);
                if (slotShown(trackIndex)) {
                    midiSender.sendClipColor(sceneIndex, trackIndex, red, green, blue);
                }
            });

            // Send clip name changes, bound to this cell's indices.
            slotBank.getItemAt(j).name().addValueObserver(clipName -> {
                try {
                    // Apply default-name rule for clips on group tracks
                    String finalName = getClipNameOrDefault(clipName, trackIndex, sceneIndex);

                    if (slotShown(trackIndex)) {
                        midiSender.sendClipName(trackIndex, sceneIndex, finalName);
                    }

                } catch (Exception e) {
                    host.println("Failed to send clip name on rename: " + e.getMessage());
                }
            });
        }
    }

    /**
     * Cursor track observers: selected track index/name and the selection highlight.
     */
    private void addSelectedTrackObservers() {
        cursorTrack.name().markInterested();
        cursorTrack.trackType().markInterested();

        // Fires with Bitwig's own track position, which is not a grid slot.
        cursorTrack.position().addValueObserver(selectedTrackIndex -> {
            midiSender.sendSelectedTrackName(selectedTrackIndex, cursorTrack.name().get());
            // A selection change some time after entering tail mode leaves it.
            if (tailMode && System.currentTimeMillis() - tailMs > 300) leaveTail();
            sendSelectedTrack();
        });

        cursorTrack.name().addValueObserver(name -> {
            sendSelectedTrack();
        });
    }

    /** Solo/mute/armed states for the visible slots. */
    private void sendVisibleTrackStates() {
        for (int t = 0; t < visibleTracks; t++) {
            try {
                Track track = trackAt(t);
                midiSender.sendTrackSolo(t, track.solo().get());
                midiSender.sendTrackMute(t, track.mute().get());
                // A return is always reported as unarmed.
                midiSender.sendTrackArmed(t, !isReturnSlot(t) && track.arm().get());
            } catch (Exception e) {
                host.println("[sendVisibleTrackStates] track " + t + " read error: " + e.getMessage());
            }
        }
    }

    /** Current status of one clip-grid cell, read fresh from Bitwig. */
    private int clipStatus(ClipLauncherSlot slot) {
        // The precedence is: empty, recording, queued recording, queued playback, playing,
        // stopped. The live observers reach the same results but field by field.
        if (!slot.hasContent().get()) return REMOVED_STATUS;
        if (slot.isRecording().get()) return RECORDING_STATUS;
        if (slot.isRecordingQueued().get()) return QUEUED_RECORDING_STATUS;
        if (slot.isPlaybackQueued().get()) return QUEUED_STATUS;
        if (slot.isPlaying().get()) return PLAY_STATUS;
        return STOP_STATUS;
    }

    /**
     * Re-send every visible track/clip field, with the box info first.
     */
    public void resendAllSessionData() {
        resendAllSessionData(true);
    }

    /**
     * Full refresh. {@code countsFirst} sends the box info before the data; otherwise it is
     * sent after it.
     */
    public void resendAllSessionData(boolean countsFirst) {
        // Nested or overlapping calls are dropped, not queued. The finally block always releases
        // the guard, even on a failure.
        if (resending) return;
        resending = true;

        DebugLog.line("RESEND begin visible=" + visibleTracks
                + " returns=" + visibleReturns
                + " tracks=" + totalProjectTracks
                + " projReturns=" + totalProjectReturns
                + " scroll=" + topLeftTrack
                + " scenes=" + totalProjectScenes
                + " sceneScroll=" + topLeftScene
                + " bank=" + sessionTrackBank.itemCount().get());

        try {
        // Brings the visible counts up to date first. The resending flag keeps this from starting
        // a second pass.
        updateLayout();

        if (countsFirst) {
            sendSessionBoxInfo();
        }
        midiSender.sendBitwigVersion();

        midiSender.sendProjectName(application.projectName().get());
        int visibleScenes = SESSION_SCENES_NUMBER;
        // This is the height of the scene bank, not the number of scenes left after the scroll, so
        // rows below the last scene are also sent.
        try { visibleScenes = sessionTrackBank.sceneBank().getSizeOfBank(); } catch (Exception ignored) {}
        for (int t = 0; t < visibleTracks; t++) {
            Track track = trackAt(t);
            if (track == null) continue;
            boolean isReturn = isReturnSlot(t); // returns are always typed 'R'
            // Each field has its own try, so a failed read skips only that field and not the rest
            // of the track.
            try { midiSender.sendTrackName(t, isReturn ? 'R' : mapTrackType(track.trackType().get()), track.name().get()); } catch (Exception ignored) {}
            try {
                midiSender.sendTrackColor(t, (int)(track.color().red() * 255),
                        (int)(track.color().green() * 255), (int)(track.color().blue() * 255));
            } catch (Exception ignored) {}
            try { midiSender.sendTrackVolume(t, track.volume().value().get()); } catch (Exception ignored) {}
            try { midiSender.sendTrackPan(t, track.pan().value().get()); } catch (Exception ignored) {}
            for (int fx = 0; fx < SESSION_SEND_TRACKS; fx++) {
                try { midiSender.sendTrackFxSend(t, fx, track.sendBank().getItemAt(fx).value().get()); } catch (Exception ignored) {}
            }
            // Send clip names, colors and states for all scenes of the bank
            for (int s = 0; s < visibleScenes; s++) {
                try {
                    ClipLauncherSlot slot = track.clipLauncherSlotBank().getItemAt(s);
                    String finalName = getClipNameOrDefault(slot.name().get(), t, s);
                    midiSender.sendClipName(t, s, finalName == null ? "" : finalName);
                    midiSender.sendClipColor(s, t,
                            (int)(slot.color().red() * 255),
                            (int)(slot.color().green() * 255),
                            (int)(slot.color().blue() * 255)
                    );
                    midiSender.sendClipStatus(s, t, clipStatus(slot));
                } catch (Exception ignored) {}
            }
        }
        sendVisibleTrackStates();
        // Sent after the grid data, so the highlight lands on cells the box already knows.
        sendSelectedTrack();
        // When the window shrank, the counts are sent last so they apply after the data.
        if (!countsFirst) sendSessionBoxInfo();
        } finally {
            resending = false;
        }
    }

    /**
     * Tell the remote side the DAW is disconnecting.
     */
    public void notifyDawDisconnected() {
        midiSender.sendDawDisconnected();
    }
}
