/*
 * Covers loading and exit, transport, master, mixer, track creation, selection, paging and the
 * clip grid, each as MIDI in against the DAW, MIDI and SYSEX lines out. The MidiMap layout
 * applies: mixer notes on channel 1, clip notes on channels 0 and 5, selection on channel 4, stops
 * on channel 6, and channel 3 for transport notes and the create and delete CCs. Box info goes out
 * as notes on channel 15, with note 0 counting tracks and note 2 counting scenes. The assertEquals
 * checks also prove that nothing else went out.
 */
package com.fenvevan.bitwig;

import com.bitwig.extension.controller.api.ControllerHost;
import org.junit.jupiter.api.Test;
import standin.Main;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Session, mixer and transport jobs, through the definition, the extension and the stand-in host. */
class SessionJobsTest {

    @Test
    void loadsInitsAndExits() throws Exception {
        List<String> out = new ArrayList<>();
        // Main.start is called without Rig, so the init output can be read before any wait.
        ControllerHost host = Main.start(SessionJobsTest.class.getClassLoader(), out::add);
        // Startup sends the extension's description, two pairs of port names to detect, the
        // connect popup and the DAW name.
        Rig.has(out, "EXTENSION Fenvevan 2.0.1 by Fenvevan-instruments, id 2d27ea84-a1ce-4e37-a20d-38ac05f8d310, API 23");
        Rig.has(out, "AUTODETECT in [Fenvevan MIDI Out 2] out [Fenvevan MIDI In 2]");
        Rig.has(out, "AUTODETECT in [Fenvevan MIDI 2] out [Fenvevan MIDI 2]");
        Rig.has(out, "POPUP Fenvevan Connected");
        Rig.has(out, "SYSEX daw\\Bitwig 5.0");
        // Box info: no tracks, no returns, 8 scenes, no sends once the project is known.
        out.clear();
        // After 1000 ms the box info and the scheduled full resend arrive.
        host.runFor(1000);
        Rig.has(out, "MIDI 9F 02 08");
        Rig.has(out, "SYSEX prj\\Untitled"); // the scheduled full resend
        out.clear();
        host.exit();
        // Exit sends exactly the disconnect popup and the DAW line.
        assertEquals(List.of("POPUP Fenvevan Disconnected", "SYSEX daw\\Disconnected"), out);
    }

    @Test
    void transportNotes() {
        Rig rig = new Rig();
        // Each transport note on channel 3 is echoed on the same note.
        Rig.has(rig.send(100, "93 00 7F"), "DAW play = true", "MIDI 93 00 7F");
        // Stop turns the play light off and lights its own.
        Rig.has(rig.send(100, "93 01 7F"), "DAW play = false", "MIDI 93 00 00", "MIDI 93 01 7F");
        Rig.has(rig.send(100, "93 02 7F"), "DAW arranger record = true", "MIDI 93 02 7F");
        Rig.has(rig.send(100, "93 0B 7F"), "DAW launcher overdub = true", "MIDI 93 0B 7F");
        rig.send(100, "B3 5B 00");
        List<String> undo = rig.send(300, "93 09 7F");
        // Undoing the track creation leaves the box with a track count of 0.
        Rig.has(undo, "DAW undo create Inst 1 at 0");
        Rig.has(undo, "MIDI 9F 00 00"); // no track left in the box
        Rig.has(rig.send(300, "93 0A 7F"), "DAW redo create Inst 1 at 0", "SYSEX trk\\0\\M\\Inst 1");
    }

    @Test
    void tempoAndMaster() {
        Rig rig = new Rig();
        // CCs 21 and 22 on channel 11 set the tempo; 0x7F would pass 250, so it is clamped.
        Rig.has(rig.send(50, "BB 15 0A"), "DAW transport tempo = 168.0 bpm");
        Rig.has(rig.send(50, "BB 16 7F"), "DAW transport tempo = 250.0 bpm"); // clamped to 250
        // Master volume CC 16: 0x40 = 64 of 127 gives 0.504.
        Rig.has(rig.send(50, "B0 10 40"), "DAW Master volume = 0.504", "MIDI B0 10 40");
        Rig.has(rig.send(50, "93 18 7F"), "DAW Master mute = true", "MIDI 93 18 7F");
        Rig.has(rig.send(50, "93 19 7F"), "DAW Master solo = true", "MIDI 93 19 7F");
        // A second mute press toggles it off.
        Rig.has(rig.send(50, "93 18 7F"), "MIDI 93 18 00");
    }

