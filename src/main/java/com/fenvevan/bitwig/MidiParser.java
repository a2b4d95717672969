package com.fenvevan.bitwig;

import com.bitwig.extension.controller.api.ControllerHost;
import com.fenvevan.bitwig.session.ClipEditor;
import com.fenvevan.bitwig.session.DeviceBrowser;
import com.fenvevan.bitwig.session.DeviceStrip;
import com.fenvevan.bitwig.session.SessionBox;

public class MidiParser {
    private final ControllerHost host;

    public final int MIDI_NOTE_ON  = 0x90; // 144
    public final int MIDI_NOTE_OFF = 0x80; // 128
    public final int MIDI_CONTROL_CHANGE = 0xB0;
    public final int MAX_VELOCITY = 127;

    // Reference back to SessionBox
    private final SessionBox sessionBox;

    public MidiParser(ControllerHost host, SessionBox sessionBox) {
        this.host = host;
        this.sessionBox = sessionBox;
    }

    public void parseShortMidiMessage(int status, int data1, int data2) {
        DebugLog.line("IN " + Integer.toHexString(status) + " " + data1 + " " + data2);
        // The low nibble is the channel (0-15) and the high nibble is the type. For example, 0x93
        // is note-on on channel 3.
        int channel = (status & 0x0F);
        int messageType = status & 0xF0;
        int note = data1;
        int velocity = data2;

        // Note-off and note-on with velocity 0 both come here; each branch decides whether to act
        // on them.
        if (messageType == MIDI_NOTE_ON || messageType == MIDI_NOTE_OFF) {
            // Wrapped so a throwing handler is logged with its raw bytes instead of escaping.
            guard("note", channel, note, velocity,
                    () -> parseNoteMessages(channel, note, velocity, messageType));
        } else if (messageType == MIDI_CONTROL_CHANGE) {
            guard("cc", channel, note, velocity,
                    () -> parseCCMessages(channel, note, velocity));
        } else {
            host.println("Unhandled MIDI message.");
        }
    }

