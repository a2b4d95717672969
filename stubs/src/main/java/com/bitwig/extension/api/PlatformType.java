/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.api;

public enum PlatformType {
    WINDOWS, LINUX, MAC
}
