/* Stand-in for the Bitwig Extension API and for the DAW behind it, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import com.bitwig.extension.controller.ControllerExtension;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.PriorityQueue;
import java.util.function.Consumer;

/**
 * The host and its small in-memory project. Everything runs on one thread, one event at a time
 * (a MIDI message, a scheduled task, the extension's init or exit); after each event the observers
 * that are new hear their first value and the extension is flushed. What the extension sends and
 * every action it asks of the DAW are printed as lines.
 */
public class ControllerHost {
    /** The one host of this process; the API's objects reach the project through it. */
    static ControllerHost current;

    private static final float[][] PALETTE = {
            {0.85f, 0.25f, 0.25f}, {0.95f, 0.6f, 0.2f}, {0.9f, 0.85f, 0.3f}, {0.4f, 0.8f, 0.3f},
            {0.25f, 0.7f, 0.75f}, {0.3f, 0.45f, 0.9f}, {0.6f, 0.35f, 0.85f}, {0.85f, 0.4f, 0.65f},
    };
    private static final int TICK_MS = 20;

    private record Task(long due, long order, Runnable run) {
    }

    private record Edit(String label, Runnable undo, Runnable redo) {
    }

    private final Consumer<String> out;
    private final MidiPort port = new MidiPort();
    private final PriorityQueue<Task> tasks = new PriorityQueue<>(
            (a, b) -> a.due != b.due ? Long.compare(a.due, b.due) : Long.compare(a.order, b.order));
    private long taskCount;
    private final List<Runnable> firstValues = new ArrayList<>();
    private final Deque<Edit> undone = new ArrayDeque<>();
    private final Deque<Edit> done = new ArrayDeque<>();
    private ControllerExtension extension;
    private boolean refreshing;
    private boolean again;
    private boolean ticking;
    private int created;

    // The project: main tracks, effect tracks, master, scenes, and what is selected.
    final List<Track> tracks = new ArrayList<>();
    final List<Track> effects = new ArrayList<>();
    final MasterTrack master;
    final List<Scene> scenes = new ArrayList<>();
    Track selected;
    ClipLauncherSlot cursorSlot;
    final Transport transport;
    final Application application = new Application();
    final PopupBrowser browser;
    // What stands for parts of the project and must follow them.
    private final List<Bank<?>> banks = new ArrayList<>();
    private final List<CursorTrack> cursors = new ArrayList<>();
    private final List<Clip> clips = new ArrayList<>();
    private final List<Runnable> equalities = new ArrayList<>();

    /** A host with a new project: no tracks, 8 scenes, a master track, stopped at 120 bpm. */
    public ControllerHost(Consumer<String> out) {
        current = this;
        this.out = out;
        master = new MasterTrack();
        for (int i = 0; i < 8; i++) scenes.add(scene());
        transport = new Transport();
        browser = new PopupBrowser();
    }

    static long now() {
        return System.currentTimeMillis();
    }

    // ---------------- What the extension calls ----------------

    public MidiPort getMidiInPort(int index) {
        // The index is ignored, and one port object serves both input and output, where Bitwig
        // gives a separate MidiIn or MidiOut for each port index.
        return port;
    }

    public MidiPort getMidiOutPort(int index) {
        return port;
    }

    public void println(String s) {
        // Goes out as a PRINT line, where Bitwig writes it to the controller script console.
        print("PRINT " + s);
    }

    public void showPopupNotification(String s) {
        // Goes out as a POPUP line, where Bitwig shows a notification in the application.
        print("POPUP " + s);
    }

    public String getHostVersion() {
        // A fixed version string; Bitwig returns the version of the running application.
        return "5.0";
    }

    public void scheduleTask(Runnable task, long delayMs) {
        // Tasks wait in the queue until runDue or runFor is called, so nothing runs unless the
        // caller drives time; Bitwig runs scheduled tasks itself once the delay has passed.
        tasks.add(new Task(now() + delayMs, taskCount++, task));
    }

    /** A window over the main tracks followed by the effect tracks. */
    public TrackBank createTrackBank(int tracks, int sends, int scenes, boolean hasFlatTrackList) {
        // hasFlatTrackList is ignored because there are no group tracks here, unlike Bitwig, where
        // the flag decides whether tracks inside groups are listed.
        return register(new TrackBank(tracks, sends, scenes, this::mainAndEffects));
    }

