package com.fenvevan.bitwig.session;

import com.bitwig.extension.callback.ObjectValueChangedCallback;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.CursorRemoteControlsPage;
import com.bitwig.extension.controller.api.CursorTrack;
import com.bitwig.extension.controller.api.Device;
import com.bitwig.extension.controller.api.DeviceBank;
import com.bitwig.extension.controller.api.HardwareControlType;
import com.bitwig.extension.controller.api.InsertionPoint;
import com.bitwig.extension.controller.api.PinnableCursorDevice;
import com.bitwig.extension.controller.api.RemoteControl;
import com.fenvevan.bitwig.MidiSender;

// The device strip: one continuous window of 16 columns laid across the
// selected track's device chain - every device, its remote-control pages back
// to back, one column per existing parameter. An 8-wide device bank is the
// pool whose devices feed the columns; a second, 16-wide bank is a read-only
// view of the chain for the chain list. Changes are collected as dirty flags
// and sent through MidiSender on flush().
public class DeviceStrip {
    public static final int DEVICES     = 8;
    public static final int PAGES       = 8;
    public static final int SLOTS       = 8;
    public static final int CHAIN       = 16;
    public static final int WINDOW      = 16;
    public static final int NAME_CHARS  = 15;
    public static final int VALUE_CHARS = 12;
    public static final int PRESET_CHARS = 20;
    public static final int OPTION_CHARS = 8;
    public static final int MAX_OPTIONS = 8;
    /**
     * 99 lies outside every chain position 0..15.
     */
    public static final int CHAIN_NONE  = 99;  // no chain position (nothing selected / no device)

    private final ControllerHost host;
    private final MidiSender sender;
    private final CursorTrack cursorTrack;
    private final PinnableCursorDevice cursorDevice;
    private SessionBox box;
    // The device pool: an 8-wide bank over the chain; its scroll position is
    // the chain position of the pool's first device
    private final DeviceBank bank;
    // Read-only 16-wide view of the chain: chain list, insertion points, deletes
    private final DeviceBank chainBank;
    // The eight pool slots, one per bank position. Stable objects: observer
    // closures hold a slot directly
    private final Slot[] slots = new Slot[SLOTS];
    // Chain list state, indexed by chain position
    private final String[] chainNames = new String[CHAIN];
    private final boolean[] chainEnabled = new boolean[CHAIN];
    private final boolean[] chainExists = new boolean[CHAIN];
    private int chainCount = 0;
    // Pool scroll position and the cursor device's chain position
    private int bankScroll = 0;
    private int selectedPosition = -1;
    // A pending jump to a chain position: the pool scrolls until that device
    // is in it, then the view lands there. Cleared when the jump fires or
    // after PENDING_MS.
    private static final int PENDING_MS = 1000;
    private int pendingDevice = -1;
    private boolean pendingLastPage = false;
    private boolean pendingSelect = false;
    private long pendingUntil = 0;
    // While the cursor device is walked toward walkTarget, selection echoes
    // that are not the target are ignored until walkUntil.
    private static final int WALK_MS = 600;
    private int walkTarget = -1;
    private long walkUntil = 0;
    // First strip column shown in the 16-column window
    private int viewStart = 0;
    // Whether the device view is shown; window params are indicated only then
    private boolean viewActive = false;

    // === DIRTY TRACKING ====================================================
    // Observers only set flags; flush() sends what is dirty.
    private boolean layoutDirty = true; // window geometry changed
    private final boolean[] valueDirty = new boolean[WINDOW]; // column's value changed
    private final boolean[] textDirty = new boolean[WINDOW];  // column's name/text/flags/options changed
    private boolean chainDirty = true;  // chain/meta/preset block

    // Set until the constructor has registered all observers; flush() does
    // nothing while it is set.
    private boolean suppress = true;

    void setSessionBox(SessionBox b) {
        box = b;
    }

    private void forgetShown() { for (int i = 0; i < WINDOW; i++) shown[i] = new Shown(); }