    private void parseNoteMessages(int channel, int note, int velocity, int messageType) {
        // Channel-3 notes 3-6 are taken here first, so the transport switch below never sees them.
        if (channel == 3 && note >= 3 && note <= 6) {
            onMidiMoveSession(note, velocity);
        } else if (isClipNoteMapped(note, channel)) {
            // Note-off or velocity 0 on a mapped clip note does nothing but log.
            if (messageType == MIDI_NOTE_ON && velocity > 0) {
                onMidiClipTriggerMapped(note, velocity, channel);
            } else {
                host.println("Clip note received but not NoteOn/velocity>0: " +
                    "note=" + note + " ch=" + channel + " vel=" + velocity);
            }
        } else if (channel == 2) {
            onMidiSceneTrigger(note, velocity);
        } else if (channel == 1 &&
                   note >= MidiMap.TRACKMUTE[0] && note <= MidiMap.TRACKREC[15]) {
            // Note-driven Solo / Mute / Rec-Arm. A note-on at velocity 0 is a button release and
            // leaves the state as the press made it.
            if (messageType == MIDI_NOTE_ON && velocity == 0) return;
            boolean value = (messageType == MIDI_NOTE_ON);
            // The outer guard spans TRACKMUTE[0]..TRACKREC[15], so solo notes are handled only if
            // they fall inside that span. NOTE_OFF sets the state to false.
            if (note >= MidiMap.TRACKSOLO[0] && note <= MidiMap.TRACKSOLO[15]) {
                // Toggle on NOTE_ON with velocity 127; otherwise set the state
                // from the message type.
                int trackIndex = note - MidiMap.TRACKSOLO[0];
                // Note-on at velocity 127 toggles. Note-on at any other velocity sets the state to
                // on, and note-off sets it to off.
                if (messageType == MIDI_NOTE_ON && velocity == MAX_VELOCITY) {
                    sessionBox.toggleTrackSolo(trackIndex);
                } else {
                    sessionBox.setTrackSolo(trackIndex, value);
                }
            } else if (note >= MidiMap.TRACKMUTE[0] && note <= MidiMap.TRACKMUTE[15]) {
                int trackIndex = note - MidiMap.TRACKMUTE[0];
                if (messageType == MIDI_NOTE_ON && velocity == MAX_VELOCITY) {
                    sessionBox.toggleTrackMute(trackIndex);
                } else {
                    sessionBox.setTrackMute(trackIndex, value);
                }
            } else if (note >= MidiMap.TRACKREC[0] && note <= MidiMap.TRACKREC[15]) {
                int trackIndex = note - MidiMap.TRACKREC[0];
                if (messageType == MIDI_NOTE_ON && velocity == MAX_VELOCITY) {
                    sessionBox.toggleTrackArmed(trackIndex);
                } else {
                    sessionBox.setTrackArmed(trackIndex, value);
                }
            }
        } else if (channel == 4 &&
                   note >= MidiMap.TRACKSEL[0] && note <= MidiMap.TRACKSEL[15]) {
            // Note-driven track selection for tracks
            if (messageType == MIDI_NOTE_ON && velocity > 0) {
                if (note >= MidiMap.TRACKSEL[0] &&
                    note <= MidiMap.TRACKSEL[MidiMap.TRACKSEL.length - 1]) {
                    // The index is relative to TRACKSEL[0], so it runs 0-15.
                    int trackIndex = note - MidiMap.TRACKSEL[0];
                    sessionBox.setSelectedTrack(trackIndex);
                } else {
                    host.println("Unhandled track selection note: " + note);
                }
            }
        } else if (channel == 6 &&
               note >= MidiMap.TRACKSTOP[0] && note <= MidiMap.TRACKSTOP[15]) {
            // TRACKSTOP buttons: trigger stop on press.
            if (messageType == MIDI_NOTE_ON && velocity > 0) {
                // Stop fires on press only; releases are ignored silently.
                int trackIndex = note - MidiMap.TRACKSTOP[0];
                sessionBox.stopTrack(trackIndex);
            }
        } else if (channel == 3 && messageType == MIDI_NOTE_ON && velocity > 0
                   && note < 16) {
            // Transport: below the device-view button block.
            // Layout: 0 play, 1 stop, 2 record, 9 undo, 10 redo, 11 lnch overdub.
            switch (note) {
                case 0:  sessionBox.getTransport().togglePlay(); break;
                case 1:  sessionBox.getTransport().stop(); break;
                case 2:  sessionBox.getTransport().record(); break;
                case 9:  sessionBox.undo(); break;
                case 10: sessionBox.redo(); break;
                case 11: sessionBox.toggleClipLauncherOverdub(); break;
                default: break;
            }
        } else if (channel == 3 && messageType == MIDI_NOTE_ON && velocity > 0) {
            parseDeviceViewNote(note);
        } else if (channel == 15 && messageType == MIDI_NOTE_ON && velocity == MAX_VELOCITY) {
            sessionBox.resendAllSessionData();
        } else {
            host.println("Unhandled Note message.");
        }
    }