    @Test
    void mixerCcsAndTrackStates() {
        Rig rig = new Rig();
        // Creates Audio 1 and FX 1; the FX track is a return, so send A reaches it.
        rig.send(300, "B3 5A 00", "B3 5E 00");
        // CC 0 on channels 0, 1 and 2 sets volume, pan and send A of track 0; 0x7F gives 1.000 and
        // 0x00 gives 0.000.
        Rig.has(rig.send(50, "B0 00 7F"), "DAW Audio 1 volume = 1.000", "MIDI B0 00 7F");
        Rig.has(rig.send(50, "B1 00 00"), "DAW Audio 1 pan = 0.000", "MIDI B1 00 00");
        Rig.has(rig.send(50, "B2 00 40"), "DAW Audio 1 send to FX 1 = 0.504", "MIDI B2 00 40");
        // Velocity 127 toggles; another velocity sets, a note-off clears.
        Rig.has(rig.send(50, "91 10 7F"), "DAW Audio 1 solo = true", "MIDI 91 10 7F");
        Rig.has(rig.send(50, "91 10 7F"), "MIDI 91 10 00");
        // Velocity 0x40 sets mute on rather than toggling it.
        Rig.has(rig.send(50, "91 00 40"), "DAW Audio 1 mute = true");
        assertTrue(rig.send(50, "91 00 40").isEmpty(), "setting the same state again changes nothing");
        // A note-off on channel 1 clears the mute.
        Rig.has(rig.send(50, "81 00 00"), "DAW Audio 1 mute = false", "MIDI 91 00 00");
        // A release sent as a note-on at velocity 0 keeps what the press toggled.
        Rig.has(rig.send(50, "91 00 7F", "91 00 00"), "DAW Audio 1 mute = true");
        // The second pair toggles back, with exactly these two lines: the zero-velocity release
        // adds nothing.
        assertEquals(List.of("DAW Audio 1 mute = false", "MIDI 91 00 00"), rig.send(50, "91 00 7F", "91 00 00"));
        // Note 0x20 arms track 0.
        Rig.has(rig.send(50, "91 20 7F"), "DAW Audio 1 arm = true", "MIDI 91 20 7F");
        // Slot 1 holds the return FX 1: no arm there.
        assertTrue(rig.send(50, "91 21 7F", "91 21 40").isEmpty());
    }

    @Test
    void createAndDeleteByIndex() {
        Rig rig = new Rig();
        // CC 90 at value 0 creates an audio track at slot 0 and sends its name and color.
        List<String> audio = rig.send(400, "B3 5A 00");
        Rig.has(audio, "DAW create Audio 1 at 0");
        Rig.has(audio, "SYSEX trk\\0\\A\\Audio 1");
        Rig.has(audio, "SYSEX trkclr\\0\\216\\63\\63");
        Rig.has(rig.send(400, "B3 5B 00"), "DAW create Inst 1 at 0"); // inserted at the slot's track
        Rig.has(rig.send(400, "B3 5E 40"), "DAW create FX 1 at 0");
        // CC 92 at value 0 deletes the track in slot 0.
        Rig.has(rig.send(400, "B3 5C 00"), "DAW delete Inst 1");
        // Fifteen instruments follow Audio 1, sent without waiting; the 600 ms run below covers
        // them all.
        for (int i = 0; i < 15; i++) rig.send(0, "B3 5B 40");
        // The sixteenth instrument track lies past the window: the reveal scrolls it to slot 14.
        Rig.has(rig.send(600, "B3 5B 40"), "DAW create Inst 16 at 16", "SYSEX trk\\14\\M\\Inst 16");
    }

