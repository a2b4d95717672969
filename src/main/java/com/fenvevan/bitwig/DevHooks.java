/*
 * Polls a command file every 300 ms, reads all of its lines, empties it, then runs each line as a
 * whitespace-separated command. Commands act on the track bank, the session box and its device
 * strip, the clip editor or the device browser. The polling loop starts only if the debug marker
 * file exists when the object is built, and each poll schedules the next one. Any error, whether
 * in reading the file or in a single command, is printed to the host console instead of being
 * thrown.
 */
package com.fenvevan.bitwig;

import com.bitwig.extension.controller.api.Application;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.TrackBank;
import com.fenvevan.bitwig.session.ClipEditor;
import com.fenvevan.bitwig.session.DeviceBrowser;
import com.fenvevan.bitwig.session.SessionBox;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Dev-loop hooks driven by a command file that is polled periodically.
 * Only present while the debug marker file exists.
 */
public final class DevHooks
{
    private static final String CMD_FILE = "/tmp/fenvevan-cs-cmd";

    private final ControllerHost host;
    private final Application application;
    private final TrackBank mainBank;
    private final ClipEditor clipEditor;
    private final DeviceBrowser browser;
    private final SessionBox sessionBox;

    public DevHooks(ControllerHost host, Application application, TrackBank mainBank,
                    ClipEditor clipEditor, DeviceBrowser browser, SessionBox sessionBox)
    {
        this.host = host;
        this.application = application;
        this.mainBank = mainBank;
        this.clipEditor = clipEditor;
        this.browser = browser;
        this.sessionBox = sessionBox;

        // Without the marker, no task is ever scheduled, so the hooks stay inert.
        if (new File(System.getProperty("user.home"),
                     ".fenvevan-cs-debug").exists())
            host.scheduleTask(this::poll, 300);
    }

    private void poll()
    {
        try
        {
            File f = new File(CMD_FILE);
            // An empty file is skipped, so there is no truncating write on idle ticks.
            if (f.exists() && f.length() > 0)
            {
                List<String> lines = Files.readAllLines(f.toPath());
                // Truncate so each command runs only once.
                Files.write(f.toPath(), new byte[0]);
                // Lines run in file order. A failing command does not stop the ones after it,
                // because run catches its own exceptions.
                for (String line : lines)
                    run(line.trim());
            }
        }
        catch (Exception e)
        {
            // Read or write failures land here, and polling still continues below.
            host.println("DevHooks: " + e);
        }
        // Each scheduleTask call runs the task once, so the loop continues only because every pass
        // re-arms it, even after a failure.
        host.scheduleTask(this::poll, 300);
    }

    private void run(String line)
    {
        if (line.isEmpty())
            return;
        // a[0] is the command and the rest are arguments. A missing or non-numeric argument
        // throws, and the catch below reports it; for example "clip 2 0 4" creates a 4-length
        // empty clip in slot 0 of track 2.
        String[] a = line.split("\\s+");
        DebugLog.line("DEV " + line);
        try
        {
            switch (a[0])
            {
                case "fx" -> application.createEffectTrack(-1);
                case "inst" -> application.createInstrumentTrack(-1);
                case "audio" -> application.createAudioTrack(-1);
                case "clip" -> mainBank.getItemAt(Integer.parseInt(a[1]))
                    .clipLauncherSlotBank().getItemAt(Integer.parseInt(a[2]))
                    .createEmptyClip(Integer.parseInt(a[3]));
                case "select" -> mainBank.getItemAt(Integer.parseInt(a[1]))
                    .clipLauncherSlotBank().getItemAt(Integer.parseInt(a[2])).select();
                case "launch" -> mainBank.getItemAt(Integer.parseInt(a[1]))
                    .clipLauncherSlotBank().getItemAt(Integer.parseInt(a[2])).launch();
                case "stop" -> mainBank.getItemAt(Integer.parseInt(a[1])).stop();
                case "edit" -> edit(a);
                case "brw" -> brw(a);
                // With no size argument, the track is created with 64.
                case "newinst" -> sessionBox.createTrack(a.length > 1 ? Integer.parseInt(a[1]) : 64, false);
                case "newaudio" -> sessionBox.createTrack(a.length > 1 ? Integer.parseInt(a[1]) : 64, true);
                case "deltrack" -> sessionBox.deleteTrack(Integer.parseInt(a[1]));
                case "deldev" -> sessionBox.getDeviceStrip().deleteChainDevice(Integer.parseInt(a[1]));
                case "seltrack" -> mainBank.getItemAt(Integer.parseInt(a[1])).selectInMixer();
                // A limit of 3 keeps the spaces in the name: "rename 1 Lead Synth" sets "Lead
                // Synth" on track 1.
                case "rename" -> mainBank.getItemAt(Integer.parseInt(a[1]))
                    .name().set(line.split("\\s+", 3)[2]);
                case "pick" -> sessionBox.setSelectedTrack(Integer.parseInt(a[1]));
                case "trackstep" -> sessionBox.getDeviceStrip().selectTrackStep(Integer.parseInt(a[1]));
                case "move" -> sessionBox.moveSessionBox(a[1]);
                case "newfx" -> sessionBox.createFxTrack(a.length > 1 ? Integer.parseInt(a[1]) : 64);
                case "page" -> sessionBox.pageTracks(Integer.parseInt(a[1]));
                case "chainsel" -> sessionBox.getDeviceStrip().selectChainDevice(Integer.parseInt(a[1]));
                case "nav" -> sessionBox.getDeviceStrip().step(Integer.parseInt(a[1]));
                // "fold 3 1" sets track 3's group expansion to false, and any other value sets it
                // to true.
                case "fold" -> mainBank.getItemAt(Integer.parseInt(a[1])).isGroupExpanded().set(!a[2].equals("1"));
                case "scenes" ->
                {
                    // Duplicates scene 0 the given number of times; zero or a negative count does
                    // nothing.
                    for (int i = Integer.parseInt(a[1]); i > 0; i--)
                        mainBank.sceneBank().getItemAt(0).duplicateObject();
                }
                default ->
                {
                    host.println("DevHooks: unknown command " + line);
                }
            }
        }
        catch (Exception e)
        {
            host.println("DevHooks: " + line + " -> " + e);
        }
    }

