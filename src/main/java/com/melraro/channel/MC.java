package com.melraro.channel;

/**
 * The client's session to a platform or a device, made by MCHelper.login. It keeps the address it
 * was opened to, which VAHelper uses as the stream address for direct device connections.
 */
public abstract class MC extends TSChannel {

    public static class Info {
        public String mAddr;
        public int mPort;
    }

    /**
     * The field is final, but getInfo hands out this same object. Changing its mAddr changes the
     * address the session reports.
     */
    private final Info mInfo = new Info();
    private final boolean mPlatform;

    protected MC(String addr, int port, boolean platform) {
        mInfo.mAddr = addr;
        mInfo.mPort = port;
        mPlatform = platform;
    }

    public Info getInfo() {
        return mInfo;
    }

    @Override
    public boolean isPlatform() {
        return mPlatform;
    }
}
