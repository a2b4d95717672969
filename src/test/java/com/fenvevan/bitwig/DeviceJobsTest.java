/*
 * Drives the device browser and the device view with channel-3 CCs and notes, and checks the SYSEX
 * and DAW lines that come back. rigWithTrack makes and selects Inst 1, and addDevice opens the
 * browser at the chain's end, picks a result row and commits. This lets tests build chains from
 * rows: 0 gives Saw Synth, 4 Delay Line, 6 Compressor. Only rows that changed go out, so several
 * checks rest on assertFalse or isEmpty.
 */
package com.fenvevan.bitwig;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Device strip and device browser jobs, through the definition, the extension and the stand-in host. */
class DeviceJobsTest {

    /** A rig with one selected instrument track. */
    private static Rig rigWithTrack() {
        Rig rig = new Rig();
        // CC 91 at value 0 creates Inst 1, and note 0 on channel 4 selects it.
        rig.send(300, "B3 5B 00", "94 00 7F");
        return rig;
    }

    /** Inserts the browser's result row at the end of the selected track's chain. */
    private static void addDevice(Rig rig, int row) {
        // CC 121 opens the browser, CC 123 picks the result row, and CC 127 at value 2 commits.
        rig.send(100, "B3 79 40");
        rig.send(100, String.format("B3 7B %02X", row));
        rig.send(300, "B3 7F 02");
    }

    @Test
    void browserOpensNarrowsAndCommits() {
        Rig rig = rigWithTrack();
        // The first frame holds the results, the counts and every column with its first items.
        List<String> open = rig.send(300, "B3 79 00");
        Rig.has(open, "DAW browser open to insert into Inst 1 at the end", "SYSEX bbeg\\1", "SYSEX bopn\\1\\0\\Inst 1",
                "SYSEX bres\\0\\Saw Synth", "SYSEX bcnt\\18\\0\\0", "SYSEX bcol\\0\\11\\0\\0\\Category",
                "SYSEX bitm\\0\\1\\4\\Synth", "SYSEX bcol\\5\\19\\0\\0\\Device", "SYSEX bend\\1\\112");
        // CC 122 at value 1 switches the result list; value 0 switches it back.
        Rig.has(rig.send(100, "B3 7A 01"), "SYSEX bres\\0\\Limiter", "SYSEX bcnt\\18\\16\\0");
        rig.send(100, "B3 7A 00");
        // Category is column 0 until another is picked; paging clamps to its last item.
        Rig.has(rig.send(100, "B3 7E 01"), "SYSEX bcol\\0\\11\\10\\99\\Category", "SYSEX bitm\\0\\0\\2\\Modulation");
        rig.send(100, "B3 7E 00");
        // Device column, second page: its items 16-18 are the last devices.
        List<String> page = rig.send(100, "B3 7C 05", "B3 7E 01");
        Rig.has(page, "SYSEX bcol\\5\\19\\16\\99\\Device", "SYSEX bitm\\5\\0\\1\\Phaser");
        // Item 1 of column 0 narrows the results to four rows, and row 4 goes out empty.
        List<String> narrow = rig.send(100, "B3 7C 00", "B3 7D 01");
        Rig.has(narrow, "SYSEX bres\\3\\Bass Mono", "SYSEX bres\\4\\", "SYSEX bcnt\\4\\0\\0");
        assertFalse(narrow.contains("SYSEX bopn\\1\\0\\Inst 1"), "only changed rows go out");
        // Value 3 resends the whole browser state.
        Rig.has(rig.send(100, "B3 7F 03"), "SYSEX bopn\\1\\0\\Inst 1", "SYSEX bres\\0\\Saw Synth");
        rig.send(100, "B3 7B 03");
        // Row 3 is Bass Mono in the narrowed list; the commit closes the browser (bopn's first
        // field 0) and puts it at chain index 0.
        List<String> commit = rig.send(300, "B3 7F 02");
        Rig.has(commit, "SYSEX bopn\\0\\0\\Inst 1", "DAW insert device Bass Mono into Inst 1 at 0",
                "SYSEX dchn\\0\\1\\1\\1\\1\\Bass Mono");
        rig.send(100, "B3 79 00");
        // Value 1 cancels and closes the browser.
        Rig.has(rig.send(100, "B3 7F 01"), "DAW browser cancel", "SYSEX bopn\\0\\0\\Inst 1");
    }

    @Test
    void deviceViewFollowsTrackAndDevice() {
        Rig rig = rigWithTrack();
        addDevice(rig, 0);
        // Note 0x40 brings the device view; Cutoff at 50 % also goes to its encoder as CC 2 value
        // 0x40.
        List<String> view = rig.send(300, "93 40 7F");
        Rig.has(view, "SYSEX dcol\\0\\0\\3\\0\\Mode", "SYSEX dpag\\0\\0\\10\\Main", "SYSEX dval\\0\\Mono",
                "SYSEX dopt\\0\\2\\1\\Poly", "SYSEX dcol\\2\\0\\0\\2\\Cutoff", "MIDI B3 02 40", "SYSEX dval\\2\\50.0 %",
                "SYSEX dflg\\7\\64\\0", "SYSEX dcol\\8\\0\\1\\0\\Macro 2.1",
                "SYSEX dchn\\0\\1\\1\\1\\1\\Saw Synth", "SYSEX dchi\\1\\0\\Inst 1", "SYSEX ddev\\0\\1\\1\\Saw Synth",
                "SYSEX dprs\\0\\Init", "SYSEX dbpg\\0\\0\\10\\Main");
        assertTrue(view.stream().anyMatch(l -> l.startsWith("SYSEX dend\\")));
        Rig.has(rig.send(300, "93 42 7F"), "SYSEX dcol\\0\\0\\3\\0\\Mode", "SYSEX dval\\0\\Mono");
        rig.send(300, "93 41 7F");
        // Another track without devices, then back.
        rig.send(300, "B3 5B 40");
        Rig.has(rig.send(500, "94 01 7F"), "SYSEX dcol\\0\\99\\0\\0\\", "SYSEX dchi\\0\\99\\Inst 2");
        Rig.has(rig.send(500, "94 00 7F"), "SYSEX dcol\\0\\0\\3\\0\\Mode", "SYSEX dchi\\1\\0\\Inst 1");
    }

