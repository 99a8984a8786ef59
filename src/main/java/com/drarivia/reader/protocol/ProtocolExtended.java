package com.drarivia.reader.protocol;

import com.drarivia.reader.devicecontrol.CardCmd;
import com.drarivia.readerdk.Tool.DK;

public class ProtocolExtended implements IProto{

	CardCmd    mCmd;	

	final static int CMD_BUF_SIZE   = 4096;
	final static int MAX_CCID_MESSAGE_LEN = 271;
	
	public ProtocolExtended(CardCmd cmd) {
		mCmd = cmd;
	}
	
	@Override
	public int protoIctl(String Tag, String value) {
		return 0;
	}

	@Override
	public int protoSend(byte[] sendDataBuff,int sendLen){
		return 0;
	}
	
	@Override
	public int protoRecv(byte[] recvDataBuff,int[] recvLen){
		return 0;
	}
		
	@Override
	public int protoTransmit(byte[] sendDataBuff, int sendLen, byte[] recvDataBuff, int[] recvLen) {
		
		byte[] txBuf = new byte[CMD_BUF_SIZE];	
		byte[] rxBuf = new byte[CMD_BUF_SIZE];
		
		byte txChain = 0;
		
		int alReadySendLen = 0;
		
		int [] rxBufLen = new int[1];
		
		int ret;
			
		// C-ADPU EXTENDED
		alReadySendLen = 0;

		// Commands longer than the 4096-byte buffer are cut to 4096 bytes.
		if (sendLen > CMD_BUF_SIZE) {
			sendLen = CMD_BUF_SIZE;
		}
					
		int txBufLen = sendLen - alReadySendLen;

		// Each chunk is at most 261 bytes (271 minus the 10-byte CCID header); longer commands are
		// chained.
		if (txBufLen > (MAX_CCID_MESSAGE_LEN - 10)) {//C-APDU total length ,include the CCID header
			txBufLen = (MAX_CCID_MESSAGE_LEN - 10);
			// Chain code 1 starts a chain, 3 continues it, 2 ends it and 0 means a single block;
			// the loop sends until code 2 or 0.
			txChain = 1;
		}
		
		while(true){
			System.arraycopy(sendDataBuff, alReadySendLen, txBuf, 0, txBufLen);
			mCmd.BuildApdu(txBuf, txBufLen, txChain, 0);

			if ((ret = mCmd.CmdSend()) != 0) {
				return ret;
			}
			alReadySendLen += txBufLen;
			sendLen -= txBufLen;
			if ((2 == txChain) || (txChain == 0))
				break;			
			// Every chained block except the last is acknowledged by the reader before the next
			// one goes out.
			if ((ret = mCmd.CmdRecv(rxBuf, rxBufLen)) != 0) {
				return ret;
			}else{
				if (sendLen > MAX_CCID_MESSAGE_LEN - 10) {
					txChain = 3;
					txBufLen = MAX_CCID_MESSAGE_LEN - 10;
				} else {
					txChain = 2;
					txBufLen = sendLen;
				}
			}
		}

		// R-APDU
		int alReadyRecvLen = 0;
		
		while(true){
			int rtn = mCmd.CmdRecv(rxBuf,rxBufLen);
			if(rtn != 0){
				if(rtn == DK.IFD_COMMUNICATION_ERROR){
					return rtn;
				}
				// Byte 8 of the CCID reply is read even on failure; 0xFE there gives CARD_TIMEOUT.
				if(254 == (rxBuf[8]&0x000000FF)){
					return DK.CARD_TIMEOUT;
				}
				
				return rtn;
			}else{
				if(rxBufLen[0] < 10){
					return DK.TRANS_RETURN_ERROR;
				}
				// Replies that overrun rxBuf or would overflow the caller's buffer fail with
				// TRANS_RETURN_ERROR rather than being copied in part.
				if(rxBufLen[0] > rxBuf.length
						|| alReadyRecvLen + (rxBufLen[0] - 10) > recvDataBuff.length){
					return DK.TRANS_RETURN_ERROR;
				}
				if(rxBufLen[0] > 10){
					
					System.arraycopy(rxBuf, 10, recvDataBuff, alReadyRecvLen, rxBufLen[0] - 10);
					alReadyRecvLen += (rxBufLen[0] - 10) ;
					
				}
				// Codes 0x01, 0x03 and 0x10 mean more of the response follows, so another block is
				// asked for with chain code 0x10; any other code ends the response.
				switch(rxBuf[9]){//byPBBlockSize
					case 0x01:
					case 0x03:{
						
						mCmd.BuildApdu(null, 0, 16, 0);//Send next R-APDU block
													
						if ((rtn = mCmd.CmdSend()) != 0) {
							return rtn;
						}
						break;
					}
				case 0x10:{
					
					mCmd.BuildApdu(null, 0, 16, 0);//Send next R-APDU block
					
					if ((rtn = mCmd.CmdSend()) != 0) {
						return rtn;
					}
					break;
				}
				default:{
					// the last data block the R-APDU
					recvLen[0] = alReadyRecvLen;
					return 0;
				}}
				
			}
		}	
	}
}