    public DeviceStrip(ControllerHost host, MidiSender sender,
                       CursorTrack cursorTrack, PinnableCursorDevice cursorDevice) {
        // Field initializers run before this body, so shown is already allocated here.
        for (int i = 0; i < WINDOW; i++) shown[i] = new Shown();
        this.host = host;
        this.sender = sender;
        this.cursorTrack = cursorTrack;
        this.cursorDevice = cursorDevice;
        bank = cursorTrack.createDeviceBank(SLOTS);
        chainBank = cursorTrack.createDeviceBank(CHAIN);
        for (int i = 0; i < CHAIN; i++) chainNames[i] = "";

        cursorDevice.position().addValueObserver(pos -> {
            selectedPosition = pos;
            onSelectionChanged();
        });
        bank.scrollPosition().addValueObserver(scroll -> {
            // Scroll changes pool/column mapping, not column content
            bankScroll = scroll;
            // Scrolling remaps pool slots to chain positions, so every window column must be
            // resolved again.
            layoutDirty = true;
        });
        bank.itemCount().addValueObserver(count -> {
            chainCount = count;
            chainDirty = true;
            layoutDirty = true; // the strip width follows the chain length
        });

        for (int d = 0; d < DEVICES; d++) {
            final int slotIndex = d;
            final Slot s = new Slot();
            slots[d] = s;
            s.device = bank.getDevice(d);
            s.device.exists().addValueObserver(v -> {
                s.exists = v;
                layoutDirty = true;
                chainDirty = true;
                // A device appearing in the pool may be the target of a pending jump.
                tryPendingJump();
            });
            // Page counts seen belong to the device the slot held before.
            s.device.name().addValueObserver(n -> { s.name = n; s.seenCounts.clear(); chainDirty = true; });
            s.device.presetName()
                    .addValueObserver(n -> { s.preset = n; chainDirty = true; });
            s.device.deviceType().addValueObserver(t -> { s.type = t; chainDirty = true; });
            s.device.isEnabled().addValueObserver(e -> { s.enabled = e; chainDirty = true; });
            // The pool's positions change as it scrolls, which can bring a pending target in.
            s.device.position().addValueObserver(p -> { s.position = p; s.seenCounts.clear(); chainDirty = true; tryPendingJump(); });

            for (int p = 0; p < PAGES; p++) {
                final int pageIndex = p;
                final Page pg = s.pages[p];
                pg.cursor = s.device.createCursorRemoteControlsPage(
                        "Fenvevan-d" + d + "-p" + p, SLOTS, "");
                // Every page cursor stays on its pinned page index
                pg.cursor.selectedPageIndex().set(p);
                pg.pinned = p;
                pg.cursor.pageCount().addValueObserver(v -> {
                    s.pageCount = v;
                    // A shrinking page count may leave the pin base past the last full set of
                    // eight pages.
                    repin(s);
                    // A pinned page that did not exist before is selected now that it does.
                    if (pg.pinned < v) pg.cursor.selectedPageIndex().set(pg.pinned);
                    layoutDirty = true;
                    chainDirty = true;
                });
                // A cursor that moves off its pinned page is put back, as
                // long as both pages exist
                pg.cursor.selectedPageIndex().addValueObserver(v -> {
                    // v < 0 means the cursor has no page. A page index beyond the page count is
                    // left alone, since setting it would not hold.
                    if (v < 0 || v == pg.pinned) return;
                    if (v < s.pageCount && pg.pinned < s.pageCount) {
                        pg.cursor.selectedPageIndex().set(pg.pinned);
                    }
                });
                pg.cursor.getName().addValueObserver(n -> { pg.name = n; chainDirty = true; });
                for (int k = 0; k < SLOTS; k++) {
                    final int paramIndex = k;
                    final Param pr = pg.params[k];
                    pr.rc = pg.cursor.getParameter(k);
                    pr.rc.exists().addValueObserver(v -> {
                        pr.exists = v;
                        // The count is remembered per pinned page index, so it still gives that
                        // page a width after the cursors are re-pinned elsewhere.
                        rememberCount(s, pg);
                        layoutDirty = true; // params vanish/appear per page
                    });
                    pr.rc.name().addValueObserver(n -> { pr.name = n; markText(slotIndex, pageIndex, paramIndex); });
                    pr.rc.displayedValue().addValueObserver(text -> { pr.display = text; markText(slotIndex, pageIndex, paramIndex); });
                    // Value scaled to 0..127
                    pr.rc.value().addValueObserver(
                            128, v -> { pr.value7 = v; markValue(slotIndex, pageIndex, paramIndex); });
                    pr.rc.value().getOrigin().addValueObserver(o -> {
                        // The origin arrives as 0..1 and is scaled to 0..127; an origin of 0.5
                        // becomes 64.
                        pr.origin7 = (int) Math.round(o * 127.0);
                        markText(slotIndex, pageIndex, paramIndex);
                    });
                    pr.rc.value().discreteValueCount().addValueObserver(n -> {
                        // Zero or negative counts mean continuous and are stored as 0.
                        pr.steps = n > 0 ? n : 0; // non-positive: continuous
                        markText(slotIndex, pageIndex, paramIndex);
                    });
                    // The step option names of a discrete param
                    pr.rc.value().discreteValueNames().addValueObserver(
                            (ObjectValueChangedCallback<String[]>) names -> {
                        // Null names are stored as an empty array, so the option code can read
                        // length without a null check.
                        pr.options = names == null ? new String[0] : names;
                        markText(slotIndex, pageIndex, paramIndex);
                    });
                }
            }
        }

        // Chain list: one set of observers per chain position
        for (int i = 0; i < CHAIN; i++) {
            final int chainIndex = i;
            Device dev = chainBank.getDevice(i);
            dev.exists().addValueObserver(v -> {
                chainExists[chainIndex] = v;
                chainDirty = true;
            });
            dev.name().addValueObserver(n -> {
                chainNames[chainIndex] = n;
                chainDirty = true;
            });
            dev.isEnabled().addValueObserver(e -> {
                chainEnabled[chainIndex] = e;
                chainDirty = true;
            });
        }

        // Track change: reset the view, resend everything and realign to the
        // selected device a little later
        cursorTrack.position().addValueObserver(pos -> {
            viewStart = 0; // new track -> its first column
            layoutDirty = true;
            chainDirty = true;
            // This makes the next window send treat every column as unsent, because the shown
            // cache still describes the previous track.
            forceNext = true; // next sendWindow resends every column
            // The cursor device's position observer fires only on a change. If the new track's
            // selected device sits at the same chain position, only this scheduled call realigns
            // the view.
            host.scheduleTask(this::onSelectionChanged, 150);
        });
        // From here on flush() sends; observer callbacks made during registration only set flags.
        suppress = false;
    }

