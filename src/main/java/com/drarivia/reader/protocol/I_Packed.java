package com.drarivia.reader.protocol;

import com.drarivia.readerdk.Tool.Javacrc;

/**
 * T=1 I-block builder; also builds the [NAD, PCB, LEN, INF, LRC] frame for R- and S-blocks.
 */
class I_Packed {

	static void I_Build(int nad, int ns, int more, byte[] inf, int infLen, byte[] out, int[] outLen) {
		Block_Build(nad, (ns << 6) | (more << 5), inf, infLen, out, outLen);
	}

	// inf and out may be the same array: the INF is moved to offset 3 first
	static void Block_Build(int nad, int pcb, byte[] inf, int infLen, byte[] out, int[] outLen) {
		if (infLen > 0) {
			System.arraycopy(inf, 0, out, 3, infLen);
		}
		out[0] = (byte) nad;
		out[1] = (byte) pcb;
		out[2] = (byte) infLen;
		out[3 + infLen] = Javacrc.csum_lrc_compute(out, 3 + infLen);
		outLen[0] = 4 + infLen;
	}
}
