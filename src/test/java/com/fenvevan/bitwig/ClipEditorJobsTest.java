/*
 * Drives the clip editor over MIDI through Rig and checks the SYSEX frames and DAW lines that come
 * back. CC 100 on channel 3 picks the slot's track and CC 101 enters, CC 102 and CC 103 set the
 * cursor's step and key, and other channel-3 notes and CCs up to 120 edit. Each full frame runs
 * from cbeg to cend, and its counter rises by one with every frame. Rig.has only checks that lines
 * are present, so the assertFalse and assertEquals calls are what prove that output is absent or
 * exact.
 */
package com.fenvevan.bitwig;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Clip editor jobs, through the definition, the extension and the stand-in host. */
class ClipEditorJobsTest {

    /** A rig editing a new 4-beat clip in the first slot of an instrument track, cursor at 2,60. */
    private static Rig editing() {
        Rig rig = new Rig();
        // CC 91 at value 0 creates Inst 1 at slot 0; entering its empty first slot then creates
        // the 4-beat clip.
        rig.send(300, "B3 5B 00");
        // The longer wait covers the clip's frame, which goes out later than the entry itself.
        rig.send(1200, "B3 64 00", "B3 65 00");
        // Cursor at step 2 and key 0x3C = 60.
        rig.send(50, "B3 66 02", "B3 67 3C");
        return rig;
    }

    private static boolean anyFrom(List<String> out, String prefix) {
        // Used to prove that a frame never began, which Rig.has cannot check.
        return out.stream().anyMatch(l -> l.startsWith(prefix));
    }

    @Test
    void entersLeavesAndResends() {
        Rig rig = new Rig();
        rig.send(300, "B3 5B 00");
        // The slot was empty, so a clip is created and selected before frame 1; cend's last field
        // is 0 here and becomes 1 once a note exists.
        List<String> enter = rig.send(1200, "B3 64 00", "B3 65 00");
        Rig.has(enter, "DAW Inst 1 clip 1 create clip of 4 beats", "DAW select Inst 1 clip 1",
                "SYSEX cbeg\\1", "SYSEX cclp\\1\\0\\0\\", "SYSEX cclr\\217\\64\\64", "SYSEX ctrk\\Inst 1",
                "SYSEX cgrd\\1\\16\\0\\16\\1\\0", "SYSEX cend\\1\\0", "SYSEX cply\\9999");
        // Note 0x6A toggles a note at the cursor, with velocity 100, length 2 and chance 127.
        rig.send(50, "B3 66 02", "B3 67 3C", "93 6A 7F");
        // Note 0x69 resends the whole frame, now numbered 2.
        Rig.has(rig.send(50, "93 69 7F"), "SYSEX cbeg\\2", "SYSEX cnot\\2\\60\\100\\2\\127\\0", "SYSEX cend\\2\\1");
        Rig.has(rig.send(50, "B3 77 03"), "SYSEX cbeg\\3", "SYSEX cend\\3\\1");
        // Note 0x68 leaves the editor.
        rig.send(50, "93 68 7F");
        // After leaving, the toggle still clears the note in the DAW, but no SYSEX follows and the
        // resend note sends nothing.
        assertEquals(List.of("DAW Inst 1 clip 1 clear step 2,60"), rig.send(50, "93 6A 7F", "93 69 7F"), "left: no feedback");
        // Entering again keeps the clip; code 2 leaves as well.
        Rig.has(rig.send(1200, "B3 65 00"), "SYSEX cend\\4\\0");
        rig.send(50, "B3 77 02");
        // Once action 2 has left, action 3 has no frame to send.
        assertTrue(rig.send(50, "B3 77 03").isEmpty());
        // A slot that holds no track: an empty frame.
        assertEquals(List.of("SYSEX cbeg\\5", "SYSEX cclp\\0\\5\\0\\", "SYSEX cend\\5\\0"), rig.send(50, "B3 64 05", "B3 65 00"));
        // Entered while the clip's frame still waits: that frame does not follow the empty one.
        List<String> after = rig.send(1200, "B3 64 00", "B3 65 00", "B3 64 05", "B3 65 00");
        Rig.has(after, "SYSEX cend\\6\\0");
        // Frame 6 belongs to the empty slot; with no frame 7, the clip frame still waiting was
        // dropped.
        assertFalse(anyFrom(after, "SYSEX cbeg\\7"));
    }

