/*
 * Prevents a second running instance by holding an OS file lock on a fixed file in the temp
 * directory. lock() writes the given content into that file and keeps the lock. The channel is
 * stored in a static field so the lock lasts as long as the process, and a repeated call in the
 * same process returns true at once through the locked flag.
 */
package com.sollanor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

public class SingleInstanceLock {

	private final static String LOCK_FILEPATH = System.getProperty("java.io.tmpdir")+File.separator+"MyEasyLocalService.lock";
	private static final File lock = new File(LOCK_FILEPATH);
	/**
	 * Set once the lock is held and never reset.
	 */
	private static boolean locked = false;
	// canal qui tient le verrou : gardé référencé, sinon le verrou part avec lui
	private static FileChannel lockFileHandle;

	private SingleInstanceLock() {
	}

	public static String getLockFileName() {
		return LOCK_FILEPATH;
	}

	private static FileLock initLockFile(String contentToWrite) throws IOException {
		lockFileHandle = new RandomAccessFile(LOCK_FILEPATH, "rw").getChannel();
		FileLock fileLock = null;

		// Returns null when another process holds the lock, and then null propagates to lock() as
		// false.
		fileLock = lockFileHandle.tryLock();

		if (fileLock != null) {
			lock.createNewFile();
			// deleteOnExit removes the file on normal JVM exit only.
			lock.deleteOnExit();
			// The lock is released so the content can be written through a separate stream and is
			// then taken again; if another process takes it in between, the second tryLock gives
			// null.
			fileLock.release();
			FileOutputStream fos = new FileOutputStream(LOCK_FILEPATH);
			fos.write(contentToWrite.getBytes());
			fos.close();
			fileLock = lockFileHandle.tryLock();
		}

		return fileLock;
	}

	public static boolean lockExists() {
		// Tests only whether the file exists, not whether a lock is held; a file left behind by an
		// abnormal exit still counts.
		return lock.exists();
	}

	public static boolean lock(String contentToWrite) throws IOException {

		if (locked)
			return true;

		try {
			FileLock lock = initLockFile(contentToWrite);

			if (lock == null)
				return false;

			locked = true;
			return true;

		} catch (Exception e) {

			return false;
		}

	}

}
