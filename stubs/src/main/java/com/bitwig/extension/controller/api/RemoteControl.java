/* Stand-in for the Bitwig Extension API, written from the Fenvevan extension's own calls. */
package com.bitwig.extension.controller.api;

/** One of the eight parameters of a remote-controls page. */
public class RemoteControl extends Parameter {
}