    public TrackBank createMainTrackBank(int tracks, int sends, int scenes) {
        return register(new TrackBank(tracks, sends, scenes, () -> this.tracks));
    }

    public TrackBank createEffectTrackBank(int tracks, int scenes) {
        return register(new TrackBank(tracks, 0, scenes, () -> effects));
    }

    public MasterTrack createMasterTrack(int scenes) {
        // The scene count is ignored, where Bitwig uses it to size the master track's clip
        // launcher slots.
        return master;
    }

    public CursorTrack createCursorTrack(int sends, int scenes) {
        // Cursor tracks, banks and cursor clips can be created at any time here; Bitwig accepts
        // these create calls only during the extension's init.
        CursorTrack cursor = new CursorTrack(sends, scenes);
        cursors.add(cursor);
        changed();
        return cursor;
    }

    public Transport createTransport() {
        return transport;
    }

    public Application createApplication() {
        return application;
    }

    public Clip createLauncherCursorClip(int steps, int keys) {
        Clip clip = new Clip(steps, keys);
        clips.add(clip);
        changed();
        return clip;
    }

    public PopupBrowser createPopupBrowser() {
        return browser;
    }

    // ---------------- The host's part ----------------

    /** Run the extension's init; its observers then hear their first values. */
    public void start(ControllerExtension extension) {
        this.extension = extension;
        event(extension::init);
    }

    public void exit() {
        event(extension::exit);
    }