    // === DEVICE OPERATIONS ==================================================

    // Insertion point before the chain device at chainIndex, or the end of the
    // track's device chain when there is no such device.
    InsertionPoint insertionPoint(int chainIndex) {
        // An empty or out-of-range position falls back to the end of the chain rather than
        // failing.
        if (chainIndex >= 0 && chainIndex < CHAIN && chainExists[chainIndex]) {
            return chainBank.getDevice(chainIndex).beforeDeviceInsertionPoint();
        }
        return cursorTrack.endOfDeviceChainInsertionPoint();
    }

    // Remove the device at a chain position.
    public void deleteChainDevice(int chainIndex) {
        if (chainIndex >= 0 && chainIndex < CHAIN && chainExists[chainIndex]) {
            chainBank.getDevice(chainIndex).deleteObject();
        }
    }

    // === STRUCTURE ===========================================================

    // Remember the param count of the page a cursor is pinned to, so pages
    // outside the pinned range still have a width.
    private void rememberCount(Slot s, Page pg) {
        if (pg.pinned < 0) return;
        while (s.seenCounts.size() <= pg.pinned) s.seenCounts.add(-1);
        s.seenCounts.set(pg.pinned, pg.count());
    }

    // Keep the pin base within the page count.
    private void repin(Slot s) {
        // The highest base that keeps all eight cursors on real pages. With 12 pages it is 4
        // (pages 4..11); with 5 pages or fewer it is 0.
        int maxBase = Math.max(0, s.pageCount - SLOTS);
        if (s.pinBase > maxBase) setPinBase(s, maxBase);
    }

    // Pin the eight page cursors to pages base..base+7.
    private void setPinBase(Slot s, int base) {
        if (base == s.pinBase) return;
        s.pinBase = base;
        for (int p = 0; p < PAGES; p++) {
            Page pg = s.pages[p];
            pg.pinned = base + p;
            // A pinned index past the page count is recorded but not selected. The
            // pageCount observer selects it once that page exists.
            if (pg.pinned < s.pageCount) pg.cursor.selectedPageIndex().set(pg.pinned);
        }
        layoutDirty = true;
    }

    // === FLAT WINDOW =========================================================
    // The strip is the 8 pool devices laid end to end in bank-slot order; a
    // device is as wide as the visible params on its pages, at least one
    // column. Columns are resolved on demand.

    private int stripWidth() { int w = 0; for (Slot s : slots) w += s.width(); return w; }

    // Map a flat column to its slot/page/param, or null past the strip's end
    private Column resolve(int c) {
        int col = 0;
        for (int d = 0; d < DEVICES; d++) {
            Slot s = slots[d];
            int w = s.width();
            if (w == 0) continue;
            if (c >= col + w) { col += w; continue; }
            Column r = new Column();
            r.slot = d;
            r.deviceStart = (c == col); // first column of the device
            int within = c - col;
            for (int q = 0; q < s.pageCount; q++) { // visible params per page
                int n = s.countOfPage(q);
                if (within < n) {
                    r.page = q;
                    r.pageStart = (within == 0);
                    Page pg = s.pagedCursor(q);
                    int seen = 0;
                    // An unpinned page has no cursor (pg == null), so the column gets no param and
                    // k stays 0.
                    for (int k = 0; k < SLOTS && pg != null; k++) {
                        if (!pg.params[k].exists) continue;
                        if (seen == within) { r.k = k; r.param = pg.params[k]; break; }
                        seen++;
                    }
                    return r;
                }
                within -= n;
            }
            // No page holds this column (a device without params): no param
            r.page = -1;
            return r;
        }
        return null;
    }

    private int firstColumnOf(int d) {
        int col = 0;
        for (int i = 0; i < d; i++) col += slots[i].width();
        return col;
    }

    // Step stops: every device start and the start of every later non-empty
    // page of a device.
    private java.util.List<Integer> stops() {
        java.util.List<Integer> st = new java.util.ArrayList<>();
        int col = 0;
        for (Slot s : slots) {
            int w = s.width();
            if (w == 0) continue;
            st.add(col); // device start
            int c = col;
            for (int q = 0; q < s.pageCount; q++) {
                int n = s.countOfPage(q);
                // Page 0 is skipped because it begins at the device start, which is already a
                // stop. Empty pages are skipped so that no two stops share a column.
                if (q > 0 && n > 0) st.add(c); // page-boundary stop, mid-device
                c += n;
            }
            col += w;
        }
        return st;
    }