    /**
     * a[1] picks the subcommand. Cursor-based ones take x and y in a[2] and a[3] and a value in
     * a[4]: "edit vel 4 2 100" moves the cursor to (4, 2), then sets velocity 100.
     */
    private void edit(String[] a)
    {
        switch (a[1])
        {
            case "enter" ->
            {
                // The target track is set before enter, so enter works on the named track.
                clipEditor.setTargetTrack(Integer.parseInt(a[2]));
                clipEditor.enter(Integer.parseInt(a[3]));
            }
            case "leave" -> clipEditor.leave();
            case "resend" -> clipEditor.resend();
            case "toggle" -> { cursor(a); clipEditor.toggle(); }
            case "vel" -> { cursor(a); clipEditor.setVelocity(Integer.parseInt(a[4])); }
            case "len" -> { cursor(a); clipEditor.setLength(Integer.parseInt(a[4])); }
            case "chance" -> { cursor(a); clipEditor.setChance(Integer.parseInt(a[4])); }
            case "mute" -> { cursor(a); clipEditor.setMuted(Integer.parseInt(a[4])); }
            case "pitch" -> { cursor(a); clipEditor.movePitch(Integer.parseInt(a[4])); }
            case "step" -> clipEditor.setStepSize(Integer.parseInt(a[2]));
            case "transpose" -> clipEditor.transpose(Integer.parseInt(a[2]));
            case "loop" -> clipEditor.loopLengthBeats(Integer.parseInt(a[2]));
            // These step variants move only the cursor's X position, then apply the value to that
            // step.
            case "stepvel" -> { clipEditor.setCursorX(Integer.parseInt(a[2])); clipEditor.setStepVelocity(Integer.parseInt(a[3])); }
            case "steplen" -> { clipEditor.setCursorX(Integer.parseInt(a[2])); clipEditor.setStepLength(Integer.parseInt(a[3])); }
            case "stepchance" -> { clipEditor.setCursorX(Integer.parseInt(a[2])); clipEditor.setStepChance(Integer.parseInt(a[3])); }
            case "loopstart" -> clipEditor.loopStartBeats(Integer.parseInt(a[2]));
            case "allvel" -> clipEditor.offsetVelocity(Integer.parseInt(a[2]));
            case "alllen" -> clipEditor.offsetLength(Integer.parseInt(a[2]));
            case "allchance" -> clipEditor.offsetChance(Integer.parseInt(a[2]));
            case "quantize" -> clipEditor.quantize();
            case "duplicate" -> clipEditor.duplicateContent();
            case "clear" -> clipEditor.clearAll();
            case "window" -> clipEditor.setWindow(Integer.parseInt(a[2]));
            default -> host.println("DevHooks: unknown edit command " + a[1]);
        }
    }

    private void brw(String[] a)
    {
        switch (a[1])
        {
            // The word "end" maps to the browser's end-of-chain target, and anything else must
            // parse as a position.
            case "open" -> browser.open(a[2].equals("end") ? DeviceBrowser.WIRE_TARGET_END : Integer.parseInt(a[2]));
            case "page" -> browser.resultPage(Integer.parseInt(a[2]));
            case "sel" -> browser.selectResult(Integer.parseInt(a[2]));
            case "col" ->
            {
                browser.filterColumn(Integer.parseInt(a[2]));
                // "brw col 1 sel 3" focuses filter column 1 and selects item 3. Any fourth word
                // other than "sel" pages the column by a[4] instead.
                if (a[3].equals("sel"))
                    browser.filterSelect(Integer.parseInt(a[4]));
                else
                    browser.filterPage(Integer.parseInt(a[4]));
            }
            case "cancel" -> browser.cancel();
            case "commit" -> browser.commit();
            case "resend" -> browser.resend();
            default -> host.println("DevHooks: unknown brw command " + a[1]);
        }
    }

    /**
     * Shared by the cursor-based edit subcommands; it must run before the edit call so the change
     * lands on the intended cell.
     */
    private void cursor(String[] a)
    {
        clipEditor.setCursorX(Integer.parseInt(a[2]));
        clipEditor.setCursorY(Integer.parseInt(a[3]));
    }
}
