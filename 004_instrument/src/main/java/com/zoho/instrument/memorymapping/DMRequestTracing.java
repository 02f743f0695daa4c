/*
 * Stores request rows as fixed-width, delimiter-separated text in a memory-mapped file split into
 * slots of slotSize bytes, with a FreeSlotAllocator supplying slot start and end offsets. With
 * slot reuse on, each row starts with a status flag ("1" live, "2" deleted), addRequest returns
 * the slot offset for later updateRequest and deleteRequest calls, and deleted slots go back to
 * the allocator. With reuse off, each row goes to the allocator's next offset, -1 is returned, and
 * a full file rolls over to name.1, name.2 and so on.
 */
package com.zoho.instrument.memorymapping;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMRequestTracing {

	public boolean memMapCreated = false;
	public static boolean enableMemoryMap = false;
	
	private int slotSize = 300;
	private FreeSlotAllocator slotAllocator;
	
	private boolean reuseSlots = true;
	private static final String MARK_AS_NEW = "1";
	private static final String MARK_AS_DELETE = "2";
	private String delimiter = "$";
	private static Logger logger = Logger.getLogger(DMRequestTracing.class.getName());
	
	//memMapFileChannel
	private FileChannel fc = null;
	private RandomAccessFile raf = null;
	private MappedByteBuffer buffer =  null;
	private String fileName;
	private int fileNo = 0;

	public DMRequestTracing(String name, int slotSize, String delimiter,boolean isReuseSlots) {

		this.slotSize = slotSize;
		this.delimiter = delimiter;
		this.reuseSlots = isReuseSlots;
		this.fileName = name;
		initializeMemMap(name,slotSize,isReuseSlots);
	}

	
	/**
	 * Returns early while the current allocator still reports free slots, so a new file is mapped
	 * only once the current one is full.
	 */
	private synchronized void initializeMemMap(String fileName,int slotSize,boolean isReuseSlots)
	{
		try {
			if(slotAllocator!=null && slotAllocator.getNoOfFreeSlots()>0) {
				return;
			}
			if(fc != null) {
				buffer.force(); //to sync with file
				fc.close();
				raf.close();
			}

			// ---------------------------initializing memoryMap----------------
			String path = isReuseSlots?"/dev/shm/mi_mm":"/tmp/mi_mm";
			raf = MemoryMapDS.createMemoryMap(path,fileName, slotSize);
			fc = raf.getChannel();
			buffer = fc.map(FileChannel.MapMode.READ_WRITE, 0,
					FreeSlotAllocator.TOTAL_SLOTS * slotSize);
			// Only a new mapping gets a new allocator, so a failure above leaves the old file full.
			slotAllocator = new FreeSlotAllocator(slotSize, isReuseSlots);
			memMapCreated = true;
			logger.info("Memory mapping enabled:" + fileName);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while initializing memMap", e);
		}
	}
	
	
	private void writeToFile(byte[] byteArr, int position,String message)
	{
		try {
			// In append mode the caller's position is ignored in favour of the allocator's next
			// offset; a negative offset means the file is exhausted, so the next numbered file is
			// mapped and the offset is taken again.
			position = !reuseSlots? slotAllocator.getStartPointer():position;
			if(!reuseSlots && position < 0) {
				initializeMemMap(fileName+"."+(++fileNo),slotSize,reuseSlots);
				position = slotAllocator.getStartPointer();
			}
			int endPosition = slotAllocator.getEndPointer(position);

			MappedByteBuffer buff;
			// The slice is a separate view whose position and limit are set to the slot's range; a
			// row longer than that range makes put throw, and the exception is only logged, so the
			// row is dropped.
			buff = buffer.position(0);
			buff = buff.slice();
			buff = buff.position(position).limit(endPosition);
			buff.put(byteArr);
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while writing data to file", e);
		}
	}

	public int addRequest(String[] request, int[] fieldSize) {
		if (!memMapCreated) {
			return -1;
		}

		if (!reuseSlots) {
			byte[] byteArr = getBytesOfRequest(request, delimiter, reuseSlots, fieldSize);
			writeToFile(byteArr, -1,"eventmapadd");
			return -1;
		}

		int startPosition = slotAllocator.getStartPointer();
		if (startPosition < 0) {
			return -1;
		}
		// The whole row is written flagged as deleted first, and only then is its first byte
		// overwritten with the live flag.
		byte[] byteArr = getBytesOfRequest(request, delimiter, reuseSlots, fieldSize, MARK_AS_DELETE);
		writeToFile(byteArr, startPosition,"addReq");
		byteArr = MARK_AS_NEW.getBytes();
		writeToFile(byteArr, startPosition,"delReq");
		return startPosition;
	}

	public void updateRequest(int position, String[] request, int[] fieldSize) {
		if (position < 0 || !memMapCreated) {
			return;
		}
		// In reuse mode the rewritten row carries the live flag again; in append mode the position
		// is ignored and a new row is appended.
		byte[] byteArr = getBytesOfRequest(request, delimiter, reuseSlots, fieldSize);
		writeToFile(byteArr, position,"updateReq");
	}

	public void deleteRequest(int position) {
		if (position < 0 || !memMapCreated) {
			return;
		}
		// Only the status byte at the slot start is overwritten, leaving the old field text in
		// place, before the slot is freed.
		byte[] byteArr = MARK_AS_DELETE.getBytes();
		writeToFile(byteArr, position,"delReq");
		slotAllocator.markSlotAsFree(position);
	}

	static byte[] getBytesOfRequest(String[] request, String delimiter, boolean reuseSlot, int[] fieldSize) {
		return getBytesOfRequest(request, delimiter, reuseSlot, fieldSize, MARK_AS_NEW);
	}

	/**
	 * Example: request {"GET","/a"}, fieldSize {5,3}, delimiter "$", reuse on and status "1" give
	 * "1$GET  $/a $\n". fieldSize needs at least as many entries as request, and the bytes use the
	 * platform default charset, so non-ASCII text can exceed the padded width.
	 */
	private static byte[] getBytesOfRequest(String[] request, String delimiter, boolean reuseSlot, int[] fieldSize,
			String status) {

		StringBuilder builder = new StringBuilder();
		if (reuseSlot) {
			builder.append(status);
			builder.append(delimiter);
		}
		for (int i = 0; i < request.length; i++) {
			builder.append(fillSpace(request[i], fieldSize[i]));
			builder.append(delimiter);
		}
		builder.append("\n");
		return builder.toString().getBytes();
	}

	/**
	 * Cuts the value to length characters or pads it with spaces: ("abcdef",4) gives "abcd" and
	 * ("ab",4) gives "ab  ".
	 */
	private static String fillSpace(String value, int length) {
		if (value.length() >= length) {
			return value.substring(0, length);
		}

		char[] padding = new char[length - value.length()];
		Arrays.fill(padding, ' ');
		return value + new String(padding);
	}

	static class SlotData {
		ByteBuffer buffer;
		int position;

		SlotData(ByteBuffer buffer, int position) {
			this.buffer = buffer;
			this.position = position;
		}

		public ByteBuffer getByteBuffer() {
			return this.buffer;
		}

		public int getPosition() {
			return this.position;
		}

		public void setPosition(int position) {
			this.position = position;
		}

	}
}
