/*
 * Public-field holder whose constructor preallocates a 7 by 4 grid of value/flag cells and a
 * 15-byte buffer.
 */
package com.drarivia.reader.devicecontrol;

class Atr_t {
	private static final int ATR_MAX_PROTOCOLS = 7;
	private static final int ATR_MAX_IB = 4;
	private static final int ATR_MAX_HISTORICAL = 15;

	class _ib {
		public byte value;
		public boolean present;
	};

	public Atr_t() {
		// Each of the 28 cells gets its own object, so none is null and each starts with value 0
		// and present false.
		ib = new _ib[ATR_MAX_PROTOCOLS][];
		for (int i = 0; i < ATR_MAX_PROTOCOLS; i++) {
			ib[i] = new _ib[ATR_MAX_IB];
			for (int j = 0; j < ATR_MAX_IB; j++) {
				ib[i][j] = new _ib();
			}
		}
		// The 15 bytes start at zero; hbn is a separate count and is not set here.
		hb = new byte[ATR_MAX_HISTORICAL];
	}

	public int length;
	public byte[] atr;
	public byte TS;
	public byte T0;
	public _ib ib[][];
	public byte[] hb;
	public int proto;
	public int pn;
	public int hbn;
	public byte[] TCK;
	public int ifsc;
}
