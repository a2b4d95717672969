/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

/** A scene of the project, or a scene bank item that stands for one. */
public class Scene {
    Scene target;

    public void launch() {
        if (target != null) ControllerHost.current.launchScene(target);
    }

    /** Insert a copy of the scene after it. */
    public void duplicateObject() {
        if (target != null) ControllerHost.current.duplicateScene(target);
    }

    void bind(Scene to) {
        target = to;
    }
}