    // LEFT (-1) / RIGHT (+1): move the view to the previous/next stop. Past
    // the pool's ends, jump to the neighbouring chain device; going back lands
    // on that device's last page.
    public void step(int dir) {
        java.util.List<Integer> st = stops();
        if (st.isEmpty()) return;
        int target = -1;
        if (dir > 0) {
            // Stops are produced in ascending column order, so the first greater stop is the next
            // one.
            for (int s : st) if (s > viewStart) { target = s; break; }
        } else {
            for (int i = st.size() - 1; i >= 0; i--) if (st.get(i) < viewStart) { target = st.get(i); break; }
        }
        if (target >= 0) { setViewStart(target, true); return; }

        // Chain positions spanned by the pool
        int first = Integer.MAX_VALUE, last = -1;
        for (Slot sl : slots) {
            if (sl.exists && sl.position >= 0) {
                first = Math.min(first, sl.position);
                last = Math.max(last, sl.position);
            }
        }
        // Past the pool's right end, the jump goes to the chain device after the last one in the
        // pool, if the chain has one.
        if (dir > 0 && last >= 0 && last + 1 < chainCount) jumpToDevice(last + 1, false, true);
        else if (dir < 0 && first != Integer.MAX_VALUE && first > 0) {
            jumpToDevice(first - 1, true, true);
        }
    }

    // Set the pool bank's scroll, clamped to the live chain. No-op when
    // unchanged.
    private void scrollPoolTo(int first) {
        // The scroll is clamped to 0..chainCount − 8. With 12 devices the maximum is 4, so a
        // request for 10 scrolls to 4; with 5 devices it is always 0.
        first = Math.max(0, Math.min(first, Math.max(0, chainCount - SLOTS)));
        if (first != bankScroll) bank.scrollPosition().set(first);
    }

    // Jump the view to a chain position: scroll the pool until that device is
    // in it, retrying every 50 ms until the pending jump expires.
    private void jumpToDevice(int position, boolean lastPage, boolean selectInBitwig) {
        pendingDevice = position;
        pendingLastPage = lastPage;
        pendingSelect = selectInBitwig;
        pendingUntil = System.currentTimeMillis() + PENDING_MS;
        if (tryPendingJump()) return;    // fast path: target already in the pool
        aimPool();
        host.scheduleTask(this::retryPendingJump, 50);
    }

    private void aimPool() {
        // Scrolls only as far as needed to bring the target to the first or last pool position.
        // With scroll 0 and target 10, the scroll becomes 3, so the pool covers 3..10, subject to
        // the clamp in scrollPoolTo.
        if (pendingDevice < bankScroll) scrollPoolTo(pendingDevice);
        else if (pendingDevice >= bankScroll + SLOTS) scrollPoolTo(pendingDevice - SLOTS + 1);
        // already in the pool: the retry poll catches it
    }

    private void retryPendingJump() {
        if (pendingDevice < 0) return;
        if (tryPendingJump()) return;
        if (System.currentTimeMillis() < pendingUntil) {
            aimPool();
            host.scheduleTask(this::retryPendingJump, 50);
        }
    }

    private boolean tryPendingJump() {
        if (pendingDevice < 0) return false;
        // An expired jump is dropped here. Later exists/position changes then cannot move the view
        // unexpectedly.
        if (System.currentTimeMillis() > pendingUntil) { pendingDevice = -1; return false; }
        for (int d = 0; d < SLOTS; d++) {
            if (slots[d].exists && slots[d].position == pendingDevice) {
                int start = pendingLastPage ? lastPageStart(d) : firstColumnOf(d);
                boolean sel = pendingSelect;
                // The jump is cleared before landing. Selection echoes caused by setViewStart are
                // then no longer blocked by the pending-jump check in onSelectionChanged, and a
                // later observer call cannot fire the same jump twice.
                pendingDevice = -1;
                setViewStart(start, sel);
                return true;
            }
        }
        return false;
    }

    // First column of a device's last non-empty page
    private int lastPageStart(int d) {
        Slot s = slots[d];
        int col = firstColumnOf(d), last = col;
        for (int q = 0; q < s.pageCount; q++) {
            int n = s.countOfPage(q);
            if (q > 0 && n > 0) last = col; // a non-empty page begins here
            col += n;
        }
        return last;
    }

