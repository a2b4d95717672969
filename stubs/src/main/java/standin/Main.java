/* Stand-in for Bitwig Studio: the host's part, which loads the extension and plays the DAW and its MIDI ports. */
package standin;

import com.bitwig.extension.ExtensionDefinition;
import com.bitwig.extension.api.PlatformType;
import com.bitwig.extension.controller.AutoDetectionMidiPortNamesList;
import com.bitwig.extension.controller.ControllerExtensionDefinition;
import com.bitwig.extension.controller.api.ControllerHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.ServiceLoader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Loads a .bwextension the way the DAW does, through its ExtensionDefinition service entry, starts
 * it and feeds it standard input as MIDI, one message a line in hex bytes ("93 00 7F"). Prints what
 * the extension sends and what it asks of the DAW. At the end of input the extension exits.
 */
public final class Main {
    private static final String END = "\u0000end";

    public static void main(String[] args) throws Exception {
        File file = new File(args.length > 0 ? args[0] : "target/Fenvevan.bwextension");
        if (!file.isFile()) {
            System.err.println("No extension at " + file + "; build it first.");
            System.exit(2);
        }
        ClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, Main.class.getClassLoader());
        ControllerHost host = start(loader, System.out::println);

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException e) {
                System.out.println("input failed: " + e);
            }
            lines.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        while (true) {
            long wait = host.untilNextTask();
            String line = wait < 0 ? lines.take() : lines.poll(wait, TimeUnit.MILLISECONDS);
            if (END.equals(line)) break;
            if (line != null) host.input(line);
            host.runDue();
        }
        host.exit();
        System.exit(0);
    }

    /** Find the extension's definition, print what the DAW shows of it, create it and run its init. */
    public static ControllerHost start(ClassLoader loader, Consumer<String> out) {
        ControllerExtensionDefinition definition = null;
        for (ExtensionDefinition d : ServiceLoader.load(ExtensionDefinition.class, loader)) {
            if (d instanceof ControllerExtensionDefinition) definition = (ControllerExtensionDefinition) d;
        }
        if (definition == null) throw new IllegalStateException("no controller extension is registered");
        out.accept("EXTENSION " + definition.getName() + " " + definition.getVersion()
                + " by " + definition.getAuthor() + ", id " + definition.getId()
                + ", API " + definition.getRequiredAPIVersion());
        out.accept("HARDWARE " + definition.getHardwareVendor() + " " + definition.getHardwareModel()
                + ", " + definition.getNumMidiInPorts() + " MIDI in, " + definition.getNumMidiOutPorts() + " MIDI out");
        AutoDetectionMidiPortNamesList names = new AutoDetectionMidiPortNamesList();
        definition.listAutoDetectionMidiPortNames(names, PlatformType.LINUX);
        for (String[][] pair : names.candidates()) {
            out.accept("AUTODETECT in " + Arrays.toString(pair[0]) + " out " + Arrays.toString(pair[1]));
        }
        ControllerHost host = new ControllerHost(out);
        host.start(definition.createInstance(host));
        return host;
    }

    private Main() {
    }
}
