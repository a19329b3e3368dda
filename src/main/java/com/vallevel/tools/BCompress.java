/*
 * gzip compresses a byte array in memory and returns the result, or null for null input; gunzip
 * wraps a stream for gzip decompression and hands back the raw bytes when the header cannot be
 * read. Both log I/O errors instead of throwing them.
 */
package com.vallevel.tools;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class BCompress {

	private static final String TAG = "BCompress - ";
	private static boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;

	public static byte[] gzip(byte[] input) {
		byte[] returnBytes = null;

		if (null != input) {
			GZIPOutputStream gzos = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			
			try {
				// The second argument is the stream's buffer size in bytes.
				gzos = new GZIPOutputStream(baos, 6);
				gzos.write(input);
			} catch (IOException ioex) {
				Log.e(CoreConfig.TAG_APP, TAG + "gzip() IOException while processing", ioex);
			}

			if (gzos != null) {
				try {
					// close writes the gzip trailer, so the buffer is read only afterwards; close
					// also runs when write failed, in which case the returned bytes may be
					// incomplete.
					gzos.close();
				} catch (IOException ioex) {
					Log.e(CoreConfig.TAG_APP, TAG + "gzip() IOException while closing", ioex);
				}
			}

			returnBytes = baos.toByteArray();
			if (LOCAL_DEBUG) {
				Log.d(CoreConfig.TAG_APP, TAG + "gzip() " + input.length + " -> " + returnBytes.length);
			}
		}
		
		return returnBytes;
	}
	
	/**
	 * If the gzip header cannot be read, a stream over the original bytes from their start is
	 * returned, so callers may get raw bytes and cannot tell which case occurred.
	 */
	public static InputStream gunzip(InputStream is) {
		BufferedInputStream bis = new BufferedInputStream(is);
		// The unlimited read limit keeps every byte the header check consumes, so reset can rewind
		// to the start; mark(0) after success lets the buffer stop keeping them.
		bis.mark(Integer.MAX_VALUE);
		try {
			GZIPInputStream in = new GZIPInputStream(bis);
			bis.mark(0);
			return in;
		} catch (IOException ioex) {
			Log.e(CoreConfig.TAG_APP, TAG + "gunzip() IOException while uncompressing", ioex);
		}
		try {
			bis.reset();
		} catch (IOException ioex) {
			Log.e(CoreConfig.TAG_APP, TAG + "gunzip() IOException while rewinding", ioex);
		}
		return bis;
	}

}
