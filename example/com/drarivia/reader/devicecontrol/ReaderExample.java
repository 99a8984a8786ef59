/*
 * Parses a hex ATR given on the command line, prints what Catr extracted from it, then sends each
 * following hex APDU through a StandInReader and prints the return code and response. The first
 * argument picks the layer: "tpdu" puts a ProtocolT1 over the CardCmd and gives it the IFSC from
 * the ATR, and any other value uses ProtocolExtended. CardCmd works on the reader's own streams,
 * so each CCID message written is answered into the input stream before the protocol reads it.
 */
package com.drarivia.reader.devicecontrol;

import java.util.Arrays;

import com.drarivia.reader.protocol.IProto;
import com.drarivia.reader.protocol.ProtocolExtended;
import com.drarivia.reader.protocol.ProtocolT1;

/**
 * Usage: ReaderExample tpdu|apdu ATR APDU... (hex). Parses the ATR, then sends each APDU through
 * the stand-in reader and prints the card's response.
 */
public class ReaderExample {

	/**
	 * Two characters make one byte, so "9000" gives {0x90, 0x00}; an odd last character is dropped
	 * because the length is halved, and a non-hex pair throws NumberFormatException.
	 */
	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}

	// null gives an empty string
	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; b != null && i < b.length; i++) {
			s.append(String.format("%02X", b[i]));
		}
		return s.toString();
	}

	public static void main(String[] args) {
		boolean tpdu = args[0].equals("tpdu");
		byte[] atr = hex(args[1]);
		Atr_t atr_st = new Atr_t();
		// A nonzero result stops the run before any reader or protocol is built.
		int ret = Catr.analysis_atr(atr, atr.length, atr_st);
		System.out.println("ATR result " + ret);
		if (ret != 0) {
			System.out.println("ATR refused");
			return;
		}
		System.out.println("protocol T=" + Catr.getProtocol(atr_st) + ", IFSC " + Catr.getIfsc(atr_st)
				+ ", historical " + hex(Catr.getHistory(atr_st)) + ", TCK " + hex(Catr.getXrc(atr_st))
				+ ", SetParameters " + hex(Catr.getPpsParam(atr_st)));

		StandInReader reader = new StandInReader(tpdu);
		CardCmd cmd = new CardCmd(reader.getInputStream(), reader.getOutputStream());
		IProto proto;
		if (tpdu) {
			proto = new ProtocolT1(cmd);
			// The IFSC is handed over as a decimal string.
			proto.protoIctl("IFSC", String.valueOf(Catr.getIfsc(atr_st)));
		} else {
			proto = new ProtocolExtended(cmd);
		}
		// Arguments from index 2 on are APDUs, printed from "APDU 1".
		for (int i = 2; i < args.length; i++) {
			byte[] apdu = hex(args[i]);
			// recvLen[0] tells how much of the 4096 bytes is the response, and the copy below
			// trims to it.
			byte[] recv = new byte[4096];
			int[] recvLen = new int[1];
			ret = proto.protoTransmit(apdu, apdu.length, recv, recvLen);
			System.out.println("APDU " + (i - 1) + ": return " + ret + ", response " + hex(Arrays.copyOf(recv, recvLen[0])));
		}
	}
}
