package com.minonia.p2p.helpers;

import com.minonia.p2p.common.ILogging;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * SNCRCipherInputStream 
 * 
 * A variant of the Java CipherInputStream class that uses different
 * implementations for different encryption (or no encryption at all)
 * and supports callbacks
 * 
 */
public abstract class SNCRCipherInputStreamMgr extends FilterInputStream
{
	/**
	 * Constructs a SNCRCipherInputStream from an InputStream and an encryption key
	 * 
	 * @param inputStream
	 * @param encryptionMode
	 * @param encryptionKey
	 * @param bufferSize
	 * @param tripSize
	 * @param logging
	 * @param callback
	 */
	public SNCRCipherInputStreamMgr(
			final InputStream inputStream, 
			final int encryptionMode,
			final String encryptionKey,
			final int bufferSize,
			final long tripSize,
			final ILogging logging,
			final Callback callback)
	{
		super(inputStream);
		this.input = inputStream;
		
		this.encryptionMode = encryptionMode;
		this.encryptionKey = encryptionKey;
		this.tripSize = tripSize;
		this.callback = callback;
		this.logging = logging;
		// A zero or negative bufferSize falls back to 64 KiB.
		ibuffer = new byte[bufferSize <= 0 ? DEFAULT_BUFFER_SIZE : bufferSize];
		// Fixed at 2,097,280 bytes, so one doUpdate output must fit here, and that caps the usable
		// bufferSize.
		obuffer = new byte[2 * 1024 * 1024 + 128];

		/*
		 * Do initialization
		 */
		try
		{
			// doInit runs before subclass field initialisers, so a subclass field it sets must
			// have no initialiser, or the value would be overwritten afterwards.
			doInit();
		}
		catch (Exception e)
		{
			// A failing doInit is only printed, and the stream is still constructed.
			e.printStackTrace();
		}
	}


	/*
	 * Do the initialization relevant to the encryption type.  Typically sets
	 * up the various encryption objects.
	 */
	abstract protected void doInit(); 
	abstract protected int doUpdate(
			final byte[] input, 
			final int inputSize, 
			final byte[] output); 
	abstract protected int doFinal(
			byte[] output);

	abstract protected String getTag();

	protected int encryptionMode = UNENCRYPTED_MODE;
	protected String encryptionKey = "";
	protected byte[] ibuffer;
	protected byte[] obuffer;
	protected boolean done = false;
	protected int ostart = 0;
	protected int ofinish = 0;
	
	private InputStream input = null;
	private int m_updateCalls = 0;


	/**
	 * encryption modes
	 */
	final static public int UNENCRYPTED_MODE = 0;
	final static public int ENCRYPT_MODE = 1;
	final static public int DECRYPT_MODE = 2;
	final static int DEFAULT_BUFFER_SIZE = 64*1024;

	final long tripSize;
	final Callback callback;
	/**
	 * Counts raw bytes taken from the underlying stream, not decoded bytes, and only while trips
	 * are enabled.
	 */
	long totalRead;
	long readSinceLastTrip = 0;
	final ILogging logging;

	public interface Callback
	{
		void trip(long totalBytesRead);
	}
	