    // Put viewStart at a flat column, clamped into the strip; re-pin the
    // landed device's page cursors around the landed page and, if asked,
    // select that device in Bitwig.
    private void setViewStart(int start, boolean selectInBitwig) {
        int width = stripWidth();
        // Clamps to the last column; an empty strip puts the view at 0.
        if (start > Math.max(0, width - 1)) start = Math.max(0, width - 1);
        if (start < 0) start = 0;
        viewStart = start;

        Column c = resolve(viewStart);
        if (c != null) {
            Slot s = slots[c.slot];
            // Re-pins when the landed page is below the pinned range or among its last two pages,
            // since page + 2 > pinBase + 7 means page ≥ pinBase + 6. The new base keeps one page
            // before the landed page and is clamped to 0..pageCount − 8. With 20 pages, pinBase 0
            // and a landing on page 10, the base becomes 9, so pages 9..16 are pinned.
            if (c.page >= 0 && (c.page < s.pinBase || c.page + 2 > s.pinBase + SLOTS - 1)) {
                setPinBase(s, Math.max(0, Math.min(c.page - 1, Math.max(0, s.pageCount - SLOTS))));
            }
            // Walk the cursor device step by step toward the landed device,
            // then select that exact device
            if (selectInBitwig && s.position >= 0 && s.position != selectedPosition) {
                // Each selectNext/selectPrevious produces a position echo. walkTarget and
                // walkUntil make onSelectionChanged ignore the intermediate positions for WALK_MS.
                // The final selectDevice then names the exact device, in case the stepping fell
                // short.
                int steps = s.position - selectedPosition;
                walkTarget = s.position; // arm the echo suppressor toward the landing
                walkUntil = System.currentTimeMillis() + WALK_MS;
                for (int i = 0; i < Math.abs(steps); i++) {
                    if (steps > 0) cursorDevice.selectNext();
                    else cursorDevice.selectPrevious();
                }
                cursorDevice.selectDevice(s.device);
            }
        }

        layoutDirty = true; // resend the window
    }

    // Bitwig's selection moved: bring the view to the selected device, unless
    // a jump or a walk is in flight.
    private void onSelectionChanged() {
        chainDirty = true;
        if (selectedPosition < 0) return;
        // A button jump is in flight: follow it, not the raw cursor
        if (pendingDevice >= 0) return;
        // A walk is in flight: ignore the cursor's intermediate echoes -
        // except at the target, which must still land.
        if (System.currentTimeMillis() < walkUntil && selectedPosition != walkTarget) return;
        Column cur = resolve(viewStart);
        for (int d = 0; d < SLOTS; d++) {
            // Already on the selected device: move only if the view starts
            // on another device
            if (slots[d].exists && slots[d].position == selectedPosition) {
                if (cur == null || cur.slot != d) setViewStart(firstColumnOf(d), false);
                return;
            }
        }
        // Selected device not in the pool: jump to its first column
        jumpToDevice(selectedPosition, false, false);
        layoutDirty = true;
    }

    // === INPUTS ==============================================================

    // Select a chain position and bring the view there.
    public void selectChainDevice(int i) {
        // Positions at or past the live chain length are ignored.
        if (i >= 0 && i < chainCount) jumpToDevice(i, false, true);
    }

    // Nudge the param in view column k: a stepped param moves one step per
    // tick, a continuous one by delta in 128 (or 1024 when fine) units. No-op
    // when the column has no param.
    public void inc(int k, int delta, boolean fine) {
        Column c = resolve(viewStart + k);
        if (c == null || c.param == null) return;
        if (c.param.steps > 1) {
            // A stepped param moves one step per tick: 2 units out of 2 × (steps − 1) is 1/(steps
            // − 1) of the range. With 5 steps the resolution is 8, so each tick moves a quarter of
            // the range, from one of the values 0, .25, .5, .75, 1 to the next.
            c.param.rc.value().inc(delta > 0 ? 2 : -2, 2 * (c.param.steps - 1));
            return;
        }
        // A continuous param moves delta/128 of its range, or delta/1024 when fine. A delta of 3
        // moves about 2.3% of the range, or about 0.3% when fine.
        c.param.rc.value().inc(delta, fine ? 1024 : 128);
    }

    // Reset the param in view column k. No-op on a column with no param.
    public void reset(int k) {
        Column c = resolve(viewStart + k);
        if (c == null || c.param == null) return;
        c.param.rc.reset();
    }

    // Toggle the device owning view column k on/off.
    public void toggleDeviceAtColumn(int k) {
        Column c = resolve(viewStart + k);
        if (c == null) return;
        slots[c.slot].device.isEnabled().toggle();
    }

    // RIGHT enters the track tail, LEFT goes to the previous track.
    public void selectTrackStep(int dir) {
        if (dir > 0) box.enterTail();
        else box.previousTrack();
    }

    // === WIRE SYNC ===========================================================

    // Show or hide the device view. Releases the indicated params; showing
    // sends the whole window at once.
    public void setViewActive(boolean v) {
        viewActive = v;
        layoutDirty = true;
        chainDirty = true;
        clearIndication();
        if (v) {
            forceNext = true;
            // The window is sent right away rather than on flush. layoutDirty is then cleared so
            // flush does not send it again, while the chain block still goes out on flush.
            sendWindow(true);
            layoutDirty = false;
        }
    }