    private void parseCCMessages(int channel, int note, int velocity) {
        // process MIDI Control Change (CC) messages here
        // Tempo: CC20-22 each select a block of 128 steps, the value is the step within it
        if (channel == 11 && (note == 20 || note == 21 || note == 22)) {
            // The mask keeps the value within 0-127 even if data2 carries higher bits.
            int ccValue = velocity & 0x7F;  // mask to 7 bits
            int blockIndex = note - 20;
            // Tempo example: CC21 with value 10 gives 128 + 10 = 138, which is 168 bpm. CC21
            // values above 92 and every CC22 value clamp to 250.
            int tempoRaw = blockIndex * 128 + ccValue;
            // Offset by 30 bpm and clamp to 30..250 (do in parser to avoid float in observer)
            int bpm = tempoRaw + 30;
            if (bpm < 30) bpm = 30;
            if (bpm > 250) bpm = 250;
            sessionBox.setTempo(bpm);
            return;
        }
        // Check for CC16 on channel 0 for master volume
        if (channel == 0 && note == 16) {
            // Map MIDI CC0:16 (0-127) to Bitwig master volume (0.0-1.0)
            double volume = velocity / 127.0;
            // Checked before the track-volume range, so CC16 on channel 0 never reaches
            // setTrackVolume even if TRACKVOL covers it.
            sessionBox.setMasterVolume(volume);
            return;  // Handled, skip other parsing
        }
        // Check for track volume CCs on MIDI channel 0
        if (channel == 0 && note >= MidiMap.TRACKVOL[0] && note <= MidiMap.TRACKVOL[15]) {
            // Map MIDI value (0-127) to Bitwig track volume (0.0-1.0)
            int trackIndex = note - MidiMap.TRACKVOL[0];
            double volume = velocity / 127.0;
            sessionBox.setTrackVolume(trackIndex, volume);
        }
        // Check for CC on channel 1 (pan)
        else if (channel == 1) {
            if (note >= MidiMap.TRACKPAN[0] && note <= MidiMap.TRACKPAN[15]) {
                int trackIndex = note - MidiMap.TRACKPAN[0];
                // No CC value maps exactly to 0.5, because 64 / 127 is about 0.504.
                double panValue = velocity / 127.0;  // 0-1.0
                sessionBox.setTrackPan(trackIndex, panValue);
            }
        }
        // Check for CC messages on channel 2 for track send levels
        else if (channel == 2) {
            // Send levels: TRACKSENDA..TRACKSENDD -> Sends A-D
            if (note >= MidiMap.TRACKSENDA[0] && note <= MidiMap.TRACKSENDD[15]) {
                // -1 marks "no block matched". A note inside the outer range but outside all four
                // blocks sends nothing.
                int trackIndex = -1;
                int sendIndex = -1;

                if (note >= MidiMap.TRACKSENDA[0] && note <= MidiMap.TRACKSENDA[15]) {
                    trackIndex = note - MidiMap.TRACKSENDA[0];
                    sendIndex = 0;  // Bitwig Send A is index 0
                } else if (note >= MidiMap.TRACKSENDB[0] && note <= MidiMap.TRACKSENDB[15]) {
                    trackIndex = note - MidiMap.TRACKSENDB[0];
                    sendIndex = 1;  // Bitwig Send B is index 1
                } else if (note >= MidiMap.TRACKSENDC[0] && note <= MidiMap.TRACKSENDC[15]) {
                    trackIndex = note - MidiMap.TRACKSENDC[0];
                    sendIndex = 2;  // Bitwig Send C is index 2
                } else if (note >= MidiMap.TRACKSENDD[0] && note <= MidiMap.TRACKSENDD[15]) {
                    trackIndex = note - MidiMap.TRACKSENDD[0];
                    sendIndex = 3;  // Bitwig Send D is index 3
                }

                if (trackIndex != -1 && sendIndex != -1) {
                    double sendValue = velocity / 127.0;  // 0-1.0
                    sessionBox.setTrackFxSend(trackIndex, sendIndex, sendValue);
                }
            }
        }
        // Channel 3: step sequencer clip editor CCs (notes 100-120).
        else if (channel == 3 && note >= 100 && note <= 120) {
            parseClipEditCC(note, velocity);
        }
        // Channel 3: device browser CCs (notes 121-127).
        else if (channel == 3 && note >= 121 && note <= 127) {
            parseBrowserCC(note, velocity);
        }
         // Channel 3: create/delete by absolute track index (notes 90-94).
         else if (channel == 3 && note >= 90 && note <= 94) {
            // The CC value is used as an absolute track or device index, so only 0-127 can be
            // addressed.
            if (note == 90) {
                sessionBox.createTrack(velocity, true);    // audio at index
            } else if (note == 91) {
                sessionBox.createTrack(velocity, false);   // instrument at index
            } else if (note == 94) {
                sessionBox.createFxTrack(velocity);        // FX track at index
            } else if (note == 92) {
                sessionBox.deleteTrack(velocity);          // delete by index
            } else { /* note 93: delete FX chain device at index */
                sessionBox.getDeviceStrip().deleteChainDevice(velocity);
            }
        }
        // Channel 3: parameter controller bank (relative encoders).
        // Value 64 = center (no-op); <64 nudges the param down, >64 up.
        // Of the distance from center, bit 5 = fine step, bits 0-4 = step size.
        else if (channel == 3) {
            // Only reached for channel-3 CCs outside 90-94 and 100-127, so PARAMCONTROL numbers
            // inside those ranges never get here.
            if (note >= MidiMap.PARAMCONTROL[0] && note <= MidiMap.PARAMCONTROL[MidiMap.PARAMCONTROL.length - 1]) {
                int column = note - MidiMap.PARAMCONTROL[0];
                // Relative encoder example: value 70 gives +6 coarse, and value 20 gives raw -44
                // (0x2C), which is a fine step of -12.
                int raw = velocity - 64;
                // 64 is the encoder's centre and means no movement.
                if (raw == 0) return;
                int mag = Math.abs(raw);
                boolean fine = (mag & 0x20) != 0;   // bit5 = fine step
                mag &= ~0x20;                        // step size is bits 0-4 (up to 31)
                // A distance that is only the fine bit, such as value 96 or 32, leaves a step of
                // zero and is dropped.
                if (mag == 0) return;
                sessionBox.getDeviceStrip().inc(column, raw < 0 ? -mag : mag, fine);
            }
        } else {
            host.println("Unhandled CC message.");
        }
    }

