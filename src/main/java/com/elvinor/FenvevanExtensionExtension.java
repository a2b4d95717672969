package com.elvinor;

import com.bitwig.extension.controller.ControllerExtension;
import com.bitwig.extension.controller.api.ControllerHost;
import com.bitwig.extension.controller.api.Transport;
import com.fenvevan.bitwig.MidiParser;
import com.fenvevan.bitwig.session.SessionBox;

/**
 * Extension class for the Fenvevan. This is the main entry point for the
 * hardware extension. The init method is called when the extension is loaded.
 */
public class FenvevanExtensionExtension extends ControllerExtension {
    private SessionBox sessionBox;
    private Transport mTransport;

    /**
     * Constructor for the extension class.
     *
     * @param definition The extension definition.
     * @param host The control surface host.
     */
    protected FenvevanExtensionExtension(final FenvevanExtensionExtensionDefinition definition,
                                      final ControllerHost host) {
        super(definition, host);
    }

    /**
     * Initializes the extension. This method is called when the extension is loaded.
     * It sets up the session components and the MIDI input callbacks for communication with the Fenvevan.
     */
    @Override
    public void init() {
        // initialize the control surface
        final ControllerHost host = getHost();

        // initSessionBox must run before the parser is built, because the parser works on this
        // box.
        sessionBox = new SessionBox(host, 16, 13);
        // Initialize the session components.
        sessionBox.initSessionBox();

        // Initialize the MIDI parser
        MidiParser midiParser = new MidiParser(host, sessionBox);

        // Port 0 is the only input port, matching getNumMidiInPorts.
        host.getMidiInPort(0).setMidiCallback(
                (status, data1, data2) -> midiParser.parseShortMidiMessage(status, data1, data2));

        host.getMidiInPort(0).setSysexCallback((String data) -> {
            // Isolate sysex failures: a bad message from the controller must never crash the DAW
            try { midiParser.parseSysexMessage(data); }
            catch (Throwable t) { host.println("Fenvevan: ignored a bad controller sysex - " + t); }
        });

        // Show a popup notification in the DAW.
        host.showPopupNotification("Fenvevan Connected");
        host.println("Fenvevan Initialized");
    }

    /**
     * Called when the extension is being exited. Shows a disconnect notification.
     */
    @Override
    public void exit() {
        getHost().showPopupNotification("Fenvevan Disconnected");
        // Guarded so a failed disconnect message does not stop exit. sessionBox is null if init
        // never ran.
        try {
            if (sessionBox != null) {
                sessionBox.notifyDawDisconnected();
            }
        } catch(Exception e) {
            getHost().println("Failed to send DAW disconnected message: " + e.getMessage());
        }
    }

    // Called by the host to flush pending output of the device strip, clip editor and browser
    public void flush() {
        // flush can come before init has created the session box.
        if (sessionBox != null) {
            sessionBox.getDeviceStrip().flush();
            sessionBox.getClipEditor().flush();
            // Called last, and each call sends at most one begin/end browser frame.
            sessionBox.getDeviceBrowser().flush();    // one browser frame per dirty flush
        }
    }
}
