/*
 * Callbacks a player sends when playback starts, stops or loops.
 */
package com.zalnomex.players;

public interface PlaybackListener {

    void onStart();

    void onStop();

    void onLoop();

}
