package com.fenvevan.bitwig.session;

import com.bitwig.extension.controller.api.BrowserFilterColumn;
import com.bitwig.extension.controller.api.BrowserFilterItem;
import com.bitwig.extension.controller.api.BrowserFilterItemBank;
import com.bitwig.extension.controller.api.BrowserResultsItem;
import com.bitwig.extension.controller.api.BrowserResultsItemBank;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.CursorTrack;
import com.bitwig.extension.controller.api.PopupBrowser;
import com.fenvevan.bitwig.DebugLog;
import com.fenvevan.bitwig.MidiSender;

import java.util.ArrayList;
import java.util.List;

// Popup browser push model. The whole open-browser state (open + all results + all six filter columns +
// count/selection/scroll) is sent as one frame, bracketed by begin(id)/end(id) messages, and only when
// something changed since the last flush. Each row is compared against the last value sent, so only
// changed rows are pushed unless a full resend is forced.
public class DeviceBrowser {

    /**
     * ROWS is the bank size for results and every filter column. NONE (99) is the "no slot / no
     * selection" marker and must stay at ROWS or above so it never matches a real row.
     */
    public static final int ROWS = 16, COLS = 6, NAME_CHARS = 31, ITEM_CHARS = 23, TITLE_CHARS = 15, NONE = 99;
    public static final int WIRE_TARGET_END = 64;

    private final ControllerHost host;
    private final MidiSender sender;
    private final DeviceStrip strip;
    private final PopupBrowser browser;
    private final BrowserResultsItemBank results;
    private final Col[] cols = new Col[COLS];

    private final String[] resultNames = new String[ROWS];
    private final boolean[] resultExists = new boolean[ROWS];
    private final boolean[] resultSelected = new boolean[ROWS];
    private int resultCount = 0;
    private int resultScroll = 0;
    private String trackName = "";
    private String openTrackName = "";

    private boolean exists = false;     // popup browser exists on the host
    private boolean open = false;       // user opened the browser (open frame sent, close pending)
    private int target = NONE;          // device slot the browser was opened for (NONE = no slot)
    private int filterCursor = 0;

    private boolean dirty = false;
    private boolean force = false;

    private boolean selectFirst = false;   // a fresh results list defaults row 0 selected, one-shot

    private int generation = 0;         // monotonic frame id
    // Open time: the first frame waits up to FIRST_FRAME_WAIT_MS for the host to deliver results,
    // then is sent with whatever is there (so an empty result set still opens).
    private long openedAt = 0;
    private static final long FIRST_FRAME_WAIT_MS = 400;

    // Last-sent values, compared at flush so only changed rows are sent.
    private final String[] shownRes = new String[ROWS];
    /**
     * These start null, so the first comparison against them always differs.
     */
    private String shownCnt, shownOpen;

    public DeviceBrowser(ControllerHost host, MidiSender sender, DeviceStrip strip, CursorTrack cursorTrack) {
        this.host = host;
        this.sender = sender;
        this.strip = strip;
        for (int i = 0; i < ROWS; ++i) resultNames[i] = "";

        browser = host.createPopupBrowser();
        // This observer is the only place a host-side close is reported while the browser is open
        // here.
        browser.exists().addValueObserver(v -> { exists = v; dirty = true;
            // Browser closed on the host while still open here -> send the close message.
            if (!v && open) { open = false; sender.sendBrowserOpen(0, target, openTrackName); DebugLog.line("BROWSER closed"); } });

        // A fresh results list (entry count or scroll change) re-arms the one-shot row-0 default selection.
        results = browser.resultsColumn().createItemBank(ROWS);
        browser.resultsColumn().entryCount().addValueObserver(v -> { resultCount = v; selectFirst = true; dirty = true; });
        results.scrollPosition().addValueObserver(v -> { resultScroll = v; selectFirst = true; dirty = true; });
        for (int i = 0; i < ROWS; ++i) {
            final int ii = i;
            BrowserResultsItem r = results.getItemAt(i);
            r.name().addValueObserver(v -> { resultNames[ii] = v == null ? "" : v; dirty = true; });
            r.exists().addValueObserver(v -> { resultExists[ii] = v; dirty = true; });
            r.isSelected().addValueObserver(v -> { resultSelected[ii] = v; dirty = true; });
        }

        // This order fixes the column index sent on the wire: 0 category, 1 creator, 2 tag, 3
        // location, 4 file type, 5 device.
        BrowserFilterColumn[] containers = {
                browser.categoryColumn(), browser.creatorColumn(), browser.tagColumn(),
                browser.locationColumn(), browser.fileTypeColumn(), browser.deviceColumn() };
        for (int c = 0; c < COLS; ++c) {
            final Col col = cols[c] = new Col();
            col.column = containers[c];
            col.bank = col.column.createItemBank(ROWS);
            col.column.exists().addValueObserver(v -> { col.exists = v; dirty = true; });
            col.column.name().addValueObserver(v -> { col.title = v == null ? "" : v; dirty = true; });
            col.column.entryCount().addValueObserver(v -> { col.entries = v; dirty = true; });
            col.bank.scrollPosition().addValueObserver(v -> { col.scroll = v; dirty = true; });
            for (int i = 0; i < ROWS; ++i) {
                final int ii = i;
                BrowserFilterItem it = col.bank.getItemAt(i);
                it.name().addValueObserver(v -> { col.names[ii] = v == null ? "" : v; dirty = true; });
                it.exists().addValueObserver(v -> { col.itemExists[ii] = v; dirty = true; });
                it.isSelected().addValueObserver(v -> { col.selected[ii] = v; dirty = true; });
                it.hitCount().addValueObserver(v -> { col.hits[ii] = v; dirty = true; });
            }
        }

        cursorTrack.name().addValueObserver(v -> { trackName = v == null ? "" : v; dirty = true; });
    }

