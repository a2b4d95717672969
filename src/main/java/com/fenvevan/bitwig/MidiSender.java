package com.fenvevan.bitwig;

import com.bitwig.extension.controller.api.ControllerHost;
import com.fenvevan.bitwig.session.ClipEditor;
import com.fenvevan.bitwig.session.DeviceBrowser;
import com.fenvevan.bitwig.session.DeviceStrip;

import java.util.ArrayDeque;
import java.util.HashMap;

public class MidiSender {
    private final ControllerHost host;
    /**
     * F0 opens the SysEx. 0x7D is the MIDI non-commercial manufacturer ID.
     */
    private final int[] SYSEX_HEADER = { 0xF0, 0x7D };
    private final int SYSEX_FOOTER = 0xF7;

    public MidiSender(ControllerHost host) {
        this.host = host;
    }

    // ---------------- OUTBOUND THROTTLE ----------------
    // Queued sends (SysEx strings and deferred raw sends) go through one queue,
    // drained PACE_MESSAGES at a time, every PACE_MS milliseconds.
    private final ArrayDeque<Msg> outQueue = new ArrayDeque<>();
    /**
     * Each entry maps a dedupe key to a message still waiting in outQueue. send, dropKey and
     * dropKeys remove entries, so a key never points at a message already sent.
     */
    private final HashMap<String, Msg> keyed = new HashMap<>();
    private boolean draining = false;
    private static final int PACE_MESSAGES = 12;
    private static final int PACE_MS = 3;
    public static final int SYSEX_MAX_CHARS = 44;
    /** Prefix of the per-cell note keys, dropped together at cbeg. */
    private static final String CNOT_KEY = "cnot\\";

    /** One outbound message: either a SysEx string or a deferred raw send. */
    private static final class Msg {
        /**
         * Not final, because a queued keyed message has its payload replaced in place by
         * sendSysexString.
         */
        String sysex;          // SysEx payload (chars), else null
        final String key;      // dedupe key, or null
        final Runnable run;    // deferred raw send, else null
        Msg(String sysex, String key) { this.sysex = sysex; this.key = key; this.run = null; }
        Msg(Runnable run)             { this.sysex = null;  this.key = null; this.run = run; }
    }

    private void enqueue(Runnable r) { enqueue(new Msg(r)); }

    private void enqueue(Msg m) {
        outQueue.add(m);
        // The draining flag allows one drain chain at a time. The first enqueue on an idle queue
        // sends up to PACE_MESSAGES right away, before returning.
        if (!draining) {
            draining = true;
            drain();
        }
    }

    private void send(Msg m) {
        // Clear the slot only if it still points at this message; after a dropKey a newer message
        // may own the key, and that one must keep its slot. Clearing it before the send means any
        // later update for the key queues a fresh entry rather than editing one already on the
        // wire.
        if (m.key != null && keyed.get(m.key) == m) keyed.remove(m.key);
        if (m.run != null) {
            m.run.run();
        } else {
            // The port is looked up at send time, not when the message is queued.
            host.getMidiOutPort(0).sendSysex(encodeStringToSysex(m.sysex));
        }
    }

    private void drain() {
        int n = 0;
        while (!outQueue.isEmpty() && n < PACE_MESSAGES) {
            send(outQueue.poll());
            n++;
        }
        // The chain stops only after a pass that sends nothing, so one extra tick runs after the
        // queue empties. Anything enqueued before that tick is picked up by the running chain.
        if (n == 0) { draining = false; return; }
        // Each pass sends at most PACE_MESSAGES, so a burst of 30 messages goes out as 12, 12 and
        // 6, spaced PACE_MS apart.
        host.scheduleTask(this::drain, PACE_MS);
    }

    /** Forget the dedupe slot of one key. */
    private void dropKey(String key) { keyed.remove(key); }

    /** Forget the dedupe slots of every key starting with the prefix. */
    private void dropKeys(String prefix) {
        keyed.keySet().removeIf(k -> k.startsWith(prefix));
    }

