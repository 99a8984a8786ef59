/*
 * Checks that Fifobytebuff returns bytes in the order added across reads and adds past its 8-byte
 * capacity, and that clear leaves no data and all 8 bytes free.
 */
package com.drarivia.readerdk.Tool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FifobytebuffTest {

	@Test
	public void wrapsInOrderAndClears() {
		Fifobytebuff fifo = new Fifobytebuff(8);
		fifo.addData(new byte[] { 1, 2, 3, 4, 5, 6 });
		assertArrayEquals(new byte[] { 1, 2, 3, 4 }, fifo.getData(4));
		fifo.addData(new byte[] { 7, 8, 9, 10 });
		// The 2 bytes left by the first read plus the 4 added make 6.
		assertEquals(6, fifo.getDataLen());
		assertArrayEquals(new byte[] { 5, 6, 7, 8, 9, 10 }, fifo.getData(6));

		fifo.addData(new byte[] { 11, 12, 13 });
		fifo.clear();
		assertEquals(0, fifo.getDataLen());
		assertEquals(8, fifo.getFreeLength());
	}
}
