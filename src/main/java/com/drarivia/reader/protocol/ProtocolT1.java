/*
 * Runs the T=1 block protocol for one command exchange over a CardCmd, driving a state machine in
 * protoTransmit. The command is queued and cut into I-blocks of at most ifsc bytes; each built
 * block goes through the TRANSMIT state, which sends it and then, falling through, reads the
 * card's reply according to lastState, the kind of block just built. Reply I-blocks are checked
 * with checkDataCrc and checkDataSq and their data collected until one arrives without the more
 * bit, and S requests are answered. The IFSC set by protoIctl or an IFS request and the sequence
 * numbers mSn and mCn stay in the instance across calls.
 */
package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.readerdk.Tool.Fifobytebuff;
import com.drarivia.readerdk.Tool.Javacrc;

public class ProtocolT1 implements IProto {
	CardCmd mCmd = null;

	final static int MAX_RECEIVE_BUFFER = 4096;
	final static int MAX_SEND_BUFFER = 1024;

	final static int MORE = 1;// more data is needed
	final static int NOMORE = 0;// no more data is needed

	/**
	 * Largest information field sent in one I-block; changed only to values 1..254, by protoIctl
	 * or by an IFS request in ICC_SpackWork.
	 */
	private int ifsc = 32;

	/**
	 * Send sequence number, toggled after each I-block is built; the card's R-blocks are checked
	 * against it.
	 */
	int mSn = 0;
	/**
	 * Sequence number expected on the card's next I-block, toggled when one is accepted; a resync
	 * request resets it and mSn to 0.
	 */
	int mCn = 0;

	// block type
	final int iIpack = 0x00;
	final int iRpack = 0x80;
	final int iSpack_Q = 0xC0;// request
	final int iSpack_R = 0xe0;// respond

	/**
	 * States of protoTransmit: BD_* build a block, R_BD_I and R_BD_R resend or rebuild after a
	 * sequence mismatch, TRANSMIT sends and reads the reply, END hands data to the caller, ERROR
	 * fails and OUT ends the loop.
	 */
	final int TRANSMIT = 0;

	final int BD_I = 1;

	final int BD_R = 2;

	final int BD_S_Q = 3;

	final int BD_S_R = 4;

	final int R_BD_I = 5;

	final int R_BD_R = 6;

	final int R_BD_S_Q = 7;

	final int R_BD_S_R = 8;

	final int BEGIN = 9;

	final int END = 10;

	final int ERROR = 11;

	final int OUT = 12;

	final byte S_PACK_CMD_RSYNC = 0;

	final byte S_PACK_CMD_IFSC = 1;

	final byte S_PACK_CMD_CANCELREQUEST = 2;

	final byte S_PACK_CMD_BWT = 3;

	int currentState;

	/**
	 * Records the kind of block just built, so the reply handling after TRANSMIT knows what the
	 * card is answering.
	 */
	int lastState;

	/**
	 * Classifies a PCB by its top bits: 0xxxxxxx I-block, 10xxxxxx R-block, 111xxxxx S response,
	 * 110xxxxx S request; for example 0xC1 is a request and 0xE1 its response.
	 */
	private int getPackType(byte pcb) {
		int ret;
		if ((pcb & 0x80) == 0) {
			ret = iIpack;
		} else if ((pcb & 0xc0) == 0x80) {
			ret = iRpack;
		} else if ((pcb & 0xe0) == 0xe0) {
			ret = iSpack_R;
		} else {
			ret = iSpack_Q;
		}
		return ret;
	}

	/**
	 * Reads the PCB at index 1, after the NAD byte.
	 */
	private int getPackType(byte[] databuf) {
		return getPackType(databuf[1]);
	}

	public ProtocolT1(CardCmd cmd) {
		mCmd = cmd;
	}

	@Override
	public int protoSend(byte[] sendDataBuff, int sendLen) {
		return 0;
	}

	@Override
	public int protoRecv(byte[] recvDataBuff, int[] recvLen) {
		return 0;
	}

