package com.garvevik.snoring;

final class DownloadSettings {
    private DownloadSettings() {
    }

    /**
     * Downloads may start while the device is online.
     */
    static boolean canDownload() {
        return NetworkChecker.isConnected();
    }
}
