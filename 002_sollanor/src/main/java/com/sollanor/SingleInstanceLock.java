package com.sollanor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Holds an OS file lock in the temp directory for the life of the JVM. The lock is never released
 * explicitly.
 */
public class SingleInstanceLock {

	private static final String LOCK_FILEPATH = System.getProperty("java.io.tmpdir")	+ File.separator + MyEasyLocalService.APPLICATION_NAME + ".lock";
	private static final File lock = new File(LOCK_FILEPATH);
	private static boolean locked = false;
	/** Canal qui tient le verrou : gardé référencé, sinon le verrou part avec lui */
	private static FileChannel channel;

	private SingleInstanceLock() {
		super();
	}

	public static String getLockFileName() {
		return LOCK_FILEPATH;
	}

	private static FileLock initLockFile(final String contentToWrite) throws IOException {

		channel = new RandomAccessFile(LOCK_FILEPATH, "rw").getChannel();
		FileLock fileLock = channel.tryLock();
		if (fileLock != null) { // Non null - on créé le fichier et on
									// écrit le contenu
			lock.createNewFile();
			lock.deleteOnExit();
			// écrit par le canal qui tient le verrou, sans le relâcher
			channel.truncate(0);
			channel.write(ByteBuffer.wrap(contentToWrite.getBytes()));
		}

		return fileLock;
	}

	public static boolean lockExists() {
		// Only checks that the file exists, not that it is locked. A file left behind after a
		// crash also returns true.
		return lock.exists();
	}
	/**
	 * Lock the lock file.
	 * 
	 * @return <code>true</code> if the lock is acquired. <code>false</code> otherwise
	 */
	public static boolean lock(final String contentToWrite) throws IOException {
		// Repeated calls after a success return true without reopening the file.
		if (locked) {
			return true;
		}
		try {
			final FileLock fileLock = initLockFile(contentToWrite);
			if (fileLock == null) {
				return false; // failed to create/lock the file
			}
			locked = true;
			return true;
		} catch (Exception e) {
		}
		return false;
	}
	
}
