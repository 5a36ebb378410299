/*
 * Stores one serializable object in an app-private file and reads it back. save turns the object
 * into bytes with Java serialization and writes them to the named file. load reads the file into
 * memory and deserializes it. The methods keep no state, so files written by save are the only
 * link between them.
 */
package com.ralnevan.global.android.support;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class DiskCache {

	public static void save(final Context context, final String fileName, final Object object) throws IOException {

		final byte[] bytes = serialize(object);
		Logger.debug("CacheDisk", "saved cache object: " + bytes.toString());
		// MODE_PRIVATE writes a file only this app can open, replacing any earlier content under
		// that name.
		final FileOutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			os.write(bytes);
		} finally {
			os.close();
		}
	}

	public static Object load(final Context context, final String fileName) throws IOException {

		final FileInputStream is = context.openFileInput(fileName);
		// The buffer is sized from available(), and reading repeats until read returns 0 or -1.
		final byte[] buffer = new byte[is.available()];
		while (is.read(buffer) > 0)
            ;

		is.close();
		return deserialize(buffer);
	}

	// Throws when serialization fails, e.g. for an object in the graph that is not Serializable
	private static byte[] serialize(final Object obj) throws IOException {

		final ByteArrayOutputStream os = new ByteArrayOutputStream();
		final ObjectOutputStream out = new ObjectOutputStream(os);
		out.writeObject(obj);
		out.flush();
		out.close();
		os.close();
		return os.toByteArray();
	}

	/**
	 * Prints the stack trace and returns null when the bytes are not a valid object stream or name
	 * an unknown class, so load can return null.
	 */
	private static Object deserialize(final byte[] bytes) {

		Object obj = null;
		try {
			final ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			final ObjectInputStream ois = new ObjectInputStream(is);
			obj = ois.readObject();
		}
        catch (final IOException e) {
			e.printStackTrace();
		}
        catch (final ClassNotFoundException e) {
			e.printStackTrace();
		}

        return obj;
	}

}
