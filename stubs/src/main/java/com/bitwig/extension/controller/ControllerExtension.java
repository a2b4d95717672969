/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller;

import com.bitwig.extension.controller.api.ControllerHost;

/** A running controller extension; the host calls init, flush after each event, and exit. */
public abstract class ControllerExtension {
    private final ControllerHost host;

    protected ControllerExtension(ControllerExtensionDefinition definition, ControllerHost host) {
        this.host = host;
    }

    public ControllerHost getHost() {
        return host;
    }

    public abstract void init();

    public abstract void exit();

    public abstract void flush();
}