    @Test
    void noteEditsAtTheCursor() {
        Rig rig = editing();
        // Action 1 sends only the cursor note's line, not a full frame.
        Rig.has(rig.send(50, "B3 77 01"), "SYSEX cnot\\2\\60\\100\\2\\127\\0");
        // CC 104, 105 and 106 set velocity 0x50 = 80, length 8 and chance 0x40 = 64 of the note at
        // the cursor.
        Rig.has(rig.send(50, "B3 68 50"), "SYSEX cnot\\2\\60\\80\\2\\127\\0");
        Rig.has(rig.send(50, "B3 69 08"), "SYSEX cnot\\2\\60\\80\\8\\127\\0");
        Rig.has(rig.send(50, "B3 6A 40"), "SYSEX cnot\\2\\60\\80\\8\\64\\0");
        // CC 107 mutes the note; the DAW line puts step 2 at 0.5 beats, a quarter beat per step of
        // the 16-step, 4-beat clip.
        List<String> mute = rig.send(50, "B3 6B 01");
        Rig.has(mute, "DAW Inst 1 clip 1 note 60 at 0.5: mute", "SYSEX cnot\\2\\60\\80\\8\\64\\1");
        assertFalse(anyFrom(mute, "SYSEX cbeg"), "deltas only");
        // CC 108 is relative to 64: 0x43 = 67 gives +3, so key 60 becomes 63, sent as a delete of
        // the old key and a new line.
        Rig.has(rig.send(50, "B3 6C 43"), "SYSEX cdel\\2\\60", "SYSEX cnot\\2\\63\\80\\8\\64\\1");
        // The cursor followed the note to key 63.
        Rig.has(rig.send(50, "B3 68 20"), "SYSEX cnot\\2\\63\\32\\8\\64\\1");
    }

    @Test
    void columnAndClipWideEdits() {
        Rig rig = editing();
        // Leaves notes at step 2 keys 60 and 64, and at step 4 key 60.
        rig.send(50, "93 6A 7F", "B3 67 40", "93 6A 7F", "B3 66 04", "B3 67 3C", "93 6A 7F");
        // CC 112 sets velocity 0x20 = 32 for every note in the cursor's step column, and only
        // there.
        List<String> column = rig.send(50, "B3 66 02", "B3 70 20");
        Rig.has(column, "SYSEX cnot\\2\\60\\32\\2\\127\\0", "SYSEX cnot\\2\\64\\32\\2\\127\\0");
        assertFalse(column.contains("SYSEX cnot\\4\\60\\32\\2\\127\\0"), "only the cursor column");
        Rig.has(rig.send(50, "B3 71 04"), "SYSEX cnot\\2\\60\\32\\4\\127\\0");
        Rig.has(rig.send(50, "B3 72 40"), "SYSEX cnot\\2\\64\\32\\4\\64\\0");
        // CC 116 to 118 shift every note relative to 64: 0x4A adds 10 to velocity (32 to 42, 100
        // to 110), 0x41 adds 1 to length (2 to 3), 0x3F takes 1 from chance (127 to 126).
        Rig.has(rig.send(50, "B3 74 4A"), "SYSEX cnot\\2\\60\\42\\4\\64\\0", "SYSEX cnot\\4\\60\\110\\2\\127\\0");
        Rig.has(rig.send(50, "B3 75 41"), "SYSEX cnot\\4\\60\\110\\3\\127\\0");
        Rig.has(rig.send(50, "B3 76 3F"), "SYSEX cnot\\4\\60\\110\\3\\126\\0");
        List<String> up = rig.send(50, "B3 6E 42");
        // CC 110 transposes the clip: 0x42 is +2, so key 60 becomes 62.
        Rig.has(up, "DAW Inst 1 clip 1 transpose 2", "SYSEX cdel\\4\\60", "SYSEX cnot\\4\\62\\110\\3\\126\\0");
        // CC 111 and then CC 115 at +1 change the grid line: 16 becomes 20, then the start becomes
        // 4.
        Rig.has(rig.send(50, "B3 6F 41"), "SYSEX cgrd\\1\\20\\0\\20\\1\\0");
        Rig.has(rig.send(50, "B3 73 41"), "SYSEX cgrd\\1\\24\\4\\20\\1\\0");
    }