    // Open the browser for the given device slot.
    // The open state is pushed by the next dirty flush (one frame).
    public void open(int wireTarget) {
        // Targets of ROWS or more become NONE.
        target = (wireTarget < ROWS) ? wireTarget : NONE;
        // An existing browser session is cancelled before browsing again.
        if (exists) browser.cancel();
        // Reset the results and filter scroll positions from the previous session.
        results.scrollPosition().set(0);
        for (Col c : cols) c.bank.scrollPosition().set(0);
        open = true;
        force = true;                       // send the whole open state on the next flush
        dirty = true;
        selectFirst = true;                 // new results list -> default row 0 selected
        openedAt = System.currentTimeMillis();
        openTrackName = trackName;
        // Runs at 420 ms, after the 400 ms wait in flush has run out. Setting dirty makes the
        // first frame go out even if no observer fired.
        host.scheduleTask(() -> { dirty = true; flush(); }, FIRST_FRAME_WAIT_MS + 20);    // backstop: push the first frame even if no data change
        // NONE is passed to the strip as -1.
        strip.insertionPoint(target == NONE ? -1 : target).browse();
        DebugLog.line("BROWSER open target=" + target);
    }

    // Scroll the results list to page p.
    public void resultPage(int p) { results.scrollPosition().set(Math.max(0, p) * ROWS); }
    /**
     * Out-of-range rows and empty slots are ignored.
     */
    public void selectResult(int i) { if (i >= 0 && i < ROWS && resultExists[i]) results.getItemAt(i).isSelected().set(true); }
    public void filterColumn(int c) { if (c >= 0 && c < COLS) filterCursor = c; }
    public void filterSelect(int i) {
        // filterCursor is always 0..COLS-1 because filterColumn rejects anything else.
        Col col = cols[filterCursor];
        if (i >= 0 && i < ROWS && col.itemExists[i]) col.bank.getItemAt(i).isSelected().set(true);
    }
    public void filterPage(int p) { cols[filterCursor].bank.scrollPosition().set(Math.max(0, p) * ROWS); }

    public void cancel() {
        if (exists) {
            browser.cancel();   // the exists-observer then sends sendBrowserOpen(0, ...)
        } else if (open) {
            // The browser never appeared, so no close observer fires; send the close directly.
            open = false;
            sender.sendBrowserOpen(0, target, openTrackName);
        }
    }
    /**
     * This does nothing when the host has no browser.
     */
    public void commit() { if (exists) browser.commit(); }

    /**
     * Takes effect only on a flush while open. Until then, nothing is sent.
     */
    public void resend() { force = true; dirty = true; }

    private int selectedResultRow() {
        for (int i = 0; i < ROWS; ++i) if (resultSelected[i]) return i;
        return NONE;
    }

    private static final class Col {
        BrowserFilterColumn column;         // access the exist/name/entryCount of the column
        BrowserFilterItemBank bank;         // access items for one column
        String title = "";
        boolean exists;
        int entries, scroll;                 // host entry count, bank scroll position
        final String[] names = new String[ROWS];
        final int[] hits = new int[ROWS];
        final boolean[] itemExists = new boolean[ROWS];     // host's exists flag per slot
        final boolean[] selected = new boolean[ROWS];         // host's selection per slot
        // What was last sent for this column.
        String shownCol;
        final String[] shownItem = new String[ROWS];

        Col() { for (int i = 0; i < ROWS; ++i) names[i] = ""; }

