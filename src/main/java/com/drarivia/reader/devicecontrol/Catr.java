/*
 * Parses a smart card answer-to-reset into an Atr_t and offers getters over the parsed result,
 * plus the parameter bytes to send for T=1 or T=0. analysis_atr must run first on a given Atr_t,
 * because every other method only reads the fields it fills: the raw copy, the interface-byte
 * sets, the protocol, the IFSC, the historical bytes and any trailing check bytes. getPpsParam
 * picks a speed byte by comparing the card's TA1 with a default through the Fi and Di tables.
 */
package com.drarivia.reader.devicecontrol;

class Catr {
	
	/**
	 * Number of set bits in each 4-bit value, i.e. how many of TA, TB, TC and TD a Y nibble
	 * announces; for 0xB (1011) it gives 3.
	 */
	static byte[] atr_num_ib_table = new byte[] {0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4 };
	
	/**
	 * Clock rate conversion factors indexed by the F nibble of a speed byte; -1 marks reserved
	 * codes.
	 */
	static int[] Fi = { 372, 372, 558, 744, 1116, 1488, 1860, -1, -1, 512,
		768, 1024, 1536, 2048, -1, -1 };

	/**
	 * Baud rate adjustment factors indexed by the D nibble; -1 marks reserved codes.
	 */
	static int[] Di = { -1, 1, 2, 4, 8, 16, 32, 64, 12, 20, -1, -1, -1, -1,
			-1, -1 };
	
	static byte border =(byte) 0x16;
	
	/**
	 * Returns 0, or -1 when the interface bytes run past the data, more sets are announced than
	 * atr_st.ib holds, or the historical bytes do not fit; atr_st.ib and atr_st.hb must already be
	 * allocated. Example 3B 02 14 50: T0 = 0x02 gives two historical bytes and no interface bytes,
	 * so proto is 0, ifsc 0x20, hb is 14 50 and TCK is null.
	 */
	static public int analysis_atr(byte[] atr_array, int atr_len, Atr_t atr_st) {
		StringBuilder strbul = new StringBuilder();
		for (int i = 0; i < atr_len; i++)
		{
			strbul.append(String.format("%02x ", atr_array[i]));			
		}
		System.out.println("--------- atr : "+strbul.toString());
		
		byte[] array_atr;
		array_atr = new byte[atr_len];
		System.arraycopy(atr_array, 0, array_atr, 0, atr_len);
		atr_st.atr = new byte[atr_len];
		System.arraycopy(atr_array, 0, atr_st.atr, 0, atr_len);

		atr_st.length = array_atr.length;

		Atr_t._ib temp;

		atr_st.TS = array_atr[0];

		atr_st.T0 = array_atr[1];
		atr_st.hbn = atr_st.T0 & 0x0f;

		// The upper nibble of T0 flags which of TA1..TD1 follow; each check below masks a single
		// bit, so sign extension from the byte shift does not matter.
		byte TDi = (byte) (atr_st.T0 >> 4);

		int pn = 0;
		int pointer = 1;

		// Each [TA||TB||TC||TD] set is stored in ib[pn]; when TD is present
		// another set follows and pn is increased inside the loop
		for (;pointer < array_atr.length;) {

			if (pn >= atr_st.ib.length)
				return -1;

			// Needs at least one byte after the announced interface bytes, so a set that ends on
			// the last byte of the ATR is rejected.
			if ((pointer + atr_num_ib_table[TDi & 0x0f]) >= array_atr.length)
				return -1;

			if ((TDi & 0x01) != 0) {
				pointer++;
				temp = atr_st.ib[pn][0];
				temp.value = array_atr[pointer];
				temp.present = true;
			} else
				atr_st.ib[pn][0].present = false;

			if ((TDi & 0x02) != 0) {
				pointer++;
				temp = atr_st.ib[pn][1];
				temp.value = array_atr[pointer];
				temp.present = true;
			} else
				atr_st.ib[pn][1].present = false;

			if ((TDi & 0x04) != 0) {
				pointer++;
				temp = atr_st.ib[pn][2];
				temp.value = array_atr[pointer];
				temp.present = true;
			} else
				atr_st.ib[pn][2].present = false;

			if ((TDi & 0x08) != 0) {
				pointer++;
				temp = atr_st.ib[pn][3];
				temp.value = array_atr[pointer];
				temp.present = true;
				// The TD byte's upper nibble announces the next set and its lower nibble names a
				// protocol.
				TDi = (byte) (atr_st.ib[pn][3].value >> 4);
				pn++;
			} else {
				atr_st.ib[pn][3].present = false;
				break;
			}
		}

		// The protocol comes from TD1's lower nibble; with no TD1 it is T=0.
		if (atr_st.ib[0][3].present) {
			atr_st.proto = atr_st.ib[0][3].value & 0x0f;
		} else {
			atr_st.proto = 0x00;
		}

		int m = 0;
		// IFSC is the first TA present in the second or later sets, defaulting to 0x20 (32) when
		// none is found.
		for (m = 1; m <= pn; m++) {
			if (atr_st.ib[m][0].present) {
				atr_st.ifsc = atr_st.ib[m][0].value & 0xff;
				break;
			}
		}
		if (m > pn) {
			atr_st.ifsc = 0x20;
		}

		// pointer sits on the last interface byte (or on T0), so this steps to the first
		// historical byte.
		pointer += 1;
		if (pointer + atr_st.hbn > array_atr.length)
			return -1;
		System.arraycopy(array_atr, pointer, atr_st.hb, 0, atr_st.hbn);
		pointer += atr_st.hbn;
		// Everything after the historical bytes is kept as TCK, which may be more than one byte.
		if (pointer < array_atr.length) {
			atr_st.TCK = new byte[array_atr.length - pointer];
			System.arraycopy(array_atr, pointer, atr_st.TCK, 0,
					atr_st.TCK.length);
		}else{
			atr_st.TCK = null;
		}

		return 0;
	}