    /** CC100-120: step-sequencer clip editor controls (channel 3). */
    private void parseClipEditCC(int cc, int value) {
        ClipEditor editor = sessionBox.getClipEditor();
        switch (cc) {
            case 100: editor.setTargetTrack(value); break;
            case 101: editor.enter(value); break;
            case 102: editor.setCursorX(value); break;
            case 103: editor.setCursorY(value); break;
            case 104: editor.setVelocity(value); break;
            case 105: editor.setLength(value); break;
            case 106: editor.setChance(value); break;
            case 107: editor.setMuted(value); break;
            // Signed delta centred on 64: value 60 moves by -4 and 70 by +6.
            case 108: editor.movePitch(value - 64); break;
            case 109: editor.setStepSize(value); break;
            case 110: editor.transpose(value - 64); break;
            case 111: editor.loopLengthBeats(value - 64); break;
            case 112: editor.setStepVelocity(value); break;  // velocity of the step
            case 113: editor.setStepLength(value); break;    // length of the step
            case 114: editor.setStepChance(value); break;    // chance of the step
            case 115: editor.loopStartBeats(value - 64); break;
            case 116: editor.offsetVelocity(value - 64); break;
            case 117: editor.offsetLength(value - 64); break;
            case 118: editor.offsetChance(value - 64); break;
            // CC 119 carries an action code, not a level.
            case 119: parseClipEditAction(value); break;     // clip-edit action codes
            case 120: editor.setWindow(value); break;
            default:
                host.println("Unhandled clip-edit CC: " + cc);
                break;
        }
    }

    /**
     * Notes 104-109: discrete clip-editor actions.
     * 104 leave editor, 105 resend, 106 toggle note, 107 quantize,
     * 108 duplicate content, 109 clear all.
     */
    private void parseClipEditNote(int note) {
        ClipEditor editor = sessionBox.getClipEditor();
        // These are note numbers on the note path. CCs 104-109 reach parseClipEditCC instead and
        // mean different things, such as CC 104 setting velocity.
        if (note == 104)      editor.leave();
        else if (note == 105) editor.resend();
        else if (note == 106) editor.toggle();
        else if (note == 107) editor.quantize();
        else if (note == 108) editor.duplicateContent();
        else if (note == 109) editor.clearAll();
    }

