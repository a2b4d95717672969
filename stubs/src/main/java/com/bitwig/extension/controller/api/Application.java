/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

public class Application {
    final Value<String> projectName = new Value<>("Untitled", null);

    /** Create an audio track at a position among the main tracks; -1 appends. */
    public void createAudioTrack(int position) {
        ControllerHost.current.createTrack("Audio", position);
    }

    public void createInstrumentTrack(int position) {
        ControllerHost.current.createTrack("Instrument", position);
    }

    /** Create an effect track at a position among the effect tracks; -1 appends. */
    public void createEffectTrack(int position) {
        ControllerHost.current.createTrack("Effect", position);
    }

    public void undo() {
        ControllerHost.current.undo();
    }

    public void redo() {
        ControllerHost.current.redo();
    }

    public Value<String> projectName() {
        return projectName;
    }
}
