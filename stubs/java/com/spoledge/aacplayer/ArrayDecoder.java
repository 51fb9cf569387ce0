// Stand-in for the AAC player library's array decoder (native, not available):
// it only records which decoder was asked for.
package com.spoledge.aacplayer;

public class ArrayDecoder {
	private final int decoder;

	private ArrayDecoder(int decoder) {
		this.decoder = decoder;
	}

	public static ArrayDecoder create(int decoder) {
		return new ArrayDecoder(decoder);
	}

	@Override
	public String toString() {
		return "ArrayDecoder(" + decoder + ")";
	}
}
