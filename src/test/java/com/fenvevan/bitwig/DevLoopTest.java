/*
 * Checks the debug features that turn on when the marker file .fenvevan-cs-debug sits in
 * user.home: a log of MIDI in, MIDI out and commands, and a command file read on a poll and run
 * line by line. run writes the commands and waits 700 ms for a poll, so each command's results
 * come back through Rig the same way MIDI replies do. Each line runs once and in order, and a bad
 * line is reported without stopping the lines after it.
 */
package com.fenvevan.bitwig;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The debug log and the dev-loop command file, with the debug marker in the home folder. */
class DevLoopTest {
    private static final Path LOG = Path.of("/tmp/fenvevan-cs-midi.log");
    private static final Path COMMANDS = Path.of("/tmp/fenvevan-cs-cmd");

    @BeforeAll
    static void marker() throws Exception {
        Path home = Files.createTempDirectory("home");
        Files.createFile(home.resolve(".fenvevan-cs-debug"));
        // Set before any Rig starts, so the extension finds the marker in this temporary home.
        System.setProperty("user.home", home.toString());
        // Both paths are fixed, so leftovers from earlier runs are removed first.
        Files.deleteIfExists(LOG);
        Files.deleteIfExists(COMMANDS);
    }

    /** Writes the lines to the command file and waits for a poll. */
    private static List<String> run(Rig rig, String... lines) throws Exception {
        Files.writeString(COMMANDS, String.join("\n", lines) + "\n");
        return rig.send(700);
    }

    private static long count(List<String> out, String line) {
        // Counts exact matches, so a command that ran twice would count 2.
        return out.stream().filter(line::equals).count();
    }

    @Test
    void logsMidiInOutAndCommands() throws Exception {
        Rig rig = new Rig();
        rig.send(100, "93 00 7F");
        run(rig, "inst");
        String log = Files.readString(LOG);
        // The log writes bytes in decimal, so 0x7F shows as 127.
        assertTrue(log.contains(" IN 93 0 127"), log);
        assertTrue(log.contains(" OUT 93 0 127"));
        assertTrue(log.contains(" DEV inst"));
    }

    @Test
    void trackCommands() throws Exception {
        Rig rig = new Rig();
        // newinst 0 puts Inst 2 before Inst 1, so rename 1 names Inst 1, pick 0 selects Inst 2,
        // and deltrack 0 deletes it, leaving Keys at slot 0.
        List<String> out = run(rig, "inst", "audio", "fx", "newinst 0", "newaudio", "newfx",
                "rename 1 Keys", "seltrack 1", "pick 0", "fold 0 1", "deltrack 0");
        Rig.has(out, "DAW create Inst 1 at 0", "DAW create Audio 1 at 1", "DAW create FX 1 at 0",
                "DAW create Inst 2 at 0", "DAW create Audio 2 at 3", "DAW create FX 2 at 1",
                "DAW Inst 1 name = Keys", "DAW select Keys", "DAW select Inst 2", "DAW Inst 2 expanded = false",
                "DAW delete Inst 2", "SYSEX trk\\0\\M\\Keys", "MIDI 9F 01 02");
        // The file is consumed: each command ran once.
        assertEquals(1, count(out, "DAW create Inst 1 at 0"), "run once");
        assertTrue(out.indexOf("DAW create FX 2 at 1") < out.indexOf("DAW delete Inst 2"), "in order");
        // A later poll finds nothing to run again.
        assertEquals(0, count(rig.send(700), "DAW create Inst 1 at 0"));
    }

    @Test
    void clipCommands() throws Exception {
        Rig rig = new Rig();
        run(rig, "inst");
        // scenes 2 duplicates scene 1, and the scene count in the box info goes from 8 to 0x0A =
        // 10.
        List<String> out = run(rig, "clip 0 0 4", "select 0 0", "launch 0 0", "stop 0", "scenes 2");
        Rig.has(out, "DAW Inst 1 clip 1 create clip of 4 beats", "DAW select Inst 1 clip 1", "DAW launch Inst 1 clip 1",
                "MIDI 90 00 7F", "DAW stop Inst 1", "MIDI 90 00 00", "DAW duplicate scene 1", "MIDI 9F 02 0A");
    }

