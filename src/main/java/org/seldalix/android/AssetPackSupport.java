package org.seldalix.android;

/* Stand-in for builds without Play Asset Delivery support */
final class AssetPackSupport {

    public AssetPackSupport(PythonSDLActivity activity) {
    }

    /**
     * Always throws, so any caller that reaches start must be ready for IllegalStateException.
     */
    public boolean start() {
        throw new IllegalStateException("Resource packs require a Play Asset Delivery build.");
    }

    /**
     * No-op, so callers can close unconditionally.
     */
    public void close() {
    }
}
