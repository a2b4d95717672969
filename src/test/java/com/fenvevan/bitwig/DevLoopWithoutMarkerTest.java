/*
 * Starts the extension with a fresh user.home that holds no debug marker, and checks that the
 * command file is neither run nor emptied and that no log appears.
 */
package com.fenvevan.bitwig;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Without the debug marker in the home folder there is no debug log and no command polling. */
class DevLoopWithoutMarkerTest {

    @Test
    void neitherLogsNorReadsCommands() throws Exception {
        // The home must be set before Rig starts the extension.
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
        Path log = Path.of("/tmp/fenvevan-cs-midi.log");
        Path commands = Path.of("/tmp/fenvevan-cs-cmd");
        Files.deleteIfExists(log);
        Files.writeString(commands, "inst\n");
        Rig rig = new Rig();
        assertFalse(rig.send(700, "93 00 7F").contains("DAW create Inst 1 at 0"));
        assertFalse(Files.exists(log));
        // The file is left exactly as written: no poll consumed it.
        assertEquals("inst\n", Files.readString(commands));
        Files.delete(commands);
    }
}
