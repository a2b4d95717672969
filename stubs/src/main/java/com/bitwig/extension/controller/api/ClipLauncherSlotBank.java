/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.List;

public class ClipLauncherSlotBank extends Bank<ClipLauncherSlot> {
    private final Track owner;

    ClipLauncherSlotBank(Track owner, int size, Value<Integer> sceneScroll) {
        super(size, i -> new ClipLauncherSlot(), sceneScroll,
                () -> owner.target == null ? List.of() : owner.target.clips, ClipLauncherSlot::bind);
        this.owner = owner;
    }

    /** Stop the track's clips. */
    public void stop() {
        owner.stop();
    }
}
