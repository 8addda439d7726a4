package com.melraro.channel;

/**
 * Thrown when a channel object is used without an open native handle (DTC.checkValid). Unchecked,
 * since the DTC methods that check declare no exceptions.
 */
public class EmptyHandleException extends RuntimeException {

    public EmptyHandleException() {
        // The message is fixed and carries no handle value or cause.
        super("channel handle is empty");
    }
}