    // Resend everything on the next flush.
    public void resendWindow() {
        forceNext = true;
        layoutDirty = true;
        chainDirty = true;
    }

    // === WINDOW PUSH =========================================================

    // Flag the window column showing this param's value, if any
    private void markValue(int d, int p, int k) {
        int c = windowColumnOf(d, p, k);
        if (c >= 0) valueDirty[c] = true;
    }

    // Flag the window column showing this param's text, if any
    private void markText(int d, int p, int k) {
        int c = windowColumnOf(d, p, k);
        if (c >= 0) textDirty[c] = true;
    }

    // The window column of a param, or -1 when it does not exist, is off the
    // window, or while the layout is dirty (the whole window is resent then).
    private int windowColumnOf(int d, int p, int k) {
        // While the layout is dirty the whole window is resent, so per-column flags would be
        // wasted. Column positions may also be stale then.
        if (layoutDirty) return -1;
        Slot s = slots[d];
        Page pg = s.pages[p];
        if (!pg.params[k].exists) return -1;
        int col = firstColumnOf(d);
        // A param's column is the device start plus every earlier page's visible count plus the
        // existing params before it on its own page.
        for (int q = 0; q < pg.pinned; q++) col += s.countOfPage(q);
        for (int i = 0; i < k; i++) if (pg.params[i].exists) col++;
        int w = col - viewStart;
        return (w >= 0 && w < WINDOW) ? w : -1;
    }

    // Send what is dirty: the whole window on layout changes, then changed
    // column values/texts (only what differs from what was shown), then the
    // chain block.
    public void flush() {
        if (suppress) return;
        if (layoutDirty) {
            sendWindow(false);
            layoutDirty = false;
            // The chain block is resent after every window send, because its visibility bits and
            // pages depend on the window.
            chainDirty = true;
        }
        for (int c = 0; c < WINDOW; c++) {
            if (!(valueDirty[c] || textDirty[c])) continue;
            Column col = resolve(viewStart + c);
            if (col != null && col.param != null) {
                final Shown sh = shown[c];
                final Param p = col.param;
                // The value goes out only if it differs from what the column last showed.
                if (valueDirty[c] && p.value7 != sh.value) {
                    sender.sendDeviceColumnValue(c, p.value7);
                    sh.value = p.value7;
                }
                if (textDirty[c]) {
                    if (!p.display.equals(sh.text)) {
                        sender.sendDeviceColumnText(c, p.display);
                        sh.text = p.display;
                    }
                    if (p.origin7 != sh.origin || p.steps != sh.steps) {
                        sender.sendDeviceColumnFlags(c, p.origin7, p.steps);
                        sh.origin = p.origin7;
                        sh.steps = p.steps;
                    }
                    if (!p.name.equals(sh.name)) {
                        // This resends the column record with the last-sent chain, flags and slot,
                        // changing only the name.
                        sender.sendDeviceColumn(c, sh.chain, sh.flags, sh.slot, p.name);
                        sh.name = p.name;
                    }
                    String key = optionsKey(p);
                    if (!key.equals(sh.options)) {
                        // An empty key means no options apply, so an empty record clears any
                        // options shown before.
                        if (key.isEmpty()) sender.sendDeviceOption(c, 0, 0, "");
                        else sendOptions(c, p);
                        sh.options = key;
                    }
                }
            }
            valueDirty[c] = false;
            textDirty[c] = false;
        }
        if (chainDirty) {
            sendChain();
            chainDirty = false;
        }
    }

    // Remote controls currently indicated in Bitwig
    private final java.util.List<RemoteControl> indicated = new java.util.ArrayList<>();

    private void clearIndication() {
        for (RemoteControl rc : indicated) rc.setIndication(false);
        indicated.clear();
    }

    // Window frame counter (7 bits)
    private int generation = 0;

    private boolean forceNext = true;  // next sendWindow resends every column

    // What each window column last sent
    private final Shown[] shown = new Shown[WINDOW];

