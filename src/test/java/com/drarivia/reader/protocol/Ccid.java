/*
 * Scripted CCID reader for the protocol tests. All replies given to the constructor are joined
 * into one input stream that CardCmd reads in order, and everything CardCmd writes collects in
 * sent, so a test can compare the exact bytes sent. The static helpers build both the scripted
 * replies and the expected messages.
 */
package com.drarivia.reader.protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import com.drarivia.reader.devicecontrol.CardCmd;

/** Scripted reader for the protocol tests: replies to read, and a record of what went out. */
class Ccid {
	final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	final CardCmd cmd;

	/**
	 * Once the replies run out, CardCmd's readFully reaches end of stream and reports a
	 * communication error.
	 */
	Ccid(byte[]... replies) {
		cmd = new CardCmd(new ByteArrayInputStream(concat(replies)), sent);
	}

	// a CCID message: type, dwLength LE, slot 0, seq, three header bytes, data
	static byte[] msg(int type, int seq, int b7, int b8, int b9, byte[] data) {
		// Only the low two dwLength bytes are filled, which covers data up to 65535 bytes; bSlot
		// stays 0.
		byte[] m = new byte[10 + data.length];
		m[0] = (byte) type;
		m[1] = (byte) data.length;
		m[2] = (byte) (data.length >> 8);
		m[6] = (byte) seq;
		m[7] = (byte) b7;
		m[8] = (byte) b8;
		m[9] = (byte) b9;
		System.arraycopy(data, 0, m, 10, data.length);
		return m;
	}

	static byte[] xfr(int seq, int level, byte[] data) {
		// Gives what CardCmd.BuildApdu writes with bBWI 0, the level split low byte then high
		// byte.
		return msg(0x6F, seq, 0, level, level >> 8, data);
	}

	static byte[] block(int nad, int pcb, byte... inf) {
		byte[] b = new byte[4 + inf.length];
		b[0] = (byte) nad;
		b[1] = (byte) pcb;
		b[2] = (byte) inf.length;
		System.arraycopy(inf, 0, b, 3, inf.length);
		// The last byte is the XOR of all before it, as Javacrc.csum_lrc_compute gives; block(0,
		// 0x80) is 00 80 00 80.
		for (int i = 0; i < b.length - 1; i++) {
			b[b.length - 1] ^= b[i];
		}
		return b;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (byte[] p : parts) {
			all.write(p, 0, p.length);
		}
		return all.toByteArray();
	}

	static byte[] bytes(int from, int count) {
		byte[] b = new byte[count];
		for (int i = 0; i < count; i++) {
			// bytes(7, 3) is 07 08 09; the byte cast wraps past 0xFF, so bytes(0, 532) repeats
			// every 256.
			b[i] = (byte) (from + i);
		}
		return b;
	}
}