    /**
     * CC 119: clip-editor action codes.
     * 1 toggle, 2 leave, 3 resend, 4 quantize, 5 duplicate content, 6 clear all.
     */
    private void parseClipEditAction(int value) {
        ClipEditor editor = sessionBox.getClipEditor();
        switch (value) {
            case 1: editor.toggle(); break;
            case 2: editor.leave(); break;
            case 3: editor.resend(); break;
            case 4: editor.quantize(); break;
            case 5: editor.duplicateContent(); break;
            case 6: editor.clearAll(); break;
            default:
                host.println("Unhandled clip-edit action: " + value);
                break;
        }
    }

    /** CC121-127: device-browser controls (channel 3). */
    private void parseBrowserCC(int cc, int value) {
        DeviceBrowser b = sessionBox.getDeviceBrowser();
        switch (cc) {
            case 121: b.open(value); break;
            case 122: b.resultPage(value); break;
            case 123: b.selectResult(value); break;
            case 124: b.filterColumn(value); break;
            case 125: b.filterSelect(value); break;
            case 126: b.filterPage(value); break;
            case 127: // actions
                // 1 cancel, 2 commit, 3 resend; any other value is only logged.
                if (value == 1) b.cancel();
                else if (value == 2) b.commit();
                else if (value == 3) b.resend();
                else host.println("Unhandled browser action: " + value);
                break;
            default:
                host.println("Unhandled browser CC: " + cc);
                break;
        }
    }

    /**
     * Button block (channel 3, note-on with velocity > 0):
     *   16/17 device step L/R    20-21 track step L/R
     *   22-23 track page L/R     24-25 master mute/solo
     *   32-47 reset param (param column 0-15)
     *   48-63 enable/disable device (param column 0-15)
     *   64/65 view active / inactive   66 resend window values (resync)
     *   72-87 select track (ring button 0-15)
     *   88-103 select chain device slot 1-16
     *   104-109 clip-editor actions
     * Clip-edit encoders are CC-based: see parseCCMessages.
     */
    private void parseDeviceViewNote(int note) {
        // Step-sequencer buttons (notes 104-109, channel 3).
        if (note >= 104 && note <= 109) {
            // Clip-edit notes are tested first, ahead of the device-strip ranges.
            parseClipEditNote(note);
            return;
        }
        // Master bank buttons (device view, channel 3): mute/solo master track.
        if (note == 24) {
            sessionBox.toggleMasterMute();
            return;
        }
        if (note == 25) {
            sessionBox.toggleMasterSolo();
            return;
        }
        // Track pages: page the track bank back/forward.
        if (note == 22) { sessionBox.pageTracks(-1); return; }
        // Track paging and master buttons return before the device strip is fetched.
        if (note == 23) { sessionBox.pageTracks(1); return; }
        DeviceStrip strip = sessionBox.getDeviceStrip();
        // Handles the rest of 16-103. Gaps such as 18-19, 26-31 and 67-71 fall through to the log.
        if (note == 16)      strip.step(-1);
        else if (note == 17) strip.step(1);
        else if (note == 20) strip.selectTrackStep(-1);
        else if (note == 21) strip.selectTrackStep(1);
        else if (note == 64) strip.setViewActive(true);
        else if (note == 65) strip.setViewActive(false);
        else if (note == 66) strip.resendWindow();        // resync the controller
        else if (note >= 32 && note < 48)  strip.reset(note - 32);
        else if (note >= 48 && note < 64)  strip.toggleDeviceAtColumn(note - 48);
        else if (note >= 72 && note < 88)  sessionBox.setSelectedTrack(note - 72);
        else if (note >= 88 && note < 104) strip.selectChainDevice(note - 88);
        else host.println("Unhandled plugin-view note: " + note);
    }

    /**
     * SysEx is only logged; nothing is dispatched.
     */
    public void parseSysexMessage(String data) {
        // process SysEx / universal messages
        host.println("Parsing SysEx: " + data);
    }

