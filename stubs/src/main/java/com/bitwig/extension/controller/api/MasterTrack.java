/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

public class MasterTrack extends Track {
    MasterTrack() {
        super("Master", "Master", new float[] {0.5f, 0.5f, 0.5f});
    }
}