        /**
         * Example: scroll 16 with the last populated slot 3 gives 20, and entries 25 gives 26, so
         * the count is 26. A single item at scroll 0 gives 1, which is reported as empty.
         */
        int count() {
            if (!exists) return 0;
            // The larger of: one past the last populated slot, and the host's entry count + 1.
            // A count of 1 or less is treated as an empty column.
            int last = -1;
            for (int i = 0; i < ROWS; ++i) if (itemExists[i]) last = i;
            int fromBank = last >= 0 ? scroll + last + 1 : 0;
            int fromEntries = entries > 0 ? entries + 1 : 0;
            int n = Math.max(fromBank, fromEntries);
            return n > 1 ? n : 0;
        }

        // First slot the host marks selected, NONE (99) if none is selected in the column.
        int selectedRow() {
            for (int i = 0; i < ROWS; ++i) if (selected[i]) return i;
            return NONE;
        }
    }

    // Sends the changed open state as one frame between begin/end messages carrying the frame id.
    public void flush() {
        // Nothing is sent while closed, even if host values keep changing.
        if (!open || !dirty) return;
        // Right after opening, wait for results until the first-frame deadline.
        if (force && !(exists && resultCount > 0) && System.currentTimeMillis() - openedAt < FIRST_FRAME_WAIT_MS) return;
        // Cleared before the default selection below, so observer updates caused by that selection
        // mark the next flush dirty.
        dirty = false;
        // Default row 0 selected on a fresh results list.
        // One-shot on the list edge, only when nothing is selected, so it never fights the encoder.
        if (selectFirst && exists && resultCount > 0 && resultExists[0]) {
            selectFirst = false;
            if (selectedResultRow() == NONE) results.getItemAt(0).isSelected().set(true);
        }
        // Messages are gathered first so the begin/end bracket is sent only when at least one
        // message changed. count[0] tallies result and item rows only, not open, count or column
        // messages.
        List<Runnable> msgs = new ArrayList<>();
        int[] count = {0};

        // This string is only a comparison key. It mirrors the arguments of sendBrowserOpen,
        // clipped as shown.
        String openLine = "bopn\\1\\" + target + "\\" + MidiSender.clipText(openTrackName, TITLE_CHARS);
        if (force || !openLine.equals(shownOpen)) { shownOpen = openLine; msgs.add(() -> sender.sendBrowserOpen(1, target, openTrackName)); }
        for (int i = 0; i < ROWS; ++i) {
            final int ii = i;
            // Missing rows compare as "", so a row that disappears is sent once as blank and then
            // stays quiet.
            String name = resultExists[i] ? MidiSender.clipText(resultNames[i], NAME_CHARS) : "";
            if (force || !name.equals(shownRes[i])) { shownRes[i] = name; ++count[0]; msgs.add(() -> sender.sendBrowserResult(ii, name)); }
        }
        // This can be NONE when no result row is selected.
        int sel = selectedResultRow();
        String cnt = resultCount + "\\" + resultScroll + "\\" + sel;
        if (force || !cnt.equals(shownCnt)) { shownCnt = cnt; msgs.add(() -> sender.sendBrowserCount(resultCount, resultScroll, sel)); }
        for (int c = 0; c < COLS; ++c) {
            final int ci = c;
            Col col = cols[c];
            int n = col.count();
            int csel = n > 0 ? col.selectedRow() : NONE;     // empty column -> no selection
            String bcol = n + "\\" + col.scroll + "\\" + csel + "\\" + MidiSender.clipText(col.title, TITLE_CHARS);
            if (force || !bcol.equals(col.shownCol)) { col.shownCol = bcol; msgs.add(() -> sender.sendBrowserColumn(ci, n, col.scroll, csel, col.title)); }
            for (int i = 0; i < ROWS; ++i) {
                final int ii = i;
                // A slot counts only if it exists and lies inside the column count, measured from
                // the bank scroll.
                boolean present = n > 0 && col.itemExists[i] && (col.scroll + i) < n;
                int hits = present ? col.hits[i] : 0;
                String name = present ? MidiSender.clipText(col.names[i], ITEM_CHARS) : "";
                // The key joins hits and name, so a change in either resends the item.
                String item = hits + "\\" + name;
                if (force || !item.equals(col.shownItem[i])) { col.shownItem[i] = item; ++count[0]; msgs.add(() -> sender.sendBrowserItem(ci, ii, hits, name)); }
            }
        }
        // Cleared even when no message was produced, so a forced resend happens once.
        force = false;
        if (msgs.isEmpty()) return;
        // Frame ids advance only when a frame is actually sent, so the end message's id always
        // matches its begin.
        ++generation;
        sender.sendBrowserBegin(generation);
        for (Runnable m : msgs) m.run();
        sender.sendBrowserEnd(generation, count[0]);
        DebugLog.line("BROWSER frame " + generation + " msgs=" + msgs.size() + " rows=" + count[0] + " results=" + resultCount + " sel=" + sel);
    }
}
