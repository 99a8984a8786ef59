package com.drarivia.readerdk.Tool;

public class Javacrc {

	/**
	 * T=1 LRC: the XOR of the first len bytes of buf.
	 */
	public static byte csum_lrc_compute(byte[] buf, int len) {
		byte lrc = 0;
		for (int i = 0; i < len; i++) {
			lrc ^= buf[i];
		}
		return lrc;
	}
}
