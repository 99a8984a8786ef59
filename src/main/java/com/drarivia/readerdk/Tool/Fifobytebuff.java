/*
 * Fixed-size byte ring buffer. Writes copy in at head and reads copy out from tail, both wrapping
 * at the array end. The istheSameSide flag goes false when a write wraps and true when a read
 * wraps, so equal head and tail can mean either empty or full. Reads can also peek, leaving tail
 * unchanged, which is what dump uses.
 */
package com.drarivia.readerdk.Tool;

public class Fifobytebuff {

	//用户数据区
	byte[] mBuff;
	//头指针 指向下一个写入位置
	int head;
	//尾指针 指向第一个元素
	int tail;
	
	//头尾是否在同一边
	boolean istheSameSide;
	
	/**
	 * Capacity is fixed here, and writes beyond the free space are cut short.
	 */
	public Fifobytebuff(int bufferSize)
	{
		mBuff = new byte[bufferSize];
		head = 0;
		tail = 0;
		//用于区分空满
		istheSameSide = true;
	}
	
	
	/**
	 * Equal indices with head on the same lap as tail mean empty; isFull below checks the other
	 * lap.
	 */
	boolean isEmpty()
	{
		// 两边在同一边 但位置相同
		if((true == istheSameSide) &&
			(head == tail))
		{
			return true;
		}
		return false;
	}
	
	boolean isFull()
	{
		//两边在不同一边 但位置相同
		if(   (false == istheSameSide) &&
			  (head == tail) 
		    )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @param data	数据
	 * @param pos   起始位置
	 * @param len   截至位置
	 * @return      传入数组的长度
	 */
	public int addData(byte data[] , int pos , int len)
	{
		// len is an end index, not a count: the bytes pos to len-1 are written.
		int dataLen = len  - pos;
		
		// Input beyond the free space is dropped.
		if(dataLen > this.getFreeLength())
		{
			dataLen = this.getFreeLength();
		}
		
		// head + datalen > mbuff.len
		// 一 数据需要回绕到缓冲区开头
		// 数据1  +  数据2 = 数据len.
		if(dataLen +  head > mBuff.length )
		{
			// Example with capacity 8, head 6 and 4 bytes: tmppos is 2, two bytes go to slots 6 to
			// 7 and two to slots 0 to 1, and head becomes 2.
			int tmppos = mBuff.length - head;
			System.arraycopy(data, pos, mBuff, head, tmppos);
			System.arraycopy(data, pos + tmppos, mBuff, 0, dataLen - tmppos);
			
			head = dataLen - tmppos;
			istheSameSide = false;
		}
		// head + datalen < mbuff.len
		// 二 不需要回绕
		else if(dataLen + head < mBuff.length )
		{
			System.arraycopy(data, pos, mBuff, head, dataLen);
			head = head + dataLen;
		}
		// head + datalen == mbuff.len
		// 三 正好写到缓冲区末尾，头回到0
		else 
		{
			System.arraycopy(data, pos, mBuff, head, dataLen);
			head = 0;
			istheSameSide = false;
		}
		// Returns data.length whatever pos, len or truncation were, not the count stored.
		return data.length;
	}

	public int addData(byte data[] , int len)
	{
		return addData(data,0,len);
	}
	
	public int addData(byte data[] )
	{
		return addData(data,0,data.length);
	}
	
	
	public int addData(byte data)
	{
		if(isFull())
		{
			// The single-byte write refuses when full instead of overwriting.
			return -1;
		}
		mBuff[head++] = data;
		
		if(head == mBuff.length)
		{
			head = 0;
			istheSameSide = false;
		}

		return 1;
	}
	
	
	public int getDataLen()
	{
		if(  istheSameSide  )
		{
			return  ( head -  tail );
		}
		else
		{
			// Head has wrapped, so add the capacity: with capacity 8, head 2 and tail 6 this gives
			// 4.
			return ( (head -  tail) + mBuff.length);
		}
	}
	
	public int getFreeLength()
	{
		return (mBuff.length - this.getDataLen());
	}
	
	private int interGetData(byte out[] ,int datapos,int len , boolean isKeep)
	{

		// Saved so a peek can undo the tail move below.
		int tmpTail = tail;
		boolean tmpSameSide = istheSameSide;
		
		
		if(len > getDataLen())
		{
			len = getDataLen();
		}
		

		// tail + datelen > mbuff.len
		// 一 读取需要回绕到缓冲区开头
		// 数据1  +  数据2 = 数据len.
		if(tail + len  >  mBuff.length)
		{
			int tmppos = mBuff.length - tail;
			System.arraycopy(mBuff, tail, out, datapos, tmppos);
			
			System.arraycopy(mBuff, 0, out, datapos + tmppos,  len - tmppos);
		
			tail = len -tmppos;
			istheSameSide = true;
		}
		// tail + datelen < mbuff.len
		// 二 不需要回绕
		else if(tail + len < mBuff.length)
		{
			System.arraycopy(mBuff, tail, out, datapos, len);
			tail = tail + len;
		}
		// tail + datalen == mbuff.len
		// 三 正好读到缓冲区末尾，尾回到0
		else 
		{
			System.arraycopy(mBuff, tail, out, datapos, len);
			tail = 0;
			istheSameSide = true;
		}

		// 只查看数据时恢复读取位置
		if(isKeep)
		{
			// Peek mode: the bytes are copied but stay queued.
			tail = tmpTail;
			istheSameSide = tmpSameSide;
		}
				
		return len;
	}
	
	public int getData(byte out[] ,int pos,int len)
	{
		return this.interGetData(out, pos, len, false);
	}
	
	public int getData(byte out[] ,int len)
	{
		return this.interGetData(out, 0, len, false);
	}
	
	public byte[] getData(int len)
	{
		byte[] tmp ;
		
		// Clamped before allocating, so the returned array's length equals the bytes read.
		if(len > getDataLen())
		{
			len = getDataLen();
		}
		
		tmp = new byte[len];
		
		this.getData(tmp, 0, tmp.length);
		
		return tmp;
	}
	
	public void clear()
	{
		head = 0;
		tail = 0;
		istheSameSide = true;
	}
	
	public byte[] dump()
	{
		// Sized to capacity; only the first getDataLen bytes are filled and the rest stay zero.
		byte[] data = new byte[mBuff.length];

		this.interGetData(data, 0, data.length,true);
		
		return data;
	}
}
