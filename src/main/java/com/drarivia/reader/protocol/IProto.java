package com.drarivia.reader.protocol;

/**
 * A card protocol over the reader's CCID command layer.
 */
public interface IProto {
	int protoIctl(String Tag, String value);

	int protoSend(byte[] sendDataBuff, int sendLen);

	int protoRecv(byte[] recvDataBuff, int[] recvLen);

	int protoTransmit(byte[] sendDataBuff, int sendLen, byte[] recvDataBuff, int[] recvLen);
}
