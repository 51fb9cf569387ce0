// Stand-in for the AAC player library's ArrayAACPlayer: an AACPlayer bound to a decoder.
package com.spoledge.aacplayer;

public class ArrayAACPlayer extends AACPlayer {
	private final ArrayDecoder decoder;

	public ArrayAACPlayer(ArrayDecoder decoder) {
		this.decoder = decoder;
	}

	@Override
	public String toString() {
		return "ArrayAACPlayer(" + decoder + ")";
	}
}
