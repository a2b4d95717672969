package com.fenvevan.bitwig;

import com.bitwig.extension.controller.api.ControllerHost;
import standin.Main;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The extension loaded the way the start command loads it, through its service entry, in the
 * stand-in host. Feeds MIDI lines and collects what comes back.
 */
final class Rig {
    private final List<String> lines = new ArrayList<>();
    final ControllerHost host;

    /** Starts the extension and lets its init resends run. */
    Rig() {
        host = Main.start(Rig.class.getClassLoader(), lines::add);
        run(1000);
    }

    /** Feeds MIDI lines (hex bytes) one after another, then lets scheduled work run for ms. */
    List<String> send(long ms, String... midi) {
        lines.clear();
        for (String line : midi) host.input(line);
        run(ms);
        return new ArrayList<>(lines);
    }

    void run(long ms) {
        try {
            host.runFor(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Asserts that the output holds every one of the lines. */
    static void has(List<String> out, String... expected) {
        assertTrue(out.containsAll(List.of(expected)), () -> {
            String all = String.join(" | ", out);
            return "expected " + List.of(expected) + " in " + all.substring(0, Math.min(1500, all.length()));
        });
    }
}
