package com.drarivia.reader.protocol;

/**
 * T=1 R-block builder: no INF, N(R) in bit 4.
 */
class R_Packed {

	static void R_Build(int nad, int nr, byte[] out, int[] outLen) {
		I_Packed.Block_Build(nad, 0x80 | (nr << 4), null, 0, out, outLen);
	}
}
