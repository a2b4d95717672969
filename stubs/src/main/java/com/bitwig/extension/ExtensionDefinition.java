/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension;

import java.util.UUID;

/** What the DAW reads of an extension before it creates it; found through META-INF/services. */
public abstract class ExtensionDefinition {
    public abstract String getName();

    public abstract String getAuthor();

    public abstract String getVersion();

    public abstract UUID getId();

    public abstract int getRequiredAPIVersion();

    public String getHelpFilePath() {
        return null;
    }
}
