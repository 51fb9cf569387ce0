// Stand-in for the AAC player library's chunk player; only stop() is used here,
// which it takes from AACPlayer.
package com.spoledge.aacplayer;

public class AACFileChunkPlayer extends AACPlayer {
}