    // Send the whole window between begin/end markers. Each column's layout
    // record always goes out; page, value, text, flags and options only when
    // they differ from what the column shows (everything when forced). While
    // the view is active, the window's params are indicated in Bitwig.
    private void sendWindow(boolean force) {
        force = force || forceNext;
        forceNext = false;
        // Resetting the shown cache to −1/null makes every comparison below differ, so every field
        // is sent. A value of −1 never matches 0..127.
        if (force) forgetShown();
        clearIndication();
        // Clamp the viewport into the strip before resolving any column
        int width = stripWidth();
        if (viewStart > Math.max(0, width - 1)) viewStart = Math.max(0, width - 1);
        // The + binds before the &, so this is (generation + 1) & 0x7f. The counter runs 1..127
        // and wraps from 127 to 0.
        generation = generation + 1 & 0x7f;
        sender.sendDeviceWindowBegin(generation);
        for (int c = 0; c < WINDOW; c++) {
            Column col = resolve(viewStart + c);
            final Shown sh = shown[c];
            int chain = CHAIN_NONE, flags = 0, slot = 0;
            int value = 0, origin = 0, steps = 0;
            int page = -1, pcount = 0;
            String name = "", text = "", pageName = "", options = "";
            Param p = null;
            if (col != null) {
                // The chain position is clamped into 0..15: an unknown position (−1) maps to 0,
                // and positions past the list map to 15.
                chain = Math.min(CHAIN - 1, Math.max(0, slots[col.slot].position));
                // 1: page start, 2: device start, 4: no param
                flags = (col.pageStart ? 1 : 0)
                        | (col.deviceStart ? 2 : 0)
                        | (col.param == null ? 4 : 0);
                slot = col.k;
                p = col.param;
                // Page summary at the first column of a page or device
                if (col.pageStart || col.deviceStart) {
                    Slot s = slots[col.slot];
                    Page pg = col.page >= 0 ? s.pagedCursor(col.page) : null;
                    page = Math.max(0, col.page);
                    pcount = s.pageCount;
                    pageName = pg == null ? "" : pg.name;
                }
                if (p != null) {
                    name = p.name;
                    text = p.display;
                    value = p.value7;
                    origin = p.origin7;
                    steps = p.steps;
                    options = optionsKey(p);
                }
            }
            sender.sendDeviceColumn(c, chain, flags, slot, name);
            sh.chain = chain; sh.flags = flags; sh.slot = slot; sh.name = name;
            // The page section goes out only at page or device starts, where page ≥ 0. Other
            // columns keep their last section in the cache.
            if (page >= 0 && (page != sh.page || pcount != sh.pageCount
                    || !pageName.equals(sh.pageName))) {
                sender.sendDevicePageSection(c, page, pcount, pageName);
                sh.page = page; sh.pageCount = pcount; sh.pageName = pageName;
            }
            if (value != sh.value) { sender.sendDeviceColumnValue(c, value); sh.value = value; }
            if (!text.equals(sh.text)) { sender.sendDeviceColumnText(c, text); sh.text = text; }
            if (origin != sh.origin || steps != sh.steps) {
                sender.sendDeviceColumnFlags(c, origin, steps); sh.origin = origin; sh.steps = steps;
            }
            if (!options.equals(sh.options)) {
                if (p != null) sendOptions(c, p); else sender.sendDeviceOption(c, 0, 0, "");
                sh.options = options;
            }
            // Indication is set only while the view is shown. clearIndication above releases the
            // previous window's params first.
            if (p != null && viewActive) {
                p.rc.setIndication(true);
                indicated.add(p.rc);
            }
            valueDirty[c] = false;
            textDirty[c] = false;
        }
        sender.sendDeviceWindowEnd(generation);
        // Give the page cursor under the first column the encoder layout
        Column first = resolve(viewStart);
        if (first != null && first.page >= 0) {
            Page pg = slots[first.slot].pagedCursor(first.page);
            if (pg != null) {
                // Only the page cursor under the window's first column gets the 8-encoder hardware
                // layout.
                pg.cursor.setHardwareLayout(HardwareControlType.ENCODER, SLOTS);
            }
        }
    }

    // Step option names of a discrete param with at most MAX_OPTIONS steps;
    // any other param sends an empty record, clearing the options.
    private void sendOptions(int col, Param p) {
        // Options are sent only for params with 2..8 steps and known names. At most 8 names are
        // sent, each record carrying the count n.
        int n = p.steps > 1 && p.steps <= MAX_OPTIONS && p.options.length > 0
                ? Math.min(p.options.length, MAX_OPTIONS) : 0;
        if (n == 0) { sender.sendDeviceOption(col, 0, 0, ""); return; }
        for (int i = 0; i < n; i++) sender.sendDeviceOption(col, n, i, p.options[i]);
    }