    @Test
    void navigationCommands() throws Exception {
        Rig rig = new Rig();
        // Seventeen tracks give move and page room to scroll; the two browser rounds below insert
        // two Compressors (row 6) into Inst 1's chain.
        run(rig, "inst", "inst", "inst", "inst", "inst", "inst", "inst", "inst", "inst",
                "inst", "inst", "inst", "inst", "inst", "inst", "inst", "inst", "pick 0", "brw open end");
        run(rig, "brw sel 6", "brw commit", "brw open end");
        run(rig, "brw sel 6", "brw commit");
        Rig.has(run(rig, "move down"), "SYSEX trk\\0\\M\\Inst 2");
        Rig.has(run(rig, "page -1"), "SYSEX trk\\0\\M\\Inst 1");
        Rig.has(run(rig, "trackstep 1"), "DAW select Inst 2");
        Rig.has(run(rig, "trackstep -1"), "DAW select Inst 1");
        // chainsel 1 picks the second Compressor.
        Rig.has(run(rig, "chainsel 1"), "SYSEX dchn\\1\\1\\1\\1\\1\\Compressor");
        Rig.has(run(rig, "nav -1"), "SYSEX dchn\\0\\1\\1\\1\\1\\Compressor");
        // Deleting device 0 leaves one device, the first field of dchi.
        Rig.has(run(rig, "deldev 0"), "DAW delete device Compressor from Inst 1", "SYSEX dchi\\1\\0\\Inst 1");
    }

    @Test
    void editAndBrowserCommands() throws Exception {
        Rig rig = new Rig();
        run(rig, "inst", "pick 0");
        Rig.has(run(rig, "edit enter 0 0", "edit step 1"), "SYSEX cbeg\\1");
        // These mirror the channel-3 controls: toggle, velocity 80, length 8, chance 64 and mute
        // give one note line.
        Rig.has(run(rig, "edit toggle 2 60", "edit vel 2 60 80", "edit len 2 60 8", "edit chance 2 60 64", "edit mute 2 60 1"),
                "SYSEX cnot\\2\\60\\80\\8\\64\\1");
        // pitch 1 moves key 60 to 61, and the step commands set velocity 50, length 4 and chance
        // 127 for step 2.
        Rig.has(run(rig, "edit pitch 2 60 1", "edit stepvel 2 50", "edit steplen 2 4", "edit stepchance 2 127"),
                "SYSEX cdel\\2\\60", "SYSEX cnot\\2\\61\\50\\4\\127\\1");
        // allvel 10 turns 50 into 60, alllen 1 turns 4 into 5, allchance -1 turns 127 into 126,
        // and transpose 1 moves 61 to 62.
        Rig.has(run(rig, "edit allvel 10", "edit alllen 1", "edit allchance -1", "edit transpose 1"),
                "SYSEX cnot\\2\\62\\60\\5\\126\\1");
        Rig.has(run(rig, "edit loop 1", "edit loopstart 1"), "SYSEX cgrd\\1\\24\\4\\20\\1\\0");
        // duplicate adds the 20-step loop again (24 to 44, 20 to 40), and window 1 sets the last
        // field to 16.
        Rig.has(run(rig, "edit duplicate", "edit quantize", "edit window 1"), "DAW Inst 1 clip 1 duplicate content",
                "DAW Inst 1 clip 1 quantize 1.0", "SYSEX cgrd\\1\\44\\4\\40\\1\\16");
        // The resent frame ends with 0, so no notes remain after the clear.
        Rig.has(run(rig, "edit clear", "edit resend"), "DAW Inst 1 clip 1 clear all notes", "SYSEX cend\\3\\0");
        Rig.has(run(rig, "edit leave", "brw open 0", "brw page 1", "brw col 5 page 1", "brw col 0 sel 5"),
                "SYSEX bopn\\1\\0\\Inst 1", "SYSEX bres\\0\\Plate Reverb", "SYSEX bcol\\5\\19\\16\\99\\Device");
        Rig.has(run(rig, "brw resend", "brw sel 0", "brw commit"), "DAW insert device Plate Reverb into Inst 1 at 0");
        Rig.has(run(rig, "brw open 0", "brw cancel"), "DAW browser cancel");
    }

    @Test
    void mistakesAreReportedAndTheRestRuns() throws Exception {
        Rig rig = new Rig();
        // Each bad line prints its error, the exception text included, and inst still creates the
        // track.
        List<String> out = run(rig, "bogus", "edit nope", "brw nope", "clip", "stop x", "inst");
        Rig.has(out, "PRINT DevHooks: unknown command bogus", "PRINT DevHooks: unknown edit command nope",
                "PRINT DevHooks: unknown brw command nope",
                "PRINT DevHooks: clip -> java.lang.ArrayIndexOutOfBoundsException: Index 1 out of bounds for length 1",
                "PRINT DevHooks: stop x -> java.lang.NumberFormatException: For input string: \"x\"",
                "DAW create Inst 1 at 0");
    }
}