	@Override
	public boolean markSupported()
	{
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read()
	 */
	@Override
	public int read() throws IOException
	{
		/*
		 * If we are doing unencrypted stream, just call the underlying directly
		 */
		if ( encryptionMode == UNENCRYPTED_MODE )
		{
			if (input == null) throw new NullPointerException("Underlying input stream is null");
			int d = input.read();
			return d;
		}

		/*
		 * If we are here, we IMPLEMENT encrypted steam for read(b), so
		 * we have to empty our buffer
		 */
		int ostate = 0;
		// getMoreData returns 0 when update produced nothing, for example when less than a block
		// is pending, so it keeps reading until data or end.
		if ( ostart >= ofinish ) 
		{
			while (ostate == 0) ostate = getMoreData();
			if (ostate == -1) return -1;
		}
		int value = obuffer[ostart++];
		// Bytes are signed, so adding 256 maps them to 0..255 and keeps -1 free for end of stream.
		if ( value < 0 ) value += 256;

		return value;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[])
	 */
	@Override
	public int read(byte b[]) throws IOException 
	{
		/*
		 * If we are doing unencrypted stream, just call the underlying directly
		 */
		if ( encryptionMode == UNENCRYPTED_MODE )
		{
			if (input == null) throw new NullPointerException("Underlying input stream is null");
			return input.read(b);
		}
		/*
		 * If we are here, we IMPLEMENT encrypted steam for read(b), so
		 * we have to empty our buffer
		 */
		return read(b, 0, b.length);
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#read(byte[], int, int)
	 */
	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		/*
		 * If we are doing unencrypted stream, just call the underlying directly
		 */
		if ( in == null ) throw new NullPointerException("Underlying input stream is null");
		if ( encryptionMode == UNENCRYPTED_MODE )
		{
			int d = input.read(b, off, len);
			return d;
		}

		int ostate = 0;
		if ( ostart >= ofinish ) 
		{
			while (ostate == 0) ostate = getMoreData();
			if (ostate == -1) return -1;
		}
		// This check comes after the refill, so a zero-length request can still block and pull
		// data into obuffer.
		if ( len <= 0 ) return 0;
		int avail = ofinish - ostart;
		if ( len < avail ) 
			avail = len;
		// A null b discards up to len decoded bytes, much like skip.
		if ( b != null ) 
			System.arraycopy(obuffer, ostart, b, off, avail);
		ostart += avail;

		return avail;
	}

	/**
	 * Get more data. Reads the next block from the underlying stream and passes
	 * it through doUpdate, or calls doFinal once the stream is exhausted.
	 * 
	 * @return number of bytes now buffered, 0 if none, or -1 at end or on failure
	 * @throws IOException
	 */
	private int getMoreData() throws IOException
	{
		// Once end of input is seen, doFinal is not reached again through this path.
		if (done)
			return -1;
		// The refill overwrites obuffer from index 0, so it is only called once ostart has reached
		// ofinish.
		int no = input.read(ibuffer);

		if (no == -1)
		{
			done = true;
			int fno = doFinal(obuffer);
			if ( fno == -1 )  
			{
				logging.logError("SNCRCipherInputStreamMgr CORRPUTION doFinal: " + fno);
				new Throwable().printStackTrace(System.out);
				throw new IOException("Cipher final step failed");
			}
			
			// 0 from doFinal means there is no trailing data, so this is end of stream.
			if ( fno == 0 ) return -1;
			else
			{
				ostart = 0;
				ofinish = fno;
				return ofinish;
			}
		}

		int xno = 0;
		try
		{
			m_updateCalls += 1;
			xno = doUpdate(ibuffer, no, obuffer);
			if ( xno == -1 )  
			{
				logging.logError("SNCRCipherInputStreamMgr CORRPUTION doUpdate: " + xno);
				new Throwable().printStackTrace(System.out);
				throw new IOException("Cipher update failed");
			}
			// Reached only when doUpdate succeeded; the count uses raw input bytes.
			applyRead(no);
		}
		catch (IllegalStateException e)
		{
			// treat as no cipher text returned
			xno = 0;
		}

		// Returning 0 makes read loop and fetch the next block.
		if (xno == 0) // no cipher text was returned.
		{
			ostart = 0;
			ofinish = 0;
			return ofinish;
		}
		else
		{
			ostart = 0;
			ofinish = xno;
			return ofinish;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#skip()
	 */
	@Override
	public long skip(long n)
	{
		// Only already-decoded bytes are skipped; the underlying stream is never read, so at most
		// available() bytes are skipped.
		int dd = ofinish - ostart;
		if ( n > dd )
			n = dd;
		if ( n < 0 )
			return 0;
		ostart += n;
		return n;
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#available()
	 */
	@Override
	public int available()
	{
		/*
		 * Bytes available in the output buffer
		 */
		int dd = ofinish - ostart;
		return dd; 
	}

	/*
	 * (non-Javadoc)
	 * @see java.io.FilterInputStream#close()
	 */
	@Override
	public void close() throws IOException
	{
		input.close();
		// Its return value is discarded. In unencrypted mode it returns 0 without any cipher work.
		doFinal(obuffer);
		ostart = 0;
		ofinish = 0;
	}

	/**
	 * Accumulates the bytes read and notifies the callback each time
	 * another tripSize bytes have been read.
	 */
	void applyRead(int read)
	{
		// A tripSize of 0 or a null callback disables counting entirely.
		if ( (tripSize != 0) && (callback != null) )
		{
			totalRead += read;
			// At most one trip fires per call. With tripSize 100 and reads of 64, trips fire at
			// totals 128 and 256, and readSinceLastTrip becomes 100, then 200.
			if ( (readSinceLastTrip + tripSize) <= totalRead )
			{
				readSinceLastTrip += tripSize;
				callback.trip(totalRead);
			}
		}
	}
	
	void logError( final String string, final Exception e)
	{
		if ( logging != null )
		{
			logging.logError(getTag() + " " + string, e);
		}
		
	}


}