    // Dedup key over exactly the option names sendOptions writes
    private String optionsKey(Param p) {
        // This must match sendOptions exactly, or the dedup in flush and sendWindow would skip or
        // repeat option sends. The '|' separators keep ["a","bc"] and ["ab","c"] distinct.
        int n = p.steps > 1 && p.steps <= MAX_OPTIONS && p.options.length > 0
                ? Math.min(p.options.length, MAX_OPTIONS) : 0;
        if (n == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(p.options[i]).append('|');
        return sb.toString();
    }

    // Bitwig device type -> type code: 0 unknown, 1 instrument, 2 audio,
    // 3 note, 4 other
    static int typeCode(String t) {
        if (t == null || t.isEmpty()) return 0;
        // The checks are substring tests in this order, so a type containing both "instrument" and
        // "audio" yields 1.
        if (t.contains("instrument")) return 1;
        if (t.contains("audio")) return 2;
        if (t.contains("note")) return 3;
        return 4;
    }

    // Chain block: one item per chain position (exists, enabled, selected,
    // visible in the window, name), the chain info, then meta for every pool
    // device and preset/page for those touching the window.
    private void sendChain() {
        int selChain = selectedPosition;
        for (int i = 0; i < CHAIN; i++) {
            int vis = 0;
            for (int d = 0; d < SLOTS; d++)
                if (slots[d].exists && slots[d].position == i && touchesWindow(d)) vis = 1;
            sender.sendDeviceChainItem(i, chainExists[i] ? 1 : 0,
                    chainEnabled[i] ? 1 : 0, i == selChain ? 1 : 0, vis,
                    chainExists[i] ? chainNames[i] : "");
        }
        sender.sendDeviceChainInfo(chainCount,
                selChain < 0 ? CHAIN_NONE : selChain, cursorTrack.name().get());
        for (int d = 0; d < SLOTS; d++) {
            Slot s = slots[d];
            if (!s.exists) continue;
            int chain = Math.min(CHAIN - 1, Math.max(0, s.position));
            sender.sendDeviceMeta(chain, typeCode(s.type),
                    s.enabled ? 1 : 0, s.name);
            if (touchesWindow(d)) {
                // The page under the device's first visible column; page 0
                // when that column does not belong to this device
                int startCol = Math.max(viewStart, firstColumnOf(d));
                Column c = resolve(startCol);
                // A device that starts before the window reports the page under viewStart. When
                // that column belongs to another device, page 0 is reported.
                int page = (c != null && c.slot == d) ? c.page : 0;
                Page pg = page >= 0 ? s.pagedCursor(page) : null;
                sender.sendDevicePreset(chain, s.preset);
                sender.sendDevicePage(chain, Math.max(0, page), s.pageCount,
                        pg == null ? "" : pg.name);
            }
        }
    }

    // Does the device overlap the current 16-column window?
    private boolean touchesWindow(int d) {
        int a = firstColumnOf(d), b = a + slots[d].width() - 1;
        // This tests whether the device's columns a..b overlap viewStart..viewStart + 15. Columns
        // 10..14 with viewStart 12 overlap.
        return b >= viewStart && a < viewStart + WINDOW;
    }

    // === NESTED TYPES ==================================================

    private static final class Param {
        boolean exists;
        String name = "";
        String display = "";
        int value7 = 0;
        int origin7 = 0;
        int steps = 0; // discrete step count, 0 when continuous
        String[] options = new String[0]; // step option names (discrete only)
        RemoteControl rc;
    }

    private static final class Page {
        CursorRemoteControlsPage cursor;
        // The page index this cursor is pinned to
        int pinned = -1;
        String name = "";
        final Param[] params = new Param[SLOTS];
        Page() { for (int k = 0; k < SLOTS; k++) params[k] = new Param(); }
        int count() { int n = 0; for (Param p : params) if (p.exists) n++; return n; }
    }

    // One pool position: the bank device and its eight page cursors.
    private static final class Slot {
        Device device;
        boolean exists;
        String name = "";
        String preset = "";
        String type = "";
        boolean enabled;
        int position = -1; // chain position, -1 unknown
        int pageCount = 0;
        int pinBase = 0; // page pinned by pages[0]
        final Page[] pages = new Page[PAGES];
        // Param counts seen per page index
        final java.util.List<Integer> seenCounts = new java.util.ArrayList<>();
        Slot() { for (int p = 0; p < PAGES; p++) pages[p] = new Page(); }

        // Visible params of page q: from its cursor when pinned, else the
        // remembered count, else a placeholder of 8
        int countOfPage(int q) {
            if (q < 0 || q >= pageCount) return 0;
            int i = q - pinBase;
            if (i >= 0 && i < PAGES) return pages[i].count();
            if (q < seenCounts.size() && seenCounts.get(q) >= 0) return seenCounts.get(q);
            // A page that is neither pinned nor seen is assumed 8 columns wide, so the strip width
            // can change once its real count is seen.
            return PAGES;
        }

        // The page cursor pinned to page q, or null
        Page pagedCursor(int q) {
            int i = q - pinBase;
            return (i >= 0 && i < PAGES) ? pages[i] : null;
        }

        int width() {
            if (!exists) return 0;
            int w = 0;
            for (int q = 0; q < pageCount; q++) w += countOfPage(q);
            // A device without any visible params still takes one column, so it stays reachable by
            // stepping and shows in the window.
            return Math.max(1, w);
        }
    }

    // A resolved strip column: its slot, page and param (null when none)
    private static final class Column {
        int slot;
        int page;   // page index; -1 for a device without params
        int k;      // param index within the page; 0 when param == null
        Param param;
        boolean pageStart;  // first column of a page
        boolean deviceStart;// first column of the device
    }

    // What a window column last sent; -1 / null: nothing sent yet
    private static final class Shown {
        /**
         * −1 and null never equal a real value, so the first send of each field always goes out.
         */
        int chain = -1, flags = -1, slot = -1;
        int value = -1, origin = -1, steps = -1, page = -1, pageCount = -1;
        String name = null, text = null, pageName = null;
        String options = null;
    }

}
