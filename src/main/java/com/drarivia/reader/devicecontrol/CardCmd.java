package com.drarivia.reader.devicecontrol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.drarivia.readerdk.Tool.DK;

/**
 * CCID command layer: frames PC_to_RDR_XfrBlock messages and reads the reader's RDR_to_PC replies
 * over the reader's byte streams.
 */
public class CardCmd {

	final static int CCID_HEADER_LEN = 10;

	DataInputStream mIn;
	OutputStream mOut;

	// the message built by BuildApdu, kept until it is sent
	byte[] mMsg;
	int mSeq = 0;

	public CardCmd(InputStream in, OutputStream out) {
		mIn = new DataInputStream(in);
		mOut = out;
	}

	// PC_to_RDR_XfrBlock: 0x6F, dwLength LE, bSlot, bSeq, bBWI, wLevelParameter LE, data
	public void BuildApdu(byte[] data, int len, int levelParameter, int bwi) {
		mMsg = new byte[CCID_HEADER_LEN + len];
		mMsg[0] = (byte) 0x6F;
		for (int i = 0; i < 4; i++) {
			mMsg[1 + i] = (byte) (len >> (8 * i));
		}
		mMsg[5] = 0;
		mMsg[6] = (byte) mSeq++;
		mMsg[7] = (byte) bwi;
		mMsg[8] = (byte) levelParameter;
		mMsg[9] = (byte) (levelParameter >> 8);
		if (len > 0) {
			System.arraycopy(data, 0, mMsg, CCID_HEADER_LEN, len);
		}
	}

	public int CmdSend() {
		try {
			mOut.write(mMsg);
			mOut.flush();
		} catch (IOException e) {
			return DK.IFD_COMMUNICATION_ERROR;
		}
		return DK.RETURN_SUCCESS;
	}

	// len[0] is the whole message's length, even when only a part of it fits into buf
	public int CmdRecv(byte[] buf, int[] len) {
		byte[] msg;
		try {
			byte[] head = new byte[CCID_HEADER_LEN];
			mIn.readFully(head);
			int dwLength = (head[1] & 0xff) | (head[2] & 0xff) << 8 | (head[3] & 0xff) << 16
					| (head[4] & 0xff) << 24;
			msg = new byte[CCID_HEADER_LEN + dwLength];
			System.arraycopy(head, 0, msg, 0, CCID_HEADER_LEN);
			mIn.readFully(msg, CCID_HEADER_LEN, dwLength);
		} catch (IOException e) {
			return DK.IFD_COMMUNICATION_ERROR;
		}
		System.arraycopy(msg, 0, buf, 0, Math.min(msg.length, buf.length));
		len[0] = msg.length;
		// bStatus bits 6-7 = 01: the command failed, bError (byte 8) tells why
		if ((msg[7] & 0xC0) == 0x40) {
			return DK.TRANS_RETURN_ERROR;
		}
		return DK.RETURN_SUCCESS;
	}

	// sends the message that the last BuildApdu built and reads the reply
	public int Transmit(byte[] send, int sendLen, byte[] recv, int[] recvLen) {
		int ret = CmdSend();
		if (ret != DK.RETURN_SUCCESS) {
			return ret;
		}
		return CmdRecv(recv, recvLen);
	}
}