    @Test
    void trackSelectionStepsAndPaging() {
        Rig rig = new Rig();
        rig.send(300, "B3 5A 40", "B3 5A 40");
        // Note 0 on channel 4 selects track 0.
        Rig.has(rig.send(200, "94 00 7F"), "DAW select Audio 1", "MIDI 94 00 7F");
        // Note 0x49 on channel 3 moves the selection one track right.
        Rig.has(rig.send(200, "93 49 7F"), "DAW select Audio 2", "MIDI 94 01 7F");
        // Right from the last track enters the empty tail slot; left comes back.
        Rig.has(rig.send(300, "93 15 7F"), "MIDI 94 10 7F");
        Rig.has(rig.send(300, "93 14 7F"), "MIDI 94 01 7F");
        Rig.has(rig.send(300, "93 14 7F"), "DAW select Audio 1", "MIDI 94 00 7F");
        // Twenty more audio tracks make 22; the 700 ms run waits for all of them.
        for (int i = 0; i < 20; i++) rig.send(0, "B3 5A 40");
        rig.run(700);
        // Note 0x16 brings slot 0 back to Audio 1.
        Rig.has(rig.send(300, "93 16 7F"), "SYSEX trk\\0\\A\\Audio 1");
        // Paging by a window: 22 tracks and the tail slot leave a scroll of 7.
        List<String> page = rig.send(300, "93 17 7F");
        Rig.has(page, "SYSEX trk\\0\\A\\Audio 8");
        Rig.has(page, "MIDI 9F 00 0F"); // fifteen cells and the tail slot
        List<String> back = rig.send(300, "93 05 7F");
        Rig.has(back, "SYSEX trk\\0\\A\\Audio 7"); // session move up a track
        // One track up, the box again reports 16 (0x10).
        Rig.has(back, "MIDI 9F 00 10");
    }

    @Test
    void clipGrid() {
        Rig rig = new Rig();
        // Creates Inst 1 and arms it with note 0x20 on channel 1.
        rig.send(300, "B3 5B 00", "91 20 7F");
        // An empty slot on an armed track records a new clip; its light goes off, then takes the
        // recording value.
        List<String> record = rig.send(100, "90 00 7F");
        Rig.has(record, "DAW record a new clip in Inst 1 clip 1", "MIDI 90 00 00", "MIDI 90 00 78");
        // A second press launches the clip.
        Rig.has(rig.send(100, "90 00 7F"), "DAW launch Inst 1 clip 1", "MIDI 90 00 7F");
        // Note 0 on channel 6 stops track 0.
        Rig.has(rig.send(100, "96 00 7F"), "DAW stop Inst 1", "MIDI 90 00 00", "SYSEX clpclr\\0\\0\\216\\63\\63");
        // Note 0 on channel 2 launches scene 1.
        Rig.has(rig.send(100, "92 00 7F"), "DAW launch scene 1", "MIDI 90 00 7F");
        // Velocity 0x7D = 125 deletes the clip, and the slot goes out empty.
        List<String> delete = rig.send(100, "90 00 7D");
        Rig.has(delete, "DAW Inst 1 clip 1 delete", "MIDI 90 00 04", "SYSEX clp\\0\\0\\");
        // An empty slot on an unarmed track stops the track.
        rig.send(50, "81 20 00");
        Rig.has(rig.send(100, "90 10 7F"), "DAW stop Inst 1");
        // Note 0 on channel 15 resends the box: one track, its name and the slot's state.
        List<String> resend = rig.send(100, "9F 00 7F");
        Rig.has(resend, "MIDI 9F 00 01", "SYSEX trk\\0\\M\\Inst 1", "MIDI 90 00 04");
    }

    @Test
    void harmlessMistakesAreReported() {
        Rig rig = new Rig();
        // Note 18 on channel 3 has no job and only prints.
        assertEquals(List.of("PRINT Unhandled plugin-view note: 18"), rig.send(50, "93 12 7F"));
        assertEquals(List.of("PRINT Unhandled CC message."), rig.send(50, "B5 01 01"));
        assertEquals(List.of("PRINT Unhandled Note message."), rig.send(50, "9E 01 7F"));
        // Velocity 64 is not a known clip-trigger value, so the trigger only prints.
        assertEquals(List.of("PRINT Receive Clip Index (mapped): 0 on channel 0 vel=64",
                "PRINT Unhandled velocity for clip trigger: 64"), rig.send(50, "90 00 40"));
        // Incoming SysEx is printed as hex and does nothing else.
        assertEquals(List.of("PRINT Parsing SysEx: f07d0102f7"), rig.send(50, "F0 7D 01 02 F7"));
        // Text that is not hex bytes is skipped.
        assertEquals(List.of("SKIPPED not MIDI hex bytes: hello"), rig.send(50, "hello"));
        assertFalse(rig.send(50, "93 00 7F").isEmpty(), "the next message still works");
    }
}
