package com.melraro.channel;

/**
 * A session of the channel layer: either the client's link to a platform or device (MC) or this
 * phone registered as a unit (MPU).
 */
public abstract class TSChannel {

    /**
     * True when the far end is a platform server, false when it is a single device.
     */
    public abstract boolean isPlatform();

    /**
     * Stops the session's loop and waits for it to end.
     */
    public abstract void stopLoop() throws InterruptedException;

    /**
     * Releases the session; it may not be used afterwards.
     */
    public abstract void delete();
}