    private void sendShort(int status, int data1, int data2) {
        DebugLog.line("OUT " + Integer.toHexString(status) + " " + data1 + " " + data2);
        host.getMidiOutPort(0).sendMidi(status, data1, data2);
    }

    public void sendClipStatus(int clipIndex, int trackIndex, int status) {
        // The scene index selects a row of CLIPNOTEMAP; every row is taken to be as long as row 0.
        if (clipIndex < 0 || clipIndex >= MidiMap.CLIPNOTEMAP.length) {
            host.println("Invalid scene index: " + clipIndex);
            return;
        }
        if (trackIndex < 0 || trackIndex >= MidiMap.CLIPNOTEMAP[0].length) {
            host.println("Invalid track index: " + trackIndex);
            return;
        }
        if (status < 0 || status > 127) {
            host.println("Invalid clip velocity/status: " + status + " — clamping to valid range");
            // Out-of-range status is clamped and still sent, not rejected.
            status = Math.max(0, Math.min(127, status));
        }

        int note = MidiMap.CLIPNOTEMAP[clipIndex][trackIndex];
        int channel = MidiMap.CLIPNOTEMAP_CH[clipIndex][trackIndex];
        // Sanitize note and channel
        note = Math.max(0, Math.min(127, note));
        // Keeps only the low 4 bits so the channel cannot spill into the status nibble.
        channel = channel & 0xF;

        // Build MIDI Note On message: 0x90 | channel
        sendShort(0x90 | channel, note, status);
    }

