/*
 * Runs ProtocolT1 against scripted T=1 blocks wrapped in CCID replies. Each test checks the
 * assembled response and, where it matters, every block sent. The cases are chaining both ways, a
 * bad LRC, a 1280-byte response, a block repeated on an R-block, and an IFS request from the card.
 */
package com.drarivia.reader.protocol;

import static com.drarivia.reader.protocol.Ccid.block;
import static com.drarivia.reader.protocol.Ccid.bytes;
import static com.drarivia.reader.protocol.Ccid.concat;
import static com.drarivia.reader.protocol.Ccid.xfr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ProtocolT1Test {

	static byte[] card(int pcb, byte... inf) {
		// One T=1 block from NAD 0 inside a data block with status 0 and chain 0.
		return Ccid.msg(0x80, 0, 0, 0, 0, block(0, pcb, inf));
	}

	byte[] recv = new byte[512];
	int[] recvLen = new int[1];

	byte[] response() {
		return Arrays.copyOf(recv, recvLen[0]);
	}

	@Test
	public void chainedCommandAndResponse() {
		// R-blocks 0x90 (N(R) 1) and 0x80 (N(R) 0) acknowledge the first two chained I-blocks,
		// then the card's I-blocks 0x20 (more set) and 0x40 carry 01 02 and 90 00.
		Ccid reader = new Ccid(card(0x90), card(0x80), card(0x20, (byte) 1, (byte) 2),
				card(0x40, (byte) 0x90, (byte) 0));
		ProtocolT1 t1 = new ProtocolT1(reader.cmd);
		t1.protoIctl("IFSC", "4");
		t1.protoIctl("IFSC", "255");
		byte[] apdu = bytes(0, 10);

		assertEquals(0, t1.protoTransmit(apdu, apdu.length, recv, recvLen));
		assertArrayEquals(new byte[] { 1, 2, (byte) 0x90, 0 }, response());
		// The 10-byte APDU goes as INF of 4, 4 and 2 bytes with PCB 0x20, 0x60, 0x00 (N(S) 0, 1,
		// 0, more bit on all but the last), then R-block 0x90 asks for the card's next block after
		// its chained 0x20.
		assertArrayEquals(concat(xfr(0, 0, block(0, 0x20, bytes(0, 4))),
				xfr(1, 0, block(0, 0x60, bytes(4, 4))),
				xfr(2, 0, block(0, 0x00, bytes(8, 2))),
				xfr(3, 0, block(0, 0x90))), reader.sent.toByteArray());
	}

	@Test
	public void badLrcEndsWithLengthZero() {
		byte[] reply = card(0x00, (byte) 0x90, (byte) 0);
		// Flipping one bit of the LRC byte; recvLen is set to 9 so the test can see it reset to 0.
		reply[reply.length - 1] ^= 1;
		ProtocolT1 t1 = new ProtocolT1(new Ccid(reply).cmd);
		recvLen[0] = 9;

		assertEquals(-1, t1.protoTransmit(new byte[] { 0, (byte) 0xB0 }, 2, recv, recvLen));
		assertEquals(0, recvLen[0]);
	}

	@Test
	public void longResponseKeptWhole() {
		byte[][] replies = new byte[40][];
		for (int i = 0; i < 40; i++) {
			// Forty 32-byte card blocks with N(S) alternating and the more bit on all but the
			// last: 40 × 32 = 1280, which fits the 2048-byte buffer.
			replies[i] = card((i % 2) << 6 | (i < 39 ? 0x20 : 0), bytes(i, 32));
		}
		byte[] big = new byte[2048];
		new ProtocolT1(new Ccid(replies).cmd).protoTransmit(bytes(0, 5), 5, big, recvLen);
		assertEquals(1280, recvLen[0]);
	}

	@Test
	public void blockRepeatedOnRequest() {
		// The R-block 0x80 carries N(R) 0, the N(S) of the block just sent, so that I-block goes
		// out again unchanged but for bSeq.
		Ccid reader = new Ccid(card(0x80), card(0x00, (byte) 0x90, (byte) 0));
		ProtocolT1 t1 = new ProtocolT1(reader.cmd);
		byte[] apdu = { 0, (byte) 0xB0 };

		t1.protoTransmit(apdu, apdu.length, recv, recvLen);
		assertArrayEquals(new byte[] { (byte) 0x90, 0 }, response());
		assertArrayEquals(concat(xfr(0, 0, block(0, 0x00, apdu)), xfr(1, 0, block(0, 0x00, apdu))),
				reader.sent.toByteArray());
	}

	@Test
	public void ifsRequestAnsweredAndApplied() {
		// The card answers the first I-block with S-block 0xC1 carrying 2, then 90 00; later an
		// R-block 0x80 acknowledges a chained block before the final I-block 0x40.
		Ccid reader = new Ccid(card(0xC1, (byte) 2), card(0x00, (byte) 0x90, (byte) 0), card(0x80),
				card(0x40, (byte) 0x90, (byte) 0));
		ProtocolT1 t1 = new ProtocolT1(reader.cmd);

		t1.protoTransmit(bytes(0, 5), 5, recv, recvLen);
		assertArrayEquals(new byte[] { (byte) 0x90, 0 }, response());
		t1.protoTransmit(bytes(5, 3), 3, recv, recvLen);
		assertArrayEquals(new byte[] { (byte) 0x90, 0 }, response());
		// After the 0xE1 answer, the 3-byte APDU goes as 2 + 1 bytes, PCB 0x60 then 0x00.
		assertArrayEquals(concat(xfr(0, 0, block(0, 0x00, bytes(0, 5))),
				xfr(1, 0, block(0, 0xE1, (byte) 2)),
				xfr(2, 0, block(0, 0x60, bytes(5, 2))),
				xfr(3, 0, block(0, 0x00, bytes(7, 1)))), reader.sent.toByteArray());
	}
}
