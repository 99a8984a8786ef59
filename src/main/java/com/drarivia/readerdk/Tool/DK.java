/*
 * Shared integer codes for this reader package: operation results, where 0 is success and any
 * other value is an error, plus card presence states and reader availability states. The groups
 * reuse values: 0xf003 stands for both NOMROEDATA and READER_NOT_SUPPORT, and 0x01 for both
 * CARD_PRESENT and READER_UNAVAILABLE. So a value only makes sense together with the call that
 * returned it.
 */
package com.drarivia.readerdk.Tool;

/**
 * Holds only static constants and is never meant to hold state.
 */
public class DK
{
	/**
	 * Error codes are set against this value, so checks compare with it rather than with each
	 * error code.
	 */
	public static final int RETURN_SUCCESS = 0;
	
	/*
	 * 
	 *  错误代码为非0 
	 * 
	 */	
	
	/**
	 * 此方法返回操作失败，但没有返回详细参数
	 */
	public static final int RETURN_ERROR = 0xff01;
	
	/**
	 * 这个错误只用在接收数据的时候
	 * 意思是至少有一笔数据校验出错
	 */
	public static final int ERROR_RECEIVE_LRC = 0xf0;		
	
	/**
	 * 不支持选择的协议
	 */
	public static final int PROTO_NOT_SUPPORT = -1;
	
	/**
	 * 读卡器通讯错误
	 */
	public static final int IFD_COMMUNICATION_ERROR = 610+2;
	
	/**
	 * 读卡器不支持
	 */
	public static final int IFD_NOT_SUPPORTED = 610+4;
	
	/**
	 * 传输失败
	 */
	public static final int TRANS_RETURN_ERROR = 0xf001;
	
	/**
	 * 缓冲不足
	 */
	public static final int BUFFER_NOT_ENOUGH = 0xf002;
	
	/**
	 * 无数据
	 */
	public static final int NOMROEDATA = 0xf003;
	
	
	
	/**
	 * 读写操作超时
	 */
	public static final int TIMEOUT = 0xf004;
	
	/**
	 * 卡片操作超时
	 */
	public static final int CARD_TIMEOUT = 0xf005;
	
	/**
	 * 获取卡片状态
	 */
	public static final int CARD_STATUS = 0xe001;
	
	
	/**
	 * 卡在位
	 */
	public static final int CARD_PRESENT = 0x01;
	
	/**
	 * 未知状态
	 */
	public static final int CARD_UNKNOWN = 0x02;
	
	/**
	 * 卡不在位
	 */
	public static final int CARD_ABSENT = 0x03;
	
	/**
	 * 读卡器不支持该操作
	 */
	public static final int READER_NOT_SUPPORT = 0xf003;
	
	/*
	 * 
	 *  扩展功能 
	 * 
	 */
	
	/**
	 * 读卡器不可用（被使用）
	 */
	public static final int READER_UNAVAILABLE = 0x01;
	
	/**
	 * 读卡器可用
	 */
	public static final int READER_AVAILABLE = 0x02;
}
