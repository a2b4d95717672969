/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** The device browser over the stand-in's own small catalogue. */
public class PopupBrowser {
    private static final String[] COLUMNS = {"Category", "Creator", "Tags", "Location", "File Type", "Device"};
    /** Name, type, category, creator and number of remote-control pages. */
    private static final String[][] CATALOGUE = {
            {"Saw Synth", "instrument", "Synth", "Standin Audio", "10"},
            {"FM Bell", "instrument", "Synth", "Northwind", "3"},
            {"Sampler One", "instrument", "Sampler", "Standin Audio", "2"},
            {"Drum Kit", "instrument", "Drums", "Northwind", "12"},
            {"Delay Line", "audio-effect", "Delay", "Standin Audio", "2"},
            {"Plate Reverb", "audio-effect", "Reverb", "Northwind", "1"},
            {"Compressor", "audio-effect", "Dynamics", "Standin Audio", "1"},
            {"EQ Five", "audio-effect", "EQ", "Northwind", "2"},
            {"Arpeggiator", "note-effect", "Note FX", "Standin Audio", "1"},
            {"Chord Maker", "note-effect", "Note FX", "Northwind", "1"},
            {"Wavetable Pad", "instrument", "Synth", "Northwind", "4"},
            {"Bass Mono", "instrument", "Synth", "Standin Audio", "9"},
            {"Organ", "instrument", "Keys", "Northwind", "2"},
            {"E-Piano", "instrument", "Keys", "Standin Audio", "3"},
            {"Chorus", "audio-effect", "Modulation", "Northwind", "1"},
            {"Phaser", "audio-effect", "Modulation", "Standin Audio", "1"},
            {"Limiter", "audio-effect", "Dynamics", "Northwind", "1"},
            {"Note Echo", "note-effect", "Note FX", "Northwind", "1"},
    };
    private static final String[] MAIN_PAGE = {"Mode", "Wave", "Cutoff", "Resonance", "Attack", "Decay", "Drive", "Pan"};

    final BooleanValue exists = new BooleanValue(false, null);
    private final BrowserResultsColumn results = new BrowserResultsColumn(this);
    private final BrowserFilterColumn[] columns = new BrowserFilterColumn[COLUMNS.length];
    private final List<BrowserResultsItem> catalogue = new ArrayList<>();
    /** The catalogue devices that the filters leave, and the one selected among them. */
    List<BrowserResultsItem> found = new ArrayList<>();
    private BrowserResultsItem chosen;
    private Track track;
    private Device before;

    PopupBrowser() {
        for (String[] row : CATALOGUE) {
            BrowserResultsItem item = new BrowserResultsItem(row[0]);
            item.entry = row;
            item.isSelected.onSet = on -> {
                if (on) chosen = item;
                filter();
            };
            catalogue.add(item);
        }
        for (int c = 0; c < COLUMNS.length; c++) {
            BrowserFilterColumn column = columns[c] = new BrowserFilterColumn(COLUMNS[c]);
            Set<String> values = new LinkedHashSet<>();
            // Only Category, Creator and Device get values from facet, so the Tags, Location and
            // File Type columns are left with no items and no entry count in this stub, whereas in
            // Bitwig they list values from the real library.
            for (String[] row : CATALOGUE) if (!facet(row, c).isEmpty()) values.add(facet(row, c));
            if (values.isEmpty()) continue;
            column.any = new BrowserFilterItem("Any " + COLUMNS[c]);
            column.items.add(column.any);
            for (String value : values) column.items.add(new BrowserFilterItem(value));
            for (BrowserFilterItem item : column.items) {
                item.isSelected.onSet = on -> {
                    if (!on) return;
                    column.chosen = item == column.any ? null : item;
                    filter();
                };
            }
            column.entryCount.update(values.size());
        }
        filter();
    }

    private static String facet(String[] row, int column) {
        if (column == 0) return row[2];
        if (column == 1) return row[3];
        if (column == 5) return row[0];
        return "";
    }

    private boolean matches(String[] row, int except) {
        for (int c = 0; c < columns.length; c++) {
            BrowserFilterColumn column = columns[c];
            if (c != except && column.chosen != null && !facet(row, c).equals(column.chosen.name.get())) return false;
        }
        return true;
    }

