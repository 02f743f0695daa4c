/*
 * Appends rows in the append-mode format with plain RandomAccessFile writes, packed back to back
 * rather than one per slot, and after 10000 rows closes the file and continues in name.1, name.2
 * and so on.
 */
package com.zoho.instrument.memorymapping;

import java.io.RandomAccessFile;

public class RAFHandler {

	private	String filePath,fileName, delimiter;
	private int slotSize, currentSlot, fileNo;
	private static final int TOTAL_SLOTS = 10000;
	private int[] fieldSize;
	private RandomAccessFile raf;
	
	public RAFHandler(String filePath, String fileName, String delimiter,int[] fieldSize,int slotSize) throws Exception {

		this.filePath = filePath;
		this.fileName = fileName;
		this.slotSize = slotSize;
		this.delimiter = delimiter;
		this.fieldSize = fieldSize;

		raf = MemoryMapDS.createMemoryMap(filePath, fileName, slotSize);
	}

	public void write(String[] data) throws Exception {

		if (currentSlot >= TOTAL_SLOTS) {
			raf.close();
			currentSlot = 0;
			raf = MemoryMapDS.createMemoryMap(filePath, fileName + "." + (++fileNo), slotSize);
		}

		byte[] byteArr = DMRequestTracing.getBytesOfRequest(data, delimiter, false, fieldSize);
		raf.write(byteArr);
		currentSlot++;
	}

}
