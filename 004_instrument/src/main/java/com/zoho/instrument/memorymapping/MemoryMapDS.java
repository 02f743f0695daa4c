/*
 * Creates or reopens a per-process slot file named "<pid>_<fileName>" in the given directory,
 * using /tmp instead when /dev/shm is absent, and sizes it to TOTAL_SLOTS times the slot size.
 */
package com.zoho.instrument.memorymapping;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;

public class MemoryMapDS {

	static RandomAccessFile createMemoryMap(String filePath,String fileName,int sizeOfSlot) throws Exception {

		String pid = getPid();
		if(!new File("/dev/shm").exists() && filePath.startsWith("/dev/shm")) {
			filePath=filePath.replaceAll("/dev/shm","/tmp");
		}
		File path = new File(filePath);
		if (!path.exists())
			path.mkdirs();

		File mmFile = new File(filePath + "/" + pid + "_"+fileName);

		// The directory is opened to all users, while the file below is readable by all but
		// writable only by its owner.
		path.setExecutable(true, false);
		path.setReadable(true, false);
		path.setWritable(true, false);
		
		mmFile.createNewFile();
		// The directory may be shared, so a link left at this name is never followed.
		if (Files.isSymbolicLink(mmFile.toPath())) {
			throw new IOException("Memory map file is a symbolic link: " + mmFile);
		}
		mmFile.setReadable(true, false);
		mmFile.setWritable(false, false);
		mmFile.setWritable(true, true);


		RandomAccessFile file = new RandomAccessFile(mmFile, "rw");
		file.setLength(FreeSlotAllocator.TOTAL_SLOTS*sizeOfSlot);
		return file;

	}

	/**
	 * Keeps the text before "@" in the runtime name, e.g. "4242@host" gives "4242".
	 */
	public static String getPid() throws Exception {
		String name = ManagementFactory.getRuntimeMXBean().getName();
		String[] parts = name.split("\\@");
		return parts[0];
	}
}