    @Test
    void navigationStepsPagesAndDevices() {
        Rig rig = rigWithTrack();
        // Nine Compressors, all from row 6.
        for (int i = 0; i < 9; i++) addDevice(rig, 6);
        rig.send(300, "93 40 7F");
        // Chain device 7 is the pool's last; right of its last stop lies device 8, past the pool.
        Rig.has(rig.send(500, "93 5F 7F"), "SYSEX dchn\\7\\1\\1\\1\\1\\Compressor");
        // Right (note 0x11) moves to chain device 8; dchi shows 9 devices with 8 selected.
        Rig.has(rig.send(800, "93 11 7F"), "SYSEX dchn\\8\\1\\1\\1\\1\\Compressor", "SYSEX dchi\\9\\8\\Inst 1");
        Rig.has(rig.send(800, "93 10 7F"), "SYSEX dchn\\7\\1\\1\\1\\1\\Compressor");
        // A device with ten pages: steps go page by page.
        rig.send(300, "B3 5B 40", "94 01 7F");
        // Saw Synth on Inst 2 has ten pages, the 10 in dpag.
        addDevice(rig, 0);
        // Right now steps to page 2 instead of the next device.
        Rig.has(rig.send(300, "93 11 7F"), "SYSEX dcol\\0\\0\\1\\0\\Macro 2.1", "SYSEX dpag\\0\\1\\10\\Page 2");
        Rig.has(rig.send(300, "93 10 7F"), "SYSEX dcol\\0\\0\\3\\0\\Mode");
        // Back from a track whose first device has one page, its later pages show again.
        rig.send(500, "94 00 7F");
        rig.send(500, "94 01 7F");
        Rig.has(rig.send(300, "93 11 7F"), "SYSEX dcol\\0\\0\\1\\0\\Macro 2.1");
    }

    @Test
    void encodersResetAndDeviceToggle() {
        Rig rig = rigWithTrack();
        addDevice(rig, 0);
        rig.send(300, "93 40 7F");
        // CC 2 is relative to 64: 0x4A is +10 and moves Cutoff from 0.500 to 0.578.
        Rig.has(rig.send(100, "B3 02 4A"), "DAW Saw Synth Cutoff = 0.578", "MIDI B3 02 49", "SYSEX dval\\2\\57.8 %");
        // From 0x60 up the steps are fine: 0x61 adds 0.001, and 0x60 below is a zero step.
        Rig.has(rig.send(100, "B3 02 61"), "DAW Saw Synth Cutoff = 0.579", "SYSEX dval\\2\\57.9 %");
        // Wave is stepped: 0x45 moves it one choice to Square (0.333), and 0x3B moves it back to
        // Saw (0.000).
        Rig.has(rig.send(100, "B3 01 45"), "DAW Saw Synth Wave = 0.333", "SYSEX dval\\1\\Square");
        Rig.has(rig.send(100, "B3 01 3B"), "DAW Saw Synth Wave = 0.000", "SYSEX dval\\1\\Saw");
        assertTrue(rig.send(100, "B3 02 60").isEmpty(), "a fine step of zero is dropped");
        // Note 0x22 resets Cutoff to 0.500.
        Rig.has(rig.send(100, "93 22 7F"), "DAW Saw Synth Cutoff = 0.500", "SYSEX dval\\2\\50.0 %");
        // Note 0x30 turns the device off, and the third field of ddev drops to 0.
        Rig.has(rig.send(100, "93 30 7F"), "DAW Saw Synth enabled = false", "SYSEX ddev\\0\\1\\0\\Saw Synth");
    }

    @Test
    void deleteChainDevice() {
        Rig rig = rigWithTrack();
        addDevice(rig, 4);
        // CC 93 at value 0 deletes chain device 0, the Delay Line from row 4, and the chain then
        // reports no devices.
        Rig.has(rig.send(300, "B3 5D 00"), "DAW delete device Delay Line from Inst 1",
                "SYSEX dchn\\0\\0\\0\\0\\0\\", "SYSEX dchi\\0\\99\\Inst 1");
    }

    @Test
    void harmlessMistakesChangeNothing() {
        Rig rig = rigWithTrack();
        addDevice(rig, 6);
        rig.send(300, "93 40 7F");
        assertEquals(List.of("PRINT Unhandled browser action: 4"), rig.send(100, "B3 7F 04"));
        rig.send(300, "B3 79 40");
        // Row 16 (0x10) and item 15 of column 0 hold nothing, so no line follows.
        assertTrue(rig.send(100, "B3 7B 10", "B3 7C 00", "B3 7D 0F").isEmpty(), "rows that hold nothing");
        rig.send(100, "B3 7F 01");
        // CC 10 has no parameter, and note 0x5D and CC 93 at value 5 name a chain device that is
        // not there.
        assertTrue(rig.send(100, "B3 0A 41", "93 5D 7F", "B3 5D 05").isEmpty(), "no parameter, no such chain device");
    }
}