    @Test
    void stepSizeAndWindowSendFrames() {
        Rig rig = editing();
        // A note at step 2; note 0x6C duplicates the clip, so a copy lies at step 18.
        rig.send(50, "93 6A 7F", "93 6C 7F");
        // CC 109 at value 2 gives the coarser grid: steps 2 and 18 show as 1 and 9.
        List<String> coarse = rig.send(1200, "B3 6D 02");
        Rig.has(coarse, "SYSEX cgrd\\2\\16\\0\\16\\1\\0", "SYSEX cnot\\1\\60\\100\\2\\127\\0", "SYSEX cnot\\9\\60\\100\\2\\127\\0");
        Rig.has(rig.send(1200, "B3 6D 01"), "SYSEX cnot\\2\\60\\100\\2\\127\\0", "SYSEX cnot\\18\\60\\100\\2\\127\\0");
        // CC 120 moves the window by 16 steps: cgrd's last field is 16 and the note at 18 shows as
        // step 2 of the window.
        List<String> page = rig.send(50, "B3 78 01");
        Rig.has(page, "SYSEX cgrd\\1\\32\\0\\32\\1\\16", "SYSEX cnot\\2\\60\\100\\2\\127\\0");
        assertFalse(page.contains("SYSEX cnot\\18\\60\\100\\2\\127\\0"));
    }

    @Test
    void quantizeDuplicateAndClear() {
        Rig rig = editing();
        rig.send(1200, "B3 6D 00");
        rig.send(50, "B3 66 01", "93 6A 7F");
        rig.send(1200, "B3 6D 01");
        // The note toggled on the finer grid (value 0) at its step 1 sits at step 0 once value 1
        // is back; note 0x6B quantizes it to step 1 with length 1.
        Rig.has(rig.send(50, "93 6B 7F"), "DAW Inst 1 clip 1 quantize 1.0", "SYSEX cdel\\0\\60", "SYSEX cnot\\1\\60\\100\\1\\127\\0");
        // Action 5 duplicates, putting a copy at step 17, and the grid grows to 32.
        Rig.has(rig.send(50, "B3 77 05"), "SYSEX cnot\\17\\60\\100\\1\\127\\0", "SYSEX cgrd\\1\\32\\0\\32\\1\\0");
        Rig.has(rig.send(50, "93 6C 7F"), "SYSEX cnot\\33\\60\\100\\1\\127\\0");
        // Action 6 clears all notes, with one cdel per note.
        Rig.has(rig.send(50, "B3 77 06"), "SYSEX cdel\\1\\60", "SYSEX cdel\\17\\60", "SYSEX cdel\\33\\60");
        rig.send(50, "B3 66 00", "93 6A 7F");
        Rig.has(rig.send(50, "B3 77 04"), "DAW Inst 1 clip 1 quantize 1.0");
        // Note 0x6D clears the note at the cursor.
        Rig.has(rig.send(50, "93 6D 7F"), "SYSEX cdel\\0\\60");
    }

    @Test
    void playheadFollowsThePlayPosition() {
        Rig rig = editing();
        // Note 0 on channel 3 plays and note 0 on channel 0 launches clip 1; the cply lines follow
        // the play position.
        List<String> playing = rig.send(600, "93 00 7F", "90 00 7F");
        Rig.has(playing, "SYSEX cply\\0", "SYSEX cply\\1");
        // Stopping gives back the cply value sent on entering.
        Rig.has(rig.send(100, "93 01 7F"), "SYSEX cply\\9999");
    }

    @Test
    void harmlessMistakesChangeNothing() {
        Rig rig = editing();
        // With no note at the cursor, each note edit and the pitch move send nothing.
        assertTrue(rig.send(50, "B3 68 50", "B3 69 08", "B3 6A 40", "B3 6B 01", "B3 6C 41").isEmpty(), "no note at the cursor");
        assertTrue(rig.send(1200, "B3 6D 03").isEmpty(), "no step size 3");
        // Key 0x7F = 127 now holds a note, so +1 (0x41) would pass 127.
        rig.send(50, "B3 67 7F", "93 6A 7F");
        assertTrue(rig.send(50, "B3 6C 41").isEmpty(), "no key past 127");
        assertEquals(List.of("PRINT Unhandled clip-edit action: 0"), rig.send(50, "B3 77 00"));
    }
}
