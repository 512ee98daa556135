/*
 * Receives media player progress, state and speakerphone callbacks, and supplies an audio type and
 * target address.
 */
package com.ixdatix.Presentity;

public interface MediaPlayerServiceStateListener {
    void onPlayProgressChanged(int progress);

    void onDownloadProgessChanged(int progress);

    void onMediaplayerStateChanged(int state);

    void onSpeakerphoneStateChanged(boolean isOn);

    int getAudioType();

    String getTargetAddress();
}
