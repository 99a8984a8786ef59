/*
 * Drives ProtocolExtended through a scripted Ccid reader. It checks a 600-byte APDU sent and a
 * 532-byte response received in chained CCID parts, and three failures by their return code.
 */
package com.drarivia.reader.protocol;

import static com.drarivia.reader.protocol.Ccid.bytes;
import static com.drarivia.reader.protocol.Ccid.concat;
import static com.drarivia.reader.protocol.Ccid.msg;
import static com.drarivia.reader.protocol.Ccid.xfr;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class ProtocolExtendedTest {

	static byte[] reply(int chain, byte[] data) {
		// An RDR_to_PC_DataBlock with status 0 and the chain parameter in byte 9.
		return msg(0x80, 0, 0, 0, chain, data);
	}

	byte[] recv = new byte[1024];
	int[] recvLen = new int[1];

	@Test
	public void chainedCommandAndResponse() {
		// Two empty 0x10 replies answer the first two command parts, then the response comes as
		// 261 + 261 + 10 = 532 bytes marked 0x01, 0x03 and 0x02.
		Ccid reader = new Ccid(reply(0x10, new byte[0]), reply(0x10, new byte[0]),
				reply(0x01, bytes(0, 261)), reply(0x03, bytes(261, 261)), reply(0x02, bytes(522, 10)));
		byte[] apdu = bytes(7, 600);

		assertEquals(0, new ProtocolExtended(reader.cmd).protoTransmit(apdu, apdu.length, recv, recvLen));
		assertArrayEquals(bytes(0, 532), Arrays.copyOf(recv, recvLen[0]));
		// The command goes out as 261, 261 and 78 bytes (600 in all) with levels 1, 3 and 2, then
		// two empty 0x10 requests fetch response parts two and three; bSeq counts 0 to 4.
		assertArrayEquals(concat(xfr(0, 1, bytes(7, 261)), xfr(1, 3, bytes(7 + 261, 261)),
				xfr(2, 2, bytes(7 + 522, 78)), xfr(3, 0x10, new byte[0]), xfr(4, 0x10, new byte[0])),
				reader.sent.toByteArray());
	}

	@Test
	public void errors() {
		byte[] apdu = { 0, (byte) 0xB0, 0, 0, 0 };
		// bStatus 0x40 makes CardCmd.CmdRecv report a failed command.
		Ccid mute = new Ccid(msg(0x80, 0, 0x40, 0xFE, 0, new byte[0]));
		assertEquals(61445, new ProtocolExtended(mute.cmd).protoTransmit(apdu, 5, recv, recvLen));

		// No replies, so the first read hits end of stream.
		Ccid ended = new Ccid();
		assertEquals(612, new ProtocolExtended(ended.cmd).protoTransmit(apdu, 5, recv, recvLen));

		// A 300-byte response meets a 256-byte buffer.
		Ccid tooLong = new Ccid(reply(0, bytes(0, 300)));
		assertEquals(61441, new ProtocolExtended(tooLong.cmd).protoTransmit(apdu, 5, new byte[256], recvLen));
	}
}
