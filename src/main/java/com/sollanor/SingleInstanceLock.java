package com.sollanor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

import org.apache.commons.io.IOUtils;

/**
 * Utility class used to add/check a unique lock/file to ensure the application is only getting started one time.
 */
public class SingleInstanceLock {

	/** File for locking */
	private static final String LOCK_FILEPATH = new StringBuilder(String.valueOf(System.getProperty("java.io.tmpdir"))).append(File.separator).append(MyEasyLocalService.APPLICATION_NAME).append(".lock").toString();
	/** File for locking */
	private static final File lock = new File(LOCK_FILEPATH);
	/** Indicate if we already locked/check throught this instance or not */
	private static boolean locked = false;
	/** Channel holding the lock: kept referenced, the lock would go with it */
	private static FileChannel channel;

	/**
	 * Hide default constructor
	 */
	private SingleInstanceLock() {
	}

	/**
	 * GRAB THE LOCK FILENAME
	 *
	 * @return Returns the LOCK_FILEPATH.
	 */
	public static String getLockFileName() {
		return LOCK_FILEPATH;
	}

	/**
	 * This method initializes the lock file.
	 *
	 * @return fileLock
	 * @throws IOException
	 */
	private static FileLock initLockFile(String contentToWrite) throws IOException {
		// The channel is kept in a static field and left open on success. The lock lasts as long
		// as the channel is open, so it is held until the JVM ends.
		channel = new RandomAccessFile(LOCK_FILEPATH, "rw").getChannel();
		// tryLock does not block. It returns null when another process holds the lock. If this JVM
		// already holds it, it throws instead, and lock() handles that.
		FileLock fileLock = channel.tryLock();
		if (null != fileLock) {
			// RandomAccessFile in "rw" mode has already created the file, so this usually returns
			// false. deleteOnExit removes the file only on a normal JVM exit.
			lock.createNewFile();
			lock.deleteOnExit();
			// écrit par le canal qui tient le verrou : il n'est pas relâché entre-temps
			channel.truncate(0);
			channel.write(ByteBuffer.wrap(contentToWrite.getBytes()));
		} else {
			// The channel is closed when the lock was not obtained. The other process keeps its
			// lock.
			channel.close();
		}

		return fileLock;
	}

	/**
	 * INDICATES IF LOCK WAS SOME ALREADY EXISTING FILE.
	 *
	 * @return <code>true<code> if the lock file exists.
	 */
	public static boolean lockExists() {
		// Only checks that the file is present. After a crash the file can remain with no lock
		// held on it.
		return lock.exists();
	}

	/**
	 * INITIALIZES THE SINGLE LOCK FILE AND CHECKS FOR UNIQUE STARTUP OF THIS APP
	 *
	 * @return <code>true</code> upon successful lock creation (or if already locked by this instance), and
	 *         <code>false</code> if the lock could not be acquired.
	 * @throws IOException
	 */
	public static boolean lock(String contentToWrite) throws IOException {
		// Later calls in the same JVM return true at once and do not rewrite the content.
		if (locked) {
			return true;
		}

		try {
			if (null == initLockFile(contentToWrite)) {
				return false;
			}

			// All works great, set locked.
			locked = true;

			return true;
		} catch (Exception exception) {
			// Any failure while opening or locking counts as not locked. closeQuietly also accepts
			// a channel that was never opened.
			IOUtils.closeQuietly(channel);
		}

		return false;
	}
}
