/*
 * Appends timestamped debug lines to a fixed log file, but only when a marker file exists in the
 * user's home directory. The marker check and the opening of the file happen once, on the first
 * call to line, and the same writer is reused after that.
 */
package com.fenvevan.bitwig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * File-backed debug log. Only writes while the debug marker file exists
 * in the user's home directory.
 */
public final class DebugLog
{
    private static PrintWriter out;
    private static boolean checked;

    private static synchronized PrintWriter writer()
    {
        // The marker is checked only once for the life of the class, so creating or deleting it
        // later changes nothing; if the file cannot be opened, every later call writes nothing.
        if (!checked)
        {
            checked = true;
            if (new File(System.getProperty("user.home"),
                         ".fenvevan-cs-debug").exists())
            {
                try
                {
                    out = new PrintWriter(new FileWriter("/tmp/fenvevan-cs-midi.log", true), true);
                }
                catch (IOException fatal)
                {
                    out = null;
                }
            }
        }
        return out;
    }

    public static void line(String s)
    {
        PrintWriter w = writer();
        if (w != null)
            w.println((System.currentTimeMillis() % 1_000_000) + " " + s);
    }

    private DebugLog()
    {
    }
}
