package com.drarivia.reader.devicecontrol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayDeque;

/**
 * Stand-in for a CCID card reader with a card inserted (not the device): it reads each
 * PC_to_RDR_XfrBlock written to its OutputStream and answers with an RDR_to_PC_DataBlock on its
 * InputStream. The card echoes each command APDU followed by 90 00. At TPDU level the card speaks
 * T=1; at APDU level the reader exchanges whole APDUs in CCID chained parts.
 */
public class StandInReader {

	static final int MAX_PART = 261;
	static final int CARD_IFS = 32;

	final boolean tpdu;
	final ArrayDeque<Byte> replies = new ArrayDeque<Byte>();
	final ByteArrayOutputStream message = new ByteArrayOutputStream();
	final ByteArrayOutputStream command = new ByteArrayOutputStream();
	byte[] response = new byte[0];
	int responsePos = 0;
	int cardNs = 0;

	public StandInReader(boolean tpdu) {
		this.tpdu = tpdu;
	}

	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int read() {
				return replies.isEmpty() ? -1 : replies.poll() & 0xff;
			}
		};
	}

	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) {
				message.write(b);
				byte[] m = message.toByteArray();
				if (m.length >= 10 && m.length == 10 + ((m[1] & 0xff) | (m[2] & 0xff) << 8)) {
					message.reset();
					received(m);
				}
			}
		};
	}

	void received(byte[] m) {
		int level = (m[8] & 0xff) | (m[9] & 0xff) << 8;
		if (tpdu) {
			tpduBlock(m, m[11] & 0xff);
			return;
		}
		if (level != 0x10) {
			command.write(m, 10, m.length - 10);
		}
		if (level == 1 || level == 3) {
			reply(m, 0x10, new byte[0]);
			return;
		}
		if (level != 0x10) {
			startResponse();
		}
		// the last part is 0x02, or 0 when the response fits in one
		int n = Math.min(MAX_PART, response.length - responsePos);
		boolean more = responsePos + n < response.length;
		int chain = responsePos == 0 ? (more ? 0x01 : 0) : (more ? 0x03 : 0x02);
		reply(m, chain, nextPart(n));
	}

	// T=1: an I-block with the more bit is acknowledged, the last one starts the response
	void tpduBlock(byte[] m, int pcb) {
		if ((pcb & 0x80) == 0) {
			command.write(m, 13, m[12] & 0xff);
			if ((pcb & 0x20) != 0) {
				sendBlock(m, 0x80 | ((((pcb >> 6) & 1) ^ 1) << 4), new byte[0]);
				return;
			}
			startResponse();
		} else if ((pcb & 0xC0) != 0x80) {
			return;
		}
		int n = Math.min(CARD_IFS, response.length - responsePos);
		boolean more = responsePos + n < response.length;
		int ipcb = (cardNs << 6) | (more ? 0x20 : 0);
		cardNs ^= 1;
		sendBlock(m, ipcb, nextPart(n));
	}

	void startResponse() {
		command.write(0x90);
		command.write(0x00);
		response = command.toByteArray();
		responsePos = 0;
		command.reset();
	}

	byte[] nextPart(int n) {
		byte[] part = new byte[n];
		System.arraycopy(response, responsePos, part, 0, n);
		responsePos += n;
		return part;
	}

	void sendBlock(byte[] m, int pcb, byte[] inf) {
		byte[] block = new byte[4 + inf.length];
		block[1] = (byte) pcb;
		block[2] = (byte) inf.length;
		System.arraycopy(inf, 0, block, 3, inf.length);
		for (int i = 0; i < block.length - 1; i++) {
			block[block.length - 1] ^= block[i];
		}
		reply(m, 0, block);
	}

	// RDR_to_PC_DataBlock: 0x80, dwLength LE, bSlot, bSeq of the command, status 0, error 0, chain
	void reply(byte[] m, int chain, byte[] data) {
		byte[] head = { (byte) 0x80, (byte) data.length, (byte) (data.length >> 8), 0, 0, 0, m[6], 0, 0,
				(byte) chain };
		for (byte b : head) {
			replies.add(b);
		}
		for (byte b : data) {
			replies.add(b);
		}
	}
}