	public static int getProtocol(Atr_t atr_st){
		return atr_st.proto;
	}
	
	/**
	 * Returns null for protocols other than T=0 and T=1. For T=1 the ATR supplies TA1 (through
	 * decide_baud_rate) for index 0, TC1 for index 2, TB3 for index 3 and TA3 for index 5; absent
	 * bytes leave the defaults.
	 */
	public static byte[] getPpsParam(Atr_t atr_st){
		byte[] pps_param = null;

		if (getProtocol(atr_st) == 0x01) {
			System.out.println("--------- getProtocol: T1 ");
			pps_param = new byte[] { 0x11, 0x10, 0x00, 0x4D, 0X00, 0x20, 0X00 };
			if (atr_st.ib[0][0].present) {
				pps_param[0] = decide_baud_rate(pps_param[0],
						atr_st.ib[0][0].value);
				System.out.println(String.format("--------- baud_rate : 0x%02X", pps_param[0]));
			}
			for (int i = 2; i < 7; i++) {
				if (atr_st.ib[2][0].present) {
					pps_param[5] = atr_st.ib[2][0].value;
					break;
				}
			}

			for (int i = 2; i < 7; i++) {
				if (atr_st.ib[2][1].present) {
					pps_param[3] = atr_st.ib[2][1].value;
					break;
				}
			}

			if (atr_st.ib[0][2].present) {
				pps_param[2] = atr_st.ib[0][2].value;
			}
			
			// The byte's unsigned value is compared, so only a rate above 0x96 is capped.
			if((pps_param[0] & 0xff) > 0x96){
				pps_param[0] = (byte)0x96;
				System.out.println("--------- beyond 0x96 speed rate");
			}

		} else if (getProtocol(atr_st) == 0x00) {
			System.out.println("--------- getProtocol: T0");
			pps_param = new byte[] { 0x11, 0x00, 0x00, 0x0A, 0X00, };
			if (atr_st.ib[0][0].present) {
				pps_param[0] = decide_baud_rate(pps_param[0],
						atr_st.ib[0][0].value);
				System.out.println(String.format("--------- baud_rate : 0x%02X", pps_param[0]));
			}
		}
		return pps_param;
	}
	
	/**
	 * one is 0x11 at both call sites. Example: TA1 = 0x13 gives 4/372 ≈ 0.0108 against 1/372 ≈
	 * 0.0027, so 0x11 is kept; TA1 = 0x11 ties and also keeps one.
	 */
	private static byte decide_baud_rate(byte one, byte two) {
		int Fi_1 = (one >> 4) & 0x0f;
		int Di_1 = one & 0x0f;
		int Fi_2 = (two >> 4) & 0x0f;
		int Di_2 = two & 0x0f;

		// Compares D/F ratios and keeps the lower one, so the card's TA1 is used only when it is
		// not faster than the default 0x11 (372/1, against 0x96 = 512/32). A TA1 with a reserved
		// F or D (-1 in the tables) is not taken.
		if ((float) Di[Di_1] / Fi[Fi_1] <= (float) Di[Di_2]
				/ Fi[Fi_2] || Di[Di_2] < 0 || Fi[Fi_2] < 0) {
			return one;
		} else {
			return two;
		}
	}
	
	public static byte[] getAtr(Atr_t atr_st){
		return atr_st.atr;
	}
	
	public static byte[] getXrc(Atr_t atr_st){
		return atr_st.TCK;
	}
	
	/**
	 * Returns a new array of exactly hbn bytes copied from the front of hb.
	 */
	public static byte[] getHistory(Atr_t atr_st){
		byte[] his;
		his = new byte[atr_st.hbn];
		System.arraycopy(atr_st.hb, 0, his, 0, atr_st.hbn);
		return his;
	}
	
	public static int getIfsc(Atr_t atr_st){
		return atr_st.ifsc;
	}
}
