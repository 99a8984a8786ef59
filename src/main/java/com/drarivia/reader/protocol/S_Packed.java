package com.drarivia.reader.protocol;

/**
 * T=1 S-block builder: response is 1 for an answer to the request whose PCB is given.
 */
class S_Packed {

	static void S_Build(int nad, int response, byte pcb, byte[] inf, int infLen, byte[] out, int[] outLen) {
		I_Packed.Block_Build(nad, 0xC0 | (response << 5) | (pcb & 0x0F), inf, infLen, out, outLen);
	}
}