    public void sendClipColor(int clipIndex, int trackIndex, int r, int g, int b) {
        // The payload carries the track before the clip, although the parameters run clip first.
        String str = "clpclr\\" + trackIndex + "\\" + clipIndex + "\\" + r + "\\" + g + "\\" + b;
        byte[] sysex = encodeStringToSysex(str);
        // This and the other direct SysEx sends skip the queue and the length cap. They reach the
        // port ahead of anything still queued.
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    public void sendClipName(int trackIndex, int clipIndex, String name) {
        // Negative indices send nothing and log nothing.
        if (trackIndex < 0 || clipIndex < 0) return;
        String str = "clp\\" + trackIndex + "\\" + clipIndex + "\\" + name;
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    public void sendTrackName(int trackIndex, char type, String name) {
        String str = "trk\\" + trackIndex + "\\" + type + "\\" + name;
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    public void sendTrackColor(int trackIndex, int r, int g, int b) {
        String str = "trkclr\\" + trackIndex + "\\" + r + "\\" + g + "\\" + b;
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    public void sendProjectName(String projectName) {
        String str = "prj\\" + projectName;
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    /** Announce the host name and version. */
    public void sendBitwigVersion() {
        String version = host.getHostVersion();
        String str = "daw\\Bitwig " + version;
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    /**
     * Tell the controller the DAW is disconnected.
     */
    public void sendDawDisconnected() {
        String str = "daw\\Disconnected";
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    public void sendTrackVolume(int trackIndex, double volume) {
        // trackIndex must lie within MidiMap.TRACKVOL; it is not range-checked here.
        int cc = MidiMap.TRACKVOL[trackIndex];
        int channel = 0;
        int status = 0xB0 | (channel & 0x0F);
        // Truncates rather than rounds. For example, 0.5 gives 63 and 1.0 gives 127. A volume
        // outside 0..1 is not clamped.
        int value = (int)(volume * 127);
        sendShort(status, cc, value);
    }

    public void sendTrackPan(int trackIndex, double pan) {
        int cc = MidiMap.TRACKPAN[trackIndex];
        int channel = 1;
        int status = 0xB0 | (channel & 0x0F);
        // Same scaling as volume, on channel index 1. For example, a pan of 0.5 gives 63.
        int value = (int)(pan * 127);
        sendShort(status, cc, value);
    }

    public void sendTrackFxSend(int trackIndex, int fxIndex, double sendValue) {
        int[] fxMap;
        switch (fxIndex) {
            case 0: fxMap = MidiMap.TRACKSENDA; break;
            case 1: fxMap = MidiMap.TRACKSENDB; break;
            case 2: fxMap = MidiMap.TRACKSENDC; break;
            case 3: fxMap = MidiMap.TRACKSENDD; break;
            default:
                host.println("Invalid FX index: " + fxIndex);
                return;
        }
        // The range is checked against the chosen send map, so the four maps may differ in length.
        if (trackIndex < 0 || trackIndex >= fxMap.length) {
            host.println("Invalid track index: " + trackIndex);
            return;
        }
        int cc = fxMap[trackIndex];
        int channel = 2; // Send effects on channel 2
        int status = 0xB0 | (channel & 0x0F);
        int value = (int)(sendValue * 127);
        sendShort(status, cc, value);
    }

    public void sendMasterVolume(double volume) {
        // The master volume uses the fixed CC 0x10 on channel index 0, the same channel as track
        // volumes.
        int cc = 0x10;
        int channel = 0;
        int status = 0xB0 | (channel & 0x0F);
        int value = (int)(volume * 127);
        sendShort(status, cc, value);
    }

    public void sendMasterState(int note, boolean state) {
        // 0x93 is Note On on zero-based channel 3, the status the transport notes use.
        int statusByte = 0x93;
        int velocity = state ? 127 : 0;
        sendShort(statusByte, note, velocity);
    }

    public void sendTrackSolo(int trackIndex, boolean state) {
        // trackIndex must lie within MidiMap.TRACKSOLO; it is not range-checked here.
        int note = MidiMap.TRACKSOLO[trackIndex];
        int channel = 1;
        int status = 0x90 | (channel & 0x0F);
        int velocity = state ? 127 : 0;
        sendShort(status, note, velocity);
    }

    public void sendTrackMute(int trackIndex, boolean state) {
        int note = MidiMap.TRACKMUTE[trackIndex];
        int channel = 1;
        int status = 0x90 | (channel & 0x0F);
        int velocity = state ? 127 : 0;
        sendShort(status, note, velocity);
    }

    public void sendTrackArmed(int trackIndex, boolean state) {
        int note = MidiMap.TRACKREC[trackIndex];
        int channel = 1;
        int status = 0x90 | (channel & 0x0F);
        int velocity = state ? 127 : 0;
        sendShort(status, note, velocity);
    }

    /**
     * Send selected track index (velocity 127).
     */
    public void sendSelectedTrackIndex(int trackIndex) {
        // Validate index against TRACKSEL mapping
        if (trackIndex < 0 || trackIndex >= MidiMap.TRACKSEL.length) {
            host.println("Invalid track index: " + trackIndex);
            return;
        }

        int note = MidiMap.TRACKSEL[trackIndex];
        int channel = 4; // channel 5 is used for selection notes
        int statusByte = 0x90 | (channel & 0x0F);
        int velocity = 127;

        sendShort(statusByte, note, velocity);
    }

    /**
     * Relative-position variant: send a Note On on MidiMap.TRACKSEL for the given relative index.
     * If out of range, send the raw index as a note value (clamped to 0..127).
     */
    public void sendSelectedTrackIndexRelative(int relativeIndex) {
        int channel = 4; // channel 5 used for track-select notes
        int statusByte = 0x90 | (channel & 0x0F);
        int velocity = 127;

        // The clamped raw value is the fallback. For example, -2 sends note 0 and 200 sends note
        // 127.
        int noteToSend = Math.max(0, Math.min(127, relativeIndex));

        try {
            if (relativeIndex >= 0 && relativeIndex < MidiMap.TRACKSEL.length) {
                noteToSend = MidiMap.TRACKSEL[relativeIndex];
            } else {
                host.println("Relative index out of TRACKSEL range, sending raw note=" + noteToSend);
            }
        } catch (Exception e) {
            host.println("Failed to map relative index to TRACKSEL: " + e.getMessage() + "; sending raw note=" + noteToSend);
        }

        sendShort(statusByte, noteToSend, velocity);
    }

    /**
     * Validates the selected track index only; nothing is sent.
     */
    public void sendSelectedTrackName(int trackIndex, String name) {
        // Only logs on a bad index; a valid index sends nothing.
        if (trackIndex < 0 || trackIndex >= MidiMap.TRACKSEL.length) {
            host.println("Invalid track index: " + trackIndex);
            return;
        }
    }

    /**
     * Send selected plugin info (name) as a SysEx message.
     * The message format: each field separated by a backslash (0x5C).
     */
    public void sendSelectedPluginName(int pluginIndex, String pluginName) {
        // Only negative indices are rejected; there is no upper bound.
        if (pluginIndex < 0) {
            host.println("Invalid plugin index: " + pluginIndex);
            return;
        }
        String str = "plgslct\\" + pluginIndex + "\\" + pluginName;
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    /**
     * Send plugin info (name) as a SysEx message.
     * The message format: each field separated by a backslash (0x5C).
     */
    public void sendPluginInfo(int pluginIndex, String pluginName) {
        String str = "plg\\" + pluginIndex + "\\" + pluginName;
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    /**
     * Send plugin parameter info by parameter index (name) as a SysEx message.
     * The message format: each field separated by a backslash (0x5C).
     */
    public void sendPluginParameterInfo(int pluginIndex, int parameterIndex, String parameterName) {
        if (pluginIndex < 0) {
            host.println("Invalid plugin index: " + pluginIndex);
            return;
        }
        if (parameterIndex < 0) {
            host.println("Invalid parameter index: " + parameterIndex);
            return;
        }
        String str = "plgprmtr\\" + pluginIndex + "\\" + parameterIndex + "\\" + parameterName;
        byte[] sysex = encodeStringToSysex(str);
        host.getMidiOutPort(0).sendSysex(sysex);
    }

    /**
     * Send plugin parameter value (0.0..1.0 scaled to 0..127) as a MIDI CC message.
     * The CC number is the parameter index, on channel 4.
     */
    public void sendPluginParameterValue(int parameterIndex, double parameterValue) {
        if (parameterIndex < 0) {
            host.println("Invalid parameter index: " + parameterIndex);
            return;
        }
        // Send parameter value via MIDI CC on channel 4
        int cc = parameterIndex;
        int channel = 3;
        int status = 0xB0 | (channel & 0x0F);
        // The value is truncated, not rounded, and not clamped. For example, 0.25 gives 31.
        int value = (int)(parameterValue * 127);
        sendShort(status, cc, value);
    }

    /**
     * Send session box info to the controller as Note On velocities (must be in 0-127 range).
     */
    public void sendSessionBoxInfo(int totalVisibleTracks, int visibleReturnTracks, int visibleScenes, int totalSends) {
        // Channel 16, notes 0..3: visible tracks, visible return tracks, visible scenes, sends
        int channel = 15;
        // Velocities are sent as given, so each count must already lie within 0..127.
        sendShort(0x90 | channel, 0, totalVisibleTracks);
        sendShort(0x90 | channel, 1, visibleReturnTracks);
        sendShort(0x90 | channel, 2, visibleScenes);
        sendShort(0x90 | channel, 3, totalSends);
    }

    // ---------------- DEVICE WINDOW ----------------
    // Backslash-separated SysEx strings, queued and paced:
    //
    //   dbeg\<gen>                                       snapshot started
    //   dend\<gen>                                       snapshot complete
    //   dcol\<col>\<chainIdx>\<flags>\<slot>\<name>      column header
    //   dpag\<col>\<page>\<count>\<name>                 page section
    //   dopt\<col>\<count>\<i>\<name>                    one option
    //   dval\<col>\<text>                                column value text
    //   dflg\<col>\<origin7>\<steps>                     origin + steps (capped at 9999)
    //   dchn\<i>\<exists>\<enabled>\<selected>\<visible>\<name>  chain item
    //   dchi\<count>\<selected>\<trackName>              chain info
    //   ddev\<i>\<type>\<enabled>\<name>                 device meta
    //   dprs\<i>\<preset>                                device preset
    //   dbpg\<i>\<page>\<count>\<name>                   device page
    //
    // Column values go out as CC on channel 4 (cc PARAMCONTROL[0] + col).
    public void sendDeviceWindowBegin(int generation) {
        sendSysexString("dbeg\\" + generation);
    }

    public void sendDeviceWindowEnd(int generation) {
        sendSysexString("dend\\" + generation);
    }

    public void sendDeviceColumn(int col, int chainIdx, int flags, int slot, String name) {
        sendSysexString("dcol\\" + col + "\\" + chainIdx + "\\" + flags + "\\" + slot
                + "\\" + clip(name, DeviceStrip.NAME_CHARS));
    }

    public void sendDevicePageSection(int col, int page, int pages, String name) {
        sendSysexString("dpag\\" + col + "\\" + page + "\\" + pages + "\\" + clip(name, DeviceStrip.NAME_CHARS));
    }

    public void sendDeviceOption(int col, int pages, int i, String name) {
        sendSysexString("dopt\\" + col + "\\" + pages + "\\" + i + "\\" + clip(name, DeviceStrip.OPTION_CHARS));
    }

    public void sendDeviceColumnText(int col, String text) {
        sendSysexString("dval\\" + col + "\\" + clip(text, DeviceStrip.VALUE_CHARS));
    }

    public void sendDeviceColumnFlags(int col, int origin7, int steps) {
        // Capped at 9999, so 12000 is sent as 9999.
        sendSysexString("dflg\\" + col + "\\" + origin7 + "\\" + Math.min(steps, 9999));
    }

    public void sendDeviceColumnValue(int col, int value7) {
        // Queued so it keeps wire order with the SysEx around it.
        int ch = 3; // status 0xB3
        // Clamped to 0..127. For example, 140 is sent as 127 and -3 as 0.
        int v = Math.max(0, Math.min(127, value7));
        DebugLog.line("OUT cc ch3 " + col + " " + v);
        // The Runnable captures ch, col and v now; sendShort runs and logs again only when the
        // queue reaches it.
        enqueue(() -> sendShort(0xB0 | ch, MidiMap.PARAMCONTROL[0] + col, v));
    }

    public void sendDeviceChainItem(int i, int exists, int enabled, int selected, int visible, String name) {
        sendSysexString("dchn\\" + i + "\\" + exists + "\\" + enabled + "\\" + selected
                + "\\" + visible + "\\" + clip(name, DeviceStrip.NAME_CHARS));
    }

    public void sendDeviceChainInfo(int count, int selected, String trackName) {
        sendSysexString("dchi\\" + count + "\\" + selected + "\\" + clip(trackName, DeviceStrip.NAME_CHARS));
    }

    public void sendDeviceMeta(int i, int type, int enabled, String name) {
        sendSysexString("ddev\\" + i + "\\" + type + "\\" + enabled + "\\" + clip(name, DeviceStrip.NAME_CHARS));
    }

    public void sendDevicePreset(int i, String preset) {
        sendSysexString("dprs\\" + i + "\\" + clip(preset, DeviceStrip.PRESET_CHARS));
    }

    public void sendDevicePage(int i, int page, int count, String name) {
        sendSysexString("dbpg\\" + i + "\\" + page + "\\" + count + "\\" + clip(name, DeviceStrip.NAME_CHARS));
    }

    // ---------------- CLIP EDIT ----------------
    //   cbeg\<gen>                                         snapshot started
    //   cend\<gen>\<count>                                 snapshot complete
    //   cclp\<exists>\<track>\<scene>\<name>               clip identity
    //   cclr\<r>\<g>\<b>                                   clip colour
    //   ctrk\<name>                                        parent track
    //   cgrd\<stepSize>\<length>\<loopStart>\<loopLength>\<loopOn>\<offset>
    //   cnot\<x>\<y>\<vel>\<dur32>\<chance>\<flags>        one note, keyed by cell
    //   cdel\<x>\<y>                                       note gone
    //   cply\<step>                                        playhead step
    public void sendClipEditBegin(int generation) {
        // Drop every cell slot first, so the new snapshot's notes queue after this cbeg rather
        // than updating entries that are still ahead of it.
        dropKeys(CNOT_KEY);
        sendSysexString("cbeg\\" + generation);
    }

    public void sendClipEditEnd(int generation, int notes) {
        sendSysexString("cend\\" + generation + "\\" + notes);
    }

    public void sendClipEditClip(int exists, int track, int scene, String name) {
        sendSysexString("cclp\\" + exists + "\\" + track + "\\" + scene + "\\" + clip(name, ClipEditor.NAME_CHARS));
    }

    public void sendClipEditColor(int r, int g, int b) {
        sendSysexString("cclr\\" + r + "\\" + g + "\\" + b);
    }

    public void sendClipEditTrack(String name) {
        sendSysexString("ctrk\\" + clip(name, ClipEditor.NAME_CHARS));
    }

    public void sendClipEditGrid(int stepSize, int length, int loopStart, int loopLength, int loopOn, int offset) {
        sendSysexString("cgrd\\" + stepSize + "\\" + length + "\\" + loopStart + "\\" + loopLength
                + "\\" + loopOn + "\\" + offset);
    }

    public void sendClipEditNote(int x, int y, int vel, int dur32, int chance, int flags) {
        // Keyed by cell: a still-queued update for the same (x,y) takes the new payload.
        sendSysexString("cnot\\" + x + "\\" + y + "\\" + vel + "\\" + dur32 + "\\" + chance + "\\" + flags,
                CNOT_KEY + x + "\\" + y);
    }

    public void sendClipEditNoteGone(int x, int y) {
        // Release the cell's slot so a later cnot queues after this cdel instead of
        // updating an entry that is ahead of it.
        dropKey(CNOT_KEY + x + "\\" + y);
        sendSysexString("cdel\\" + x + "\\" + y);
    }

    public void sendClipEditPlayhead(int step) {
        sendSysexString("cply\\" + step);
    }

    // ---------------- BROWSER ----------------
    //   bbeg\<gen>                                  snapshot started
    //   bend\<gen>\<count>                          snapshot complete
    //   bopn\<open>\<target>\<trackName>            browser opened/closed
    //   bcnt\<total>\<scroll>\<selected>            result counts
    //   bres\<i>\<name>                             one result
    //   bcol\<c>\<count>\<scroll>\<selected>\<name> column header
    //   bitm\<c>\<i>\<hits>\<name>                  a column's item
    public void sendBrowserBegin(int generation) {
        sendSysexString("bbeg\\" + generation);
    }

    public void sendBrowserEnd(int generation, int count) {
        sendSysexString("bend\\" + generation + "\\" + count);
    }

    public void sendBrowserOpen(int open, int target, String trackName) {
        sendSysexString("bopn\\" + open + "\\" + target + "\\" + clip(trackName, DeviceBrowser.TITLE_CHARS));
    }

    public void sendBrowserCount(int total, int scroll, int selected) {
        sendSysexString("bcnt\\" + total + "\\" + scroll + "\\" + selected);
    }

    public void sendBrowserResult(int i, String name) {
        sendSysexString("bres\\" + i + "\\" + clip(name, DeviceBrowser.NAME_CHARS));
    }

    public void sendBrowserColumn(int c, int count, int scroll, int selected, String name) {
        sendSysexString("bcol\\" + c + "\\" + count + "\\" + scroll + "\\" + selected
                + "\\" + clip(name, DeviceBrowser.TITLE_CHARS));
    }

    public void sendBrowserItem(int c, int i, int hits, String name) {
        sendSysexString("bitm\\" + c + "\\" + i + "\\" + hits + "\\" + clip(name, DeviceBrowser.ITEM_CHARS));
    }

    /** Clip a display string to max chars, flattening backslashes. */
    private static String clip(String s, int max) {
        // A null becomes an empty field, so the field count of the message stays the same.
        if (s == null) return "";
        // Backslash is the field separator, so flatten it rather than let
        // a name read as two fields.
        String t = s.replace('\\', '/');
        // The limit counts chars after the backslash swap. For example, "Bass\Lead" with max 6
        // becomes "Bass/L".
        return t.length() > max ? t.substring(0, max) : t;
    }

    /**
     * Clipping helper for callers outside this class that must agree with the
     * bus's own name limits.
     */
    public static String clipText(String s, int max) { return clip(s, max); }

    /** Queue a string to be sent as SysEx. */
    private void sendSysexString(String str) {
        sendSysexString(str, null);
    }

    private void sendSysexString(String str, String key) {
        // Truncate to SYSEX_MAX_CHARS.
        String wire = str.length() > SYSEX_MAX_CHARS ? str.substring(0, SYSEX_MAX_CHARS) : str;

        // A keyed message whose slot is still in the queue just takes the new
        // payload -- it has not been sent, so its place in line is still right.
        Msg waiting = key == null ? null : keyed.get(key);
        // Only the payload changes; the entry keeps its place in the queue and is sent once.
        if (waiting != null) {
            DebugLog.line("OUT sysex " + wire + " (replaces queued)");
            waiting.sysex = wire;
            return;
        }

        DebugLog.line("OUT sysex " + wire);
        Msg m = new Msg(wire, key);
        // Claim the slot only on enqueue, so the slot always names a live queue entry.
        if (key != null) keyed.put(key, m);
        enqueue(m);
    }

    /**
     * Encode a string into MIDI SysEx format, masking each char to 7 bits.
     * @param input The string to encode
     * @return Encoded byte array
     */
    public byte[] encodeStringToSysex(String input) {
        // Two header bytes, one byte per char, a zero byte and F7. For example, "cply\5" (6 chars)
        // gives 10 bytes.
        int totalSize = SYSEX_HEADER.length + input.length() + 1 + 1;
        byte[] sysexMessage = new byte[totalSize];

        int index = 0;
        for (int headerByte : SYSEX_HEADER) {
            sysexMessage[index++] = (byte) headerByte;
        }
        for (char c : input.toCharArray()) {
            // Chars above 0x7F keep only their low 7 bits, so non-ASCII text arrives altered. For
            // example, 0xE9 becomes 0x69.
            sysexMessage[index++] = (byte)(c & 0x7F);
        }
        // A zero byte follows the text, ahead of the F7.
        sysexMessage[index++] = 0x00;
        sysexMessage[index] = (byte) SYSEX_FOOTER;

        return sysexMessage;
    }

    /*
     * Transport / global control.
     * Raw Note On messages with status 0x93 (note 0 play, 1 stop, 2 record).
     * Velocity 127 = ON, velocity 0 = OFF.
     */

    public void sendTransportPlay(boolean playing) {
        // Note 0 is play, 1 stop, 2 record and 11 launcher overdub, all on this status.
        int statusByte = 0x93; // Note on, channel 3
        int velocity = playing ? 127 : 0;
        sendShort(statusByte, 0, velocity);
    }

    public void sendTransportStop(boolean stopped) {
        int statusByte = 0x93; // Note on, channel 3
        int velocity = stopped ? 127 : 0;
        sendShort(statusByte, 1, velocity);
    }

    public void sendTransportRecord(boolean recordArmed) {
        int statusByte = 0x93; // Note on, channel 3
        int velocity = recordArmed ? 127 : 0;
        sendShort(statusByte, 2, velocity);
    }

    /** Clip launcher overdub state (note 11). */
    public void sendClipLauncherOverdub(boolean overdub) {
        int statusByte = 0x93; // Note on, channel 3
        int velocity = overdub ? 127 : 0;
        sendShort(statusByte, 11, velocity);
    }
}
