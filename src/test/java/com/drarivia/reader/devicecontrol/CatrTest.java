/*
 * Checks Catr.analysis_atr's return code and its getters on ATRs written as spaced hex. parsed
 * asserts the expected return code and hands back the filled Atr_t for the getters. The cases
 * cover a T=1 ATR with every field read back, ATRs where the first PPS parameter byte stays 0x11,
 * a refused ATR and an ATR whose getXrc is null.
 */
package com.drarivia.reader.devicecontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CatrTest {

	static byte[] hex(String s) {
		// Spaces are stripped first, so an ATR can be written byte by byte.
		s = s.replace(" ", "");
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	static Atr_t parsed(String atr, int expected) {
		byte[] b = hex(atr);
		Atr_t st = new Atr_t();
		assertEquals(expected, Catr.analysis_atr(b, b.length, st));
		return st;
	}

	@Test
	public void t1Atr() {
		Atr_t st = parsed("3B DA 18 FF 81 B1 FE 75 1F 03 00 31 C5 73 C0 01 40 00 90 00 0C", 0);
		assertEquals(1, Catr.getProtocol(st));
		assertEquals(254, Catr.getIfsc(st));
		assertArrayEquals(hex("00 31 C5 73 C0 01 40 00 90 00"), Catr.getHistory(st));
		assertArrayEquals(hex("0C"), Catr.getXrc(st));
		assertArrayEquals(hex("11 10 FF 75 00 FE 00"), Catr.getPpsParam(st));
	}

	@Test
	public void presenceNibbleAndRates() {
		Atr_t st = parsed("3B 81 80 01 80 80", 0);
		assertArrayEquals(hex("80"), Catr.getHistory(st));
		// T=1 without TA1 keeps the default; a faster TA1 of 0x96 is not taken
		assertEquals(0x11, Catr.getPpsParam(parsed("3B 80 81 01 00", 0))[0]);
		assertEquals(0x11, Catr.getPpsParam(parsed("3B 91 96 81 01 80 00", 0))[0]);
		// a TA1 with a reserved D is not taken either
		assertEquals(0x11, Catr.getPpsParam(parsed("3B 91 1F 81 01 80 00", 0))[0]);
	}

	@Test
	public void otherPaths() {
		// The -1 is asserted inside parsed; the returned Atr_t is not used.
		parsed("3B 05 00 00", -1);
		Atr_t t0 = parsed("3B 68 00 00 00 73 C8 40 13 00 90 00", 0);
		// Besides the null TCK, this ATR gives a five-byte PPS parameter array rather than the
		// seven bytes of the T=1 case.
		assertNull(Catr.getXrc(t0));
		assertArrayEquals(hex("11 00 00 0A 00"), Catr.getPpsParam(t0));
	}
}
