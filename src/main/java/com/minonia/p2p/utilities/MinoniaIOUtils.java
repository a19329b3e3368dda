/*
 * Copy and conversion helpers for byte and character streams. Each copy overload ends in one of
 * two buffer loops that read until -1, write each chunk, and return the total count. The byte loop
 * also reports progress through IProgressCallback. toString decodes an InputStream into an
 * in-memory StringBuilderWriter. None of the copy methods close the streams they are given, and
 * closeQuietly exists for that.
 */
package com.minonia.p2p.utilities;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

public class MinoniaIOUtils
{

	/**
	 * start fires once before the first read and written fires after every chunk. end fires only
	 * after a normal EOF, not when read or write throws.
	 */
	public interface IProgressCallback
	{
		void written(long written);

		void start();

		void end();
	}

	/**
	 * The default buffer size used (64 KB).
	 */
	public static final int DEFAULT_BUFFER_SIZE = 1024 * 64;

	private static final int EOF = -1;

	/**
	 * A new buffer of bufferSize bytes is allocated on every call.
	 */
	public static long copyLarge(InputStream input, OutputStream output, int bufferSize, IProgressCallback callback) throws IOException
	{
		return copyLarge(input, output, new byte[bufferSize], callback);
	}

	public static long copy(InputStream input, OutputStream output) throws IOException
	{
		return copyLarge(input, output, new byte[DEFAULT_BUFFER_SIZE], null);
	}

	public static long copyLarge(InputStream input, OutputStream output, byte[] buffer, IProgressCallback callback) throws IOException
	{
		if (callback != null)
		{
			callback.start();
		}

		long count = 0;
		int read = 0;
		while (EOF != (read = input.read(buffer)))
		{
			output.write(buffer, 0, read);
			count += read;

			if (callback != null)
			{
				// Receives the running total, not the chunk size. For a 150 KB stream with a 64 KB
				// buffer whose reads fill it, the values are 65536, 131072 and 153600.
				callback.written(count);
			}
		}

		if (callback != null)
		{
			callback.end();
		}

		return count;
	}

	public static long copyLarge(Reader input, Writer output, char[] buffer) throws IOException
	{
		long count = 0;
		int n = 0;
		while (EOF != (n = input.read(buffer)))
		{
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	public static int copy(Reader input, Writer output) throws IOException
	{
		long count = copyLarge(input, output);
		// The whole stream is still copied. Only the return value becomes -1 when the count
		// exceeds Integer.MAX_VALUE.
		if (count > Integer.MAX_VALUE)
		{
			return -1;
		}
		return (int)count;
	}

	public static long copyLarge(Reader input, Writer output) throws IOException
	{
		return copyLarge(input, output, new char[DEFAULT_BUFFER_SIZE]);
	}

	public static void copy(InputStream input, Writer output) throws IOException
	{
		// Without an explicit encoding the reader decodes with the platform default charset.
		Reader In = new InputStreamReader(input);
		copy(In, output);
	}

	public static String toString(InputStream input) throws IOException
	{
		return toString(input, null);
	}

	public static String toString(InputStream input, String encoding) throws IOException
	{
		StringBuilderWriter sw = new StringBuilderWriter();
		copy(input, sw, encoding);
		return sw.toString();
	}

	public static void copy(InputStream input, Writer output, String encoding) throws IOException
	{
		if (encoding == null)
		{
			copy(input, output);
		}
		else
		{
			// An unknown encoding name throws UnsupportedEncodingException, which is an
			// IOException, before anything is read.
			Reader In = new InputStreamReader(input, encoding);
			copy(In, output);
		}
	}

	public static void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (IOException ioe)
		{
			// ignore
		}
	}

	/**
	 * close and flush do nothing, so toString keeps working after the writer has been closed.
	 * Writing a null String or a null char array is silently ignored.
	 */
	static class StringBuilderWriter extends Writer implements Serializable
	{

		private final StringBuilder builder;

		public StringBuilderWriter()
		{
			this.builder = new StringBuilder();
		}

		public StringBuilderWriter(int capacity)
		{
			this.builder = new StringBuilder(capacity);
		}

		public StringBuilderWriter(final StringBuilder builder)
		{
			// A builder passed in is shared with the caller, and null falls back to a fresh one.
			this.builder = builder != null ? builder : new StringBuilder();
		}

		public void close()
		{
		}

		public void flush()
		{
		}

		@Override
		public Writer append(final char value)
		{
			builder.append(value);
			return this;
		}

		@Override
		public Writer append(final CharSequence value)
		{
			builder.append(value);
			return this;
		}

		@Override
		public Writer append(final CharSequence value, final int start, final int end)
		{
			builder.append(value, start, end);
			return this;
		}

		public void write(final String value)
		{
			if (value != null)
			{
				builder.append(value);
			}
		}

		public void write(final char[] value, final int offset, final int length)
		{
			if (value != null)
			{
				builder.append(value, offset, length);
			}
		}

		public StringBuilder getBuilder()
		{
			return builder;
		}

		@Override
		public String toString()
		{
			return builder.toString();
		}
	}
}