	@Override
	public int protoTransmit(byte[] sendDataBuff, int sendDataLen,
			byte[] recvDataBuff, int[] recvLen) {

		Fifobytebuff fifoSend = new Fifobytebuff(sendDataLen + 1);

		fifoSend.addData(sendDataBuff, sendDataLen);

		Fifobytebuff fifoRecv = new Fifobytebuff(MAX_RECEIVE_BUFFER);

		byte[] sendBuf = new byte[260];
		int sendBufLen[] = new int[1];
		byte[] recvBuf = new byte[260];
		int recvBufLen[] = new int[1];

		String errStr = "";

		int ret = 0;

		currentState = BEGIN;
		
		lastState = BEGIN;

		for (;;) {

			if (OUT == currentState) {
				break;
			}

			switch (currentState) {
			case BEGIN:
				currentState = BD_I;
				lastState = BEGIN;
				break;

			case BD_I:
				// Longer data is split; e.g. 70 bytes with ifsc 32 go as 32 and 32 with the more
				// bit set, then 6 without it, each later block built after the card's R-block
				// acknowledges the previous one.
				if (fifoSend.getDataLen() > ifsc) {
					fifoSend.getData(sendBuf, ifsc);
					I_Packed.I_Build(NOMORE, mSn, MORE, sendBuf, ifsc, sendBuf,
							sendBufLen);
				} else {
					sendBufLen[0] = fifoSend.getDataLen();
					fifoSend.getData(sendBuf, fifoSend.getDataLen());
					I_Packed.I_Build(NOMORE, mSn, NOMORE, sendBuf,
							sendBufLen[0], sendBuf, sendBufLen);
				}
				// Toggled right after building, so the R-block asking for the next chunk must
				// carry this new value, which is what the iRpack check compares against.
				mSn ^= 1;
				currentState = TRANSMIT;
				lastState = BD_I;
				break;

			case BD_R:
				// Asks for the card's next chained I-block, using mCn as already toggled on
				// acceptance.
				R_Packed.R_Build(NOMORE, mCn, sendBuf, sendBufLen);
				currentState = TRANSMIT;
				lastState = BD_R;
				break;

			case BD_S_Q:
				// this can`t happen actually
				break;
			case BD_S_R:
				// INF length is the reply length less the 3-byte prologue and 1-byte LRC; e.g. a
				// 5-byte IFS request yields one INF byte copied from offset 3.
				int size = recvBufLen[0] - 3 - 1;
				byte[] databuf = new byte[recvBufLen[0]];
				System.arraycopy(recvBuf, 3, databuf, 0, size);
				S_Packed.S_Build(NOMORE, 1, recvBuf[1], databuf,
						recvBufLen[0] - 4, sendBuf, sendBufLen);
				currentState = TRANSMIT;
				lastState = BD_S_R;
				break;

			// Sends sendBuf again as it stands, without rebuilding it or changing mSn.
			case R_BD_I:
				currentState = TRANSMIT;
				lastState = BD_I;
				break;

			case R_BD_R:
				R_Packed.R_Build(NOMORE, mCn, sendBuf, sendBufLen);
				currentState = TRANSMIT;
				lastState = BD_R;
				break;

			case TRANSMIT: {

				mCmd.BuildApdu(sendBuf, sendBufLen[0], 0, 0);
				if ((mCmd.Transmit(sendBuf, sendBufLen[0], recvBuf,
						recvBufLen)) != 0) {
					currentState = ERROR;
					lastState = TRANSMIT;
					break;
				}

				// A reply must hold the 10-byte reader header plus at least a 3-byte prologue and
				// a 1-byte LRC; the header is then stripped so recvBuf starts at the NAD.
				if (recvBufLen[0] >= 10 + 4) {

					recvBufLen[0] -= 10;
					System.arraycopy(recvBuf, 10, recvBuf, 0, recvBufLen[0]);

				} else {
					currentState = ERROR;
					lastState = TRANSMIT;
					break;
				}
			}

				// TRANSMIT has no break after its block, so on success control falls into this
				// switch and the reply is handled by the kind of block last sent.
				switch (lastState) {
				case BD_I:
					switch (getPackType(recvBuf[1])) {
					case iIpack:
						if (!checkDataCrc(recvBuf, recvBufLen[0])) {
							currentState = ERROR;
							lastState = TRANSMIT;
							errStr = "check data Crc error";
							break;
						} else {
							// A matching sequence number toggles mCn; a mismatch asks for the
							// block again through R_BD_R.
							if (checkDataSq(recvBuf[1], mCn)) {
								mCn ^= 1;
							} else {
								currentState = R_BD_R;
								lastState = TRANSMIT;
								errStr = "check data sq error";
								break;
							}
						}

						if (moreIData(recvBuf[1])) {

							// Drops the 3-byte prologue and the LRC so that only INF reaches
							// fifoRecv; a minimal 4-byte block adds nothing.
							recvBufLen[0] -= 4;

							System.arraycopy(recvBuf, 3, recvBuf, 0,
									recvBufLen[0]);

							fifoRecv.addData(recvBuf, recvBufLen[0]);
							currentState = BD_R;
							lastState = TRANSMIT;
							break;

						} else {

							recvBufLen[0] -= 4;

							System.arraycopy(recvBuf, 3, recvBuf, 0,
									recvBufLen[0]);

							fifoRecv.addData(recvBuf, recvBufLen[0]);
							currentState = END;
							lastState = TRANSMIT;
							break;

						}
					case iRpack:
						if (!checkDataCrc(recvBuf, recvBufLen[0])) {
							currentState = ERROR;
							lastState = TRANSMIT;
							break;
						} else {
							if (!checkDataSq(recvBuf[1], mSn)) {
								currentState = R_BD_I;
								lastState = TRANSMIT;
								break;
							}
						}
						// If more command data is queued the next I-block is built; otherwise the
						// exchange ends with no reply data.
						if (fifoSend.getDataLen() != 0) {
							currentState = BD_I;
							lastState = TRANSMIT;
						} else {
							currentState = END;
							lastState = TRANSMIT;
							break;
						}
						break;
					case iSpack_Q:
						if (!checkDataCrc(recvBuf, recvBufLen[0])) {
							currentState = ERROR;
							lastState = TRANSMIT;
							break;
						}

						{
							// ICC_SpackWork gets a copy trimmed to the block length, so its
							// data.length check sees the real size.
							byte[] tmp = new byte[recvBufLen[0]];
							System.arraycopy(recvBuf, 0, tmp, 0, recvBufLen[0]);
							ICC_SpackWork(tmp);
						}

						currentState = BD_S_R;
						lastState = TRANSMIT;
						break;
					case iSpack_R:

						currentState = ERROR;
						lastState = TRANSMIT;

						break;
					default:
						return -1;
					}
					break;

				case BD_R:
					switch (getPackType(recvBuf)) {
					case iIpack:
						if (!checkDataCrc(recvBuf, recvBufLen[0])) {
							currentState = ERROR;
							lastState = TRANSMIT;
							break;
						} else {
							if (checkDataSq(recvBuf[1], mCn)) {
								mCn ^= 1;
							} else {
								currentState = R_BD_R;
								lastState = TRANSMIT;
								break;
							}
						}

						if (moreIData(recvBuf[1])) {

							recvBufLen[0] -= 4;

							System.arraycopy(recvBuf, 3, recvBuf, 0,
									recvBufLen[0]);

							fifoRecv.addData(recvBuf, recvBufLen[0]);

							currentState = BD_R;

							lastState = TRANSMIT;
							break;

						} else {

							recvBufLen[0] -= 4;

							System.arraycopy(recvBuf, 3, recvBuf, 0,
									recvBufLen[0]);

							fifoRecv.addData(recvBuf, recvBufLen[0]);

							currentState = END;
							lastState = TRANSMIT;
							break;

						}
					case iRpack:
						if (!checkDataCrc(recvBuf, recvBufLen[0])) {
							currentState = ERROR;
							lastState = TRANSMIT;
							break;
						} else {
							return -1;
						}
					case iSpack_Q:
						if (!checkDataCrc(recvBuf, recvBufLen[0])) {
							currentState = ERROR;
							lastState = TRANSMIT;
							break;
						} else {
							currentState = BD_S_R;
							lastState = TRANSMIT;
							break;
						}
					case iSpack_R:
						currentState = ERROR;
						lastState = TRANSMIT;
						break;
					default:
						return -1;
					}
					break;
				case BD_S_Q:
					switch (getPackType(recvBuf)) {
					case iIpack:
						return -1;
					case iRpack:
						return -1;
					case iSpack_Q:
						return -1;
					case iSpack_R:

						if (fifoSend.getDataLen() != 0) {
							currentState = BD_I;
							lastState = BD_S_Q;
						} else {
							currentState = END;
							lastState = BD_S_Q;
							break;
						}
						break;
					default:
						return -1;
					}
					break;

				// After an S response has been sent, a card I-block is processed as in BD_I and an
				// S response either resumes sending or ends the exchange.
				case BD_S_R:
					switch (getPackType(recvBuf)) {
					case iIpack:
						if (!checkDataCrc(recvBuf, recvBufLen[0])) {
							currentState = ERROR;
							lastState = TRANSMIT;
							break;
						} else {
							if (checkDataSq(recvBuf[1], mCn)) {
								mCn ^= 1;
							} else {
								currentState = R_BD_R;
								lastState = TRANSMIT;
								break;
							}
						}

						if (moreIData(recvBuf[1])) {

							recvBufLen[0] -= 4;

							System.arraycopy(recvBuf, 3, recvBuf, 0,
									recvBufLen[0]);

							fifoRecv.addData(recvBuf, recvBufLen[0]);
							currentState = BD_R;
							lastState = TRANSMIT;
							break;

						} else {

							recvBufLen[0] -= 4;

							System.arraycopy(recvBuf, 3, recvBuf, 0,
									recvBufLen[0]);

							fifoRecv.addData(recvBuf, recvBufLen[0]);

							currentState = END;
							lastState = TRANSMIT;
							break;

						}
					case iRpack:
						return -1;
					case iSpack_Q:
						return -1;
					case iSpack_R:

						if (fifoSend.getDataLen() != 0) {
							currentState = BD_I;
							lastState = BD_S_Q;
						} else {
							currentState = END;
							lastState = BD_S_Q;
							break;
						}
						break;
					default:
						return -1;
					}
					break;
				default:
					return -1;
				}
				break;

			case R_BD_S_Q:
				currentState = ERROR;
				lastState = R_BD_S_R;
				break;

			case R_BD_S_R:
				currentState = ERROR;
				lastState = R_BD_S_R;
				break;

			case END:
				// Collected data larger than recvDataBuff leads to ERROR instead of a partial
				// copy.
				if (fifoRecv.getDataLen() > recvDataBuff.length) {
					currentState = ERROR;
					break;
				}
				recvLen[0] = fifoRecv.getDataLen();
				fifoRecv.getData(recvDataBuff, recvLen[0]);
				currentState = OUT;
				break;

			case ERROR:
				// On error the first byte is cleared, the length set to 0 and -1 returned.
				recvDataBuff[0] = 0;
				recvLen[0] = 0;
				ret = -1;
				currentState = OUT;
				break;

			case OUT: // Waning:OUT can`t be get into

				break;

			default:
				return -1;
			}

		}
		return ret;
	}