    /**
     * Acts only on velocity 127; anything else is dropped without a log.
     */
    private void onMidiMoveSession(int note, int velocity) {
        // only trigger on velocity 127 (button press)
        if (velocity == MAX_VELOCITY) {
            // The direction is passed as a lowercase word that SessionBox must recognise.
            switch (note) {
                case 3:
                    sessionBox.moveSessionBox("left");
                    break;
                case 4:
                    sessionBox.moveSessionBox("right");
                    break;
                case 5:
                    sessionBox.moveSessionBox("up");
                    break;
                case 6:
                    sessionBox.moveSessionBox("down");
                    break;
                default:
                    host.println("Unhandled session movement note: " + note);
            }
        }
    }

    /**
     * A cell counts only if both CLIPNOTEMAP and CLIPNOTEMAP_CH have it. A shorter CH row throws,
     * and that cell is skipped.
     */
    private boolean isClipNoteMapped(int note, int channel) {
        // Check if the given note/channel matches any mapping in CLIPNOTEMAP + CLIPNOTEMAP_CH.
        int rows = MidiMap.CLIPNOTEMAP.length;
        for (int r = 0; r < rows; r++) {
            int cols = MidiMap.CLIPNOTEMAP[r].length;
            for (int c = 0; c < cols; c++) {
                try {
                    int mappedNote = MidiMap.CLIPNOTEMAP[r][c];
                    int mappedCh   = MidiMap.CLIPNOTEMAP_CH[r][c];
                    if (mappedNote == note && mappedCh == channel) return true;
                } catch (Exception e) {
                    // ignore invalid mapping entries
                }
            }
        }
        return false;
    }

    private void onMidiClipTriggerMapped(int note, int velocity, int channel) {
        // Find mapping entry: CLIPNOTEMAP[row][col] == note && CLIPNOTEMAP_CH[row][col] == channel
        host.println("Receive Clip Index (mapped): " + note + " on channel " + channel + " vel=" + velocity);
        int rows = MidiMap.CLIPNOTEMAP.length;
        for (int r = 0; r < rows; r++) {
            int cols = MidiMap.CLIPNOTEMAP[r].length;
            for (int c = 0; c < cols; c++) {
                try {
                    int mappedNote = MidiMap.CLIPNOTEMAP[r][c];
                    int mappedCh   = MidiMap.CLIPNOTEMAP_CH[r][c];
                    // The first matching cell wins. The column is the track and the row is the
                    // scene.
                    if (mappedNote == note && mappedCh == channel) {
                        // c = track index, r = scene index
                            if (velocity == MAX_VELOCITY) {
                        sessionBox.triggerClip(c, r);
                    } else if (velocity == 125) {
                        sessionBox.deleteClip(c, r);
                    } else {
                        host.println("Unhandled velocity for clip trigger: " + velocity);
                    }
                        return;
                    }
                } catch (Exception e) {
                    // ignore invalid mapping entries
                }
            }
        }
        // no mapping found
        host.println("No clip mapping found for note=" + note + " ch=" + channel);
    }

    /**
     * The note number itself is the scene index; only velocity 127 launches.
     */
    private void onMidiSceneTrigger(int note, int velocity) {
        // the note is the scene index; trigger scene clips in sessionBox
        if (velocity == MAX_VELOCITY) {
            sessionBox.triggerScene(note);
        } else {
            host.println("Note Off received for scene trigger, ignoring.");
        }
    }

    /** Runs a message handler, logging and swallowing anything it throws so
     *  no incoming MIDI can raise an uncaught exception. */
    private void guard(String kind, int channel, int data1, int data2, Runnable body) {
        try {
            // Catches Throwable, so Errors raised by a handler are logged as well as exceptions.
            body.run();
        } catch (Throwable t) {
            String msg = kind + " ch" + channel + " " + data1 + " " + data2 + ": " + t;
            host.println("Fenvevan: ignored a bad controller message - " + msg);
            DebugLog.line("ERR " + msg);
        }
    }
}
