/*
 * A view-side playback contract mirroring the player's methods except playOn, plus a full-screen
 * interaction flag; Uri and listener arguments are marked non-null.
 */
package com.zalnomex.players;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.zalnomex.common.ContextDetails;

public interface IVideoView {

    void setUri(@NonNull Uri uri);

    void setFallbackUri(@NonNull Uri fallbackUri);

    void play();

    void pause();

    void release();

    void setListener(@NonNull PlaybackListener listener);

    void setContextDetails(ContextDetails contextDetails);

    long getLoopsCount();

    void setFullScreenInteraction(boolean isInFullscreen);

}
