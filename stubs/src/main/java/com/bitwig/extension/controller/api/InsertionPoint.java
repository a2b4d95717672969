/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

import java.util.function.Supplier;

/** A place in a track's device chain: before a device, or at the end when there is none. */
public class InsertionPoint {
    private final Supplier<Track> track;
    private final Supplier<Device> before;

    InsertionPoint(Supplier<Track> track, Supplier<Device> before) {
        this.track = track;
        this.before = before;
    }

    /** Open the popup browser to insert a device here. */
    public void browse() {
        ControllerHost.current.browser.open(track.get(), before.get());
    }
}
