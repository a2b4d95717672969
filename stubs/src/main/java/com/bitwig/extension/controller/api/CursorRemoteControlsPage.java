/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.ArrayList;
import java.util.List;

/** One selected remote-control page of a device; its parameters follow the selection. */
public class CursorRemoteControlsPage {
    private final Device device;
    private final Value<Integer> pageCount = new Value<>(0, null);
    /** The selected page; -1 while the device has no pages. */
    private final Value<Integer> selectedPageIndex = new Value<>(-1, null);
    private final Value<String> name = new Value<>("", null);
    private final List<RemoteControl> controls = new ArrayList<>();
    private int wanted;

    CursorRemoteControlsPage(Device device, int parameters) {
        this.device = device;
        for (int i = 0; i < parameters; i++) controls.add(new RemoteControl());
        // A page that the device does not have is not selected: the cursor stays where it is.
        selectedPageIndex.onSet = page -> {
            if (page >= 0 && page < pageCount.get()) wanted = page;
            refresh();
        };
        refresh();
    }

    public Value<Integer> pageCount() {
        return pageCount;
    }

    public Value<Integer> selectedPageIndex() {
        return selectedPageIndex;
    }

    public Value<String> getName() {
        return name;
    }

    public RemoteControl getParameter(int index) {
        return controls.get(index);
    }

    public void setHardwareLayout(HardwareControlType type, int columns) {
    }

    void refresh() {
        Device d = device.target;
        int count = d == null ? 0 : d.pages.size();
        // On a device with fewer pages the cursor moves to the last one, and stays there.
        if (count > 0) wanted = Math.min(wanted, count - 1);
        pageCount.update(count);
        int page = count > 0 ? wanted : -1;
        selectedPageIndex.update(page);
        name.update(page < 0 ? "" : d.pageNames.get(page));
        List<Parameter> parameters = page < 0 ? List.of() : d.pages.get(page);
        for (int k = 0; k < controls.size(); k++) controls.get(k).bind(k < parameters.size() ? parameters.get(k) : null);
    }
}
