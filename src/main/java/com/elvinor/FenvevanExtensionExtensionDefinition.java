/*
 * Describes the controller to the Bitwig host: its fixed name, vendor, model, version, help file
 * and identifier, the required API level, one MIDI input and one MIDI output, and the port names
 * used to find the device on each platform. The host calls createInstance to build the extension
 * that runs on those ports.
 */
package com.elvinor;

import com.bitwig.extension.api.PlatformType;
import com.bitwig.extension.controller.AutoDetectionMidiPortNamesList;
import com.bitwig.extension.controller.ControllerExtensionDefinition;
import com.bitwig.extension.controller.api.ControllerHost;

import java.util.UUID;

/**
 * Extension definition class for the Fenvevan.
 */
public class FenvevanExtensionExtensionDefinition extends ControllerExtensionDefinition {
    /**
     * The host identifies the driver by this fixed ID, so it must stay the same between releases.
     */
    private static final UUID DRIVER_ID = UUID.fromString("2d27ea84-a1ce-4e37-a20d-38ac05f8d310");

    @Override
    public String getName() {
        return "Fenvevan";
    }

    @Override
    public String getAuthor() {
        return "Fenvevan-instruments";
    }

    @Override
    public String getVersion() {
        return "2.0.1";
    }

    @Override
    public String getHelpFilePath() {
        return "Fenvevan.pdf";
    }

    @Override
    public UUID getId() {
        return DRIVER_ID;
    }

    @Override
    public String getHardwareVendor() {
        return "Fenvevan-instruments";
    }

    @Override
    public String getHardwareModel() {
        return "Fenvevan";
    }

    @Override
    public int getRequiredAPIVersion() {
        return 23;
    }

    @Override
    public int getNumMidiInPorts() {
        // Single in and out ports, which FenvevanExtensionExtension uses as port 0.
        return 1;
    }

    @Override
    public int getNumMidiOutPorts() {
        return 1;
    }

    @Override
    public void listAutoDetectionMidiPortNames(final AutoDetectionMidiPortNamesList list,
            final PlatformType platformType) {
        // Each add call pairs an input-name array with an output-name array, one name per port,
        // matching the single input and output declared above.
        if (platformType == PlatformType.WINDOWS) {
            list.add(new String[]{"MIDIIN2 (Fenvevan)"}, new String[]{"MIDIOUT2 (Fenvevan)"});
        } else if (platformType == PlatformType.MAC) {
            // On macOS the input is matched to "Fenvevan MIDI Out 2" and the output to "Fenvevan MIDI In
            // 2".
            list.add(new String[]{"Fenvevan MIDI Out 2"}, new String[]{"Fenvevan MIDI In 2"});
        } else if (platformType == PlatformType.LINUX) {
            // Linux offers two candidate pairs: the macOS-style names, or one shared name for both
            // directions.
            list.add(new String[]{"Fenvevan MIDI Out 2"}, new String[]{"Fenvevan MIDI In 2"});
            list.add(new String[]{"Fenvevan MIDI 2"}, new String[]{"Fenvevan MIDI 2"});
        }
    }

    @Override
    public FenvevanExtensionExtension createInstance(final ControllerHost host) {
        // Each call builds a new extension bound to this definition and the given host.
        return new FenvevanExtensionExtension(this, host);
    }
}