    /** One line of input: MIDI bytes in hex, a SysEx from F0 to F7, else reported and skipped. */
    public void input(String line) {
        String text = line.trim();
        if (text.isEmpty()) return;
        String[] bytes = text.split("\\s+");
        int[] b = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            b[i] = bytes[i].matches("[0-9A-Fa-f]{2}") ? Integer.parseInt(bytes[i], 16) : -1;
            if (b[i] < 0) {
                print("SKIPPED not MIDI hex bytes: " + line);
                return;
            }
        }
        if (b[0] == 0xF0 && b[b.length - 1] == 0xF7) {
            String hex = text.replaceAll("\\s+", "").toLowerCase();
            event(() -> {
                if (port.sysexCallback != null) port.sysexCallback.sysexDataReceived(hex);
            });
        } else if (b[0] >= 0x80 && b[0] < 0xF0 && b.length <= 3 && (b.length < 2 || b[1] < 0x80) && (b.length < 3 || b[2] < 0x80)) {
            int data1 = b.length > 1 ? b[1] : 0;
            int data2 = b.length > 2 ? b[2] : 0;
            event(() -> {
                if (port.midiCallback != null) port.midiCallback.midiReceived(b[0], data1, data2);
            });
        } else {
            print("SKIPPED not a MIDI message: " + line);
        }
    }

    /** Milliseconds until the next scheduled task is due; -1 when none is scheduled. */
    public long untilNextTask() {
        Task next = tasks.peek();
        return next == null ? -1 : Math.max(0, next.due - now());
    }

    /** Run the tasks that are due. */
    public void runDue() {
        while (!tasks.isEmpty() && tasks.peek().due <= now()) event(tasks.poll().run);
    }

    /** Run scheduled tasks as they fall due for the given time. */
    public void runFor(long ms) throws InterruptedException {
        long end = now() + ms;
        while (true) {
            Task next = tasks.peek();
            long until = (next == null || next.due > end ? end : next.due) - now();
            if (until > 0) Thread.sleep(until);
            if (next == null || next.due > end) return;
            runDue();
        }
    }

    private void event(Runnable run) {
        try {
            run.run();
        } catch (RuntimeException e) {
            report(e);
        }
        while (!firstValues.isEmpty()) {
            List<Runnable> now = new ArrayList<>(firstValues);
            firstValues.clear();
            for (Runnable r : now) {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    report(e);
                }
            }
        }
        try {
            if (extension != null) extension.flush();
        } catch (RuntimeException e) {
            report(e);
        }
    }

    void print(String line) {
        out.accept(line);
    }

    void report(Throwable e) {
        print("ERROR " + e);
    }

    void initially(Runnable firstValue) {
        firstValues.add(firstValue);
    }

    <B extends Bank<?>> B register(B bank) {
        banks.add(bank);
        changed();
        return bank;
    }

    // ---------------- The project ----------------

    /** One line for an action that the extension asked of the DAW. */
    void action(String what) {
        print("DAW " + what);
    }

    /** An action that undo can take back. */
    void edit(String what, Runnable undo, Runnable redo) {
        action(what);
        done.push(new Edit(what, undo, redo));
        undone.clear();
    }

    void undo() {
        Edit e = done.poll();
        action(e == null ? "nothing to undo" : "undo " + e.label);
        if (e == null) return;
        e.undo.run();
        undone.push(e);
        changed();
    }

    void redo() {
        Edit e = undone.poll();
        action(e == null ? "nothing to redo" : "redo " + e.label);
        if (e == null) return;
        e.redo.run();
        done.push(e);
        changed();
    }

    List<Track> mainAndEffects() {
        List<Track> list = new ArrayList<>(tracks);
        list.addAll(effects);
        return list;
    }

    List<Track> allTracks() {
        List<Track> list = mainAndEffects();
        list.add(master);
        return list;
    }

    private Scene scene() {
        Scene s = new Scene();
        s.target = s;
        return s;
    }

    /** Type "Audio", "Instrument" or "Effect". */
    void createTrack(String type, int position) {
        List<Track> list = type.equals("Effect") ? effects : tracks;
        int index = position < 0 || position > list.size() ? list.size() : position;
        long same = allTracks().stream().filter(t -> t.trackType.get().equals(type)).count();
        String prefix = type.equals("Effect") ? "FX" : type.equals("Audio") ? "Audio" : "Inst";
        Track t = new Track(type, prefix + " " + (same + 1), PALETTE[created++ % PALETTE.length]);
        for (int i = 0; i < scenes.size(); i++) t.clips.add(new ClipLauncherSlot(t));
        if (list == tracks) for (Track e : effects) t.sends.add(send(t, e));
        edit("create " + t.name.get() + " at " + index, () -> removeTrack(t), () -> insertTrack(t, index));
        insertTrack(t, index);
    }

    private Parameter send(Track from, Track to) {
        return new Parameter(from.name::get, "send to " + to.name.get(), 0.0, 0.0, 0, new String[0]);
    }

    private void insertTrack(Track t, int index) {
        boolean effect = t.trackType.get().equals("Effect");
        (effect ? effects : tracks).add(index, t);
        if (effect) for (Track m : tracks) m.sends.add(index, send(m, t));
        changed();
    }

    private void removeTrack(Track t) {
        int index = effects.indexOf(t);
        if (index >= 0) for (Track m : tracks) m.sends.remove(index);
        List<Track> all = allTracks();
        int at = all.indexOf(t);
        tracks.remove(t);
        effects.remove(t);
        if (selected == t) selected = at + 1 < all.size() - 1 ? all.get(at + 1) : at > 0 ? all.get(at - 1) : null;
        if (cursorSlot != null && cursorSlot.track == t) cursorSlot = null;
        changed();
    }

    void deleteTrack(Track t) {
        List<Track> list = effects.contains(t) ? effects : tracks;
        int index = list.indexOf(t);
        if (index < 0) return;
        edit("delete " + t.name.get(), () -> insertTrack(t, index), () -> removeTrack(t));
        removeTrack(t);
    }

    void select(Track t) {
        if (t == selected) return;
        selected = t;
        action("select " + t.name.get());
        changed();
    }

    /** Select the next or previous of main tracks, effect tracks and master. */
    void selectStep(int direction) {
        List<Track> all = allTracks();
        int index = selected == null ? (direction > 0 ? 0 : -1) : all.indexOf(selected) + direction;
        if (index >= 0 && index < all.size()) select(all.get(index));
    }

    void selectSlot(ClipLauncherSlot slot) {
        cursorSlot = slot;
        action("select " + slot.where());
        if (slot.track != selected) select(slot.track);
        else changed();
    }

    void launch(ClipLauncherSlot slot) {
        // Clips start, stop and record at once, and isPlaybackQueued and isRecordingQueued never
        // become true; by default Bitwig waits for the next launch quantization boundary and
        // reports the slot as queued until then.
        if (slot.hasContent.get()) {
            action("launch " + slot.where());
            play(slot);
        } else if (slot.track.arm.get()) {
            action("record a new clip in " + slot.where());
            slot.fill(true, 4);
            play(slot);
            slot.isRecording.update(true);
        } else {
            stopTrack(slot.track);
        }
        changed();
    }

    private void play(ClipLauncherSlot slot) {
        for (ClipLauncherSlot other : slot.track.clips) {
            if (other == slot) continue;
            other.isPlaying.update(false);
            other.isRecording.update(false);
        }
        slot.isRecording.update(false);
        slot.launchedAt = now();
        slot.isPlaying.update(true);
    }

    void stopTrack(Track t) {
        action("stop " + t.name.get());
        for (ClipLauncherSlot slot : t.clips) {
            slot.isPlaying.update(false);
            slot.isRecording.update(false);
        }
        changed();
    }

    void launchScene(Scene scene) {
        int index = scenes.indexOf(scene);
        action("launch scene " + (index + 1));
        for (Track t : mainAndEffects()) if (t.clips.get(index).hasContent.get()) play(t.clips.get(index));
        changed();
    }

    void duplicateScene(Scene scene) {
        int index = scenes.indexOf(scene);
        Scene copy = scene();
        Runnable insert = () -> {
            scenes.add(index + 1, copy);
            for (Track t : mainAndEffects()) t.clips.add(index + 1, t.clips.get(index).copy());
        };
        edit("duplicate scene " + (index + 1), () -> {
            scenes.remove(copy);
            for (Track t : mainAndEffects()) t.clips.remove(index + 1);
        }, insert);
        insert.run();
        changed();
    }

    /** The selected device of a track: its first device when none is selected. */
    Device selectedDevice(Track t) {
        if (t == null) return null;
        if (!t.devices.contains(t.selectedDevice)) t.selectedDevice = t.devices.isEmpty() ? null : t.devices.get(0);
        return t.selectedDevice;
    }

    void selectDevice(Device d) {
        if (d.track.selectedDevice == d) return;
        d.track.selectedDevice = d;
        action("select device " + d.name.get());
        changed();
    }

    void insertDevice(Track t, Device before, Device d) {
        int index = before != null && t.devices.contains(before) ? t.devices.indexOf(before) : t.devices.size();
        d.track = t;
        Runnable insert = () -> {
            t.devices.add(index, d);
            t.selectedDevice = d;
        };
        edit("insert device " + d.name.get() + " into " + t.name.get() + " at " + index, () -> t.devices.remove(d), insert);
        insert.run();
        changed();
    }

    void deleteDevice(Device d) {
        Track t = d.track;
        int index = t.devices.indexOf(d);
        if (index < 0) return;
        edit("delete device " + d.name.get() + " from " + t.name.get(), () -> t.devices.add(index, d), () -> t.devices.remove(d));
        t.devices.remove(d);
        changed();
    }

    BooleanValue equalsValue(Track a, Track b) {
        BooleanValue same = new BooleanValue(false, null);
        equalities.add(() -> same.update(a.target != null && a.target == b.target));
        changed();
        return same;
    }

    void playing(boolean on) {
        if (on) transport.startedAt = now();
        if (on && !ticking) {
            ticking = true;
            // Playheads advance only on these 20 ms tasks, and only while runDue or runFor runs
            // them, where Bitwig moves them with playback.
            scheduleTask(this::tick, TICK_MS);
        }
        changed();
    }

    /** Move the playheads on while the transport plays. */
    private void tick() {
        for (Clip clip : clips) clip.tick();
        ticking = transport.isPlaying.get();
        if (ticking) scheduleTask(this::tick, TICK_MS);
    }

    /** Let everything that stands for a part of the project follow it. */
    void changed() {
        // Every setter here ends in this refresh, so get() returns the new value at once and
        // observers hear it inside the call that made the change; in Bitwig, values and observers
        // follow a change only after the call.
        if (refreshing) {
            again = true;
            return;
        }
        refreshing = true;
        try {
            int rounds = 0;
            do {
                again = false;
                refresh();
            } while (again && ++rounds < 20);
        } finally {
            refreshing = false;
        }
    }

    private void refresh() {
        for (Track t : allTracks()) {
            for (int i = 0; i < t.clips.size(); i++) t.clips.get(i).sceneIndex.update(i);
            for (int i = 0; i < t.devices.size(); i++) t.devices.get(i).position.update(i);
        }
        for (CursorTrack cursor : cursors) cursor.bind(selected);
        for (Bank<?> bank : banks) bank.refresh();
        for (Bank<?> bank : banks) bank.count();
        for (Runnable equality : equalities) equality.run();
        for (Clip clip : clips) clip.refresh();
    }
}