    /** Narrow the results to the chosen filter values and count the hits of every value. */
    private void filter() {
        found = new ArrayList<>();
        // The results come only from the fixed catalogue above and narrow by the chosen filter
        // values alone, unlike Bitwig, which searches its installed content.
        for (BrowserResultsItem item : catalogue) if (matches(item.entry, -1)) found.add(item);
        if (!found.contains(chosen)) chosen = null;
        for (BrowserResultsItem item : catalogue) item.isSelected.update(item == chosen);
        results.entryCount.update(found.size());
        for (int c = 0; c < columns.length; c++) {
            BrowserFilterColumn column = columns[c];
            for (BrowserFilterItem item : column.items) {
                int hits = 0;
                for (String[] row : CATALOGUE) {
                    if (matches(row, c) && (item == column.any || facet(row, c).equals(item.name.get()))) hits++;
                }
                item.hitCount.update(hits);
                item.isSelected.update(item == (column.chosen == null ? column.any : column.chosen));
            }
        }
        ControllerHost.current.changed();
    }

    void open(Track track, Device before) {
        this.track = track;
        this.before = before;
        chosen = null;
        for (BrowserFilterColumn column : columns) column.chosen = null;
        exists.update(true);
        ControllerHost.current.action("browser open to insert into " + (track == null ? "no track" : track.name.get())
                + (before == null ? " at the end" : " before " + before.name.get()));
        filter();
    }

    /** True while the browser is open. */
    public BooleanValue exists() {
        return exists;
    }

    public BrowserResultsColumn resultsColumn() {
        return results;
    }

    public BrowserFilterColumn categoryColumn() {
        return columns[0];
    }

    public BrowserFilterColumn creatorColumn() {
        return columns[1];
    }

    public BrowserFilterColumn tagColumn() {
        return columns[2];
    }

    public BrowserFilterColumn locationColumn() {
        return columns[3];
    }

    public BrowserFilterColumn fileTypeColumn() {
        return columns[4];
    }

    public BrowserFilterColumn deviceColumn() {
        return columns[5];
    }

    /** Insert the selected result as a new device at the insertion point and close. */
    public void commit() {
        if (!exists.get()) return;
        exists.update(false);
        if (chosen != null && track != null) {
            ControllerHost.current.insertDevice(track, before, device(chosen.entry));
        } else {
            ControllerHost.current.action("browser closed with nothing to insert");
        }
        ControllerHost.current.changed();
    }

    public void cancel() {
        if (!exists.get()) return;
        exists.update(false);
        ControllerHost.current.action("browser cancel");
        ControllerHost.current.changed();
    }

    /** A new device from a catalogue row; its last page holds 5 parameters, the others 8. */
    private static Device device(String[] row) {
        // The inserted device is built from its catalogue row, with the preset named "Init" and
        // generated pages and parameters, unlike Bitwig, which inserts the chosen library item
        // with its own parameters.
        Device d = new Device(row[0], row[1], "Init");
        int pages = Integer.parseInt(row[4]);
        for (int q = 0; q < pages; q++) {
            d.pageNames.add(q == 0 ? "Main" : "Page " + (q + 1));
            List<Parameter> page = new ArrayList<>();
            int count = q == pages - 1 && pages > 1 ? 5 : 8;
            for (int k = 0; k < count; k++) {
                String name = q == 0 ? MAIN_PAGE[k] : "Macro " + (q + 1) + "." + (k + 1);
                if (q == 0 && k == 0) {
                    page.add(new Parameter(d.name::get, name, 0.0, 0.0, 2, new String[] {"Mono", "Poly"}));
                } else if (q == 0 && k == 1) {
                    page.add(new Parameter(d.name::get, name, 0.0, 0.0, 4, new String[] {"Saw", "Square", "Triangle", "Sine"}));
                } else {
                    double middle = name.equals("Pan") ? 0.5 : 0.0;
                    page.add(new Parameter(d.name::get, name, 0.5, middle, 0, new String[0]));
                }
            }
            d.pages.add(page);
        }
        return d;
    }
}