	/**
	 * Applies an S request: low nibble 0 (resync) resets both sequence numbers, 1 (IFS) takes the
	 * INF byte at index 3 as ifsc when it is within 1..254, other values change nothing. Returns
	 * that low nibble.
	 */
	private byte ICC_SpackWork(byte[] data) {
		switch (data[1] & 0x0f) {
		case S_PACK_CMD_RSYNC:
			mCn = 0;
			mSn = 0;
			break;
		case S_PACK_CMD_IFSC:
			if (data.length > 3 && isValidIfsc(data[3] & 0xff)) {
				ifsc = data[3] & 0xff;
			}
			break;
		}
		return (byte) (data[1] & 0x0f);
	}

	// pcb is the protocol control byte, sn the expected sequence number
	private boolean checkDataSq(byte pcb, int sn) {
		// I-blocks carry N(S) in bit 0x40 and R-blocks N(R) in bit 0x10, compared with sn % 2;
		// e.g. PCB 0x40 matches sn 1 and PCB 0x80 matches sn 0.
		if ((pcb & 0x80) == 0) {
			if (((pcb & 0x40) >> 6) == (sn % 2)) {
				return true;
			} else {
				return false;
			}

		} else if ((pcb & 0x80) == 0x80) {
			if (((pcb & 0x10) >> 4) == (sn % 2)) {
				return true;
			} else {
				return false;
			}
		} else
			return false;
	}

	private boolean moreIData(byte pcb) {
		// Bit 0x20 of an I-block PCB is the more-data bit.
		if ((pcb & 0x20) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * i is the block length including the trailing LRC, which is compared with the LRC computed
	 * over the first i - 1 bytes; TRANSMIT's length check ensures i is at least 4.
	 */
	private boolean checkDataCrc(byte[] recvBuf, int i) {
		byte crc;
		crc = recvBuf[i - 1];
		byte crc2 = Javacrc.csum_lrc_compute(recvBuf, i - 1);

		if (crc == crc2)
			return true;
		else
			return false;
	}

	@Override
	public int protoIctl(String Tag, String value) {
		// The tag is compared ignoring case and the value parsed as decimal, so non-numeric text
		// throws NumberFormatException; out-of-range values and other tags are ignored and 0 is
		// returned.
		if (Tag.equalsIgnoreCase("IFSC")) {// max packet length, T1 protocol
			int newIfsc = Integer.parseInt(value);
			if (isValidIfsc(newIfsc)) {
				ifsc = newIfsc;
			}
		}
		return 0;
	}

	// IFSC values 0x01..0xFE are defined for T=1
	private static boolean isValidIfsc(int value) {
		return value >= 1 && value <= 0xFE;
	}
}
