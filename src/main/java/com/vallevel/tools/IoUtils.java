/*
 * Java stream helpers: copy moves bytes from an InputStream to an OutputStream in fixed-size
 * chunks, flushing after each chunk and reporting start, progress, end or error to an optional
 * IStreamCopyListener. inputStreamToByteArray reuses copy to load a whole stream into memory. The
 * closeQuietly overloads close a resource and swallow any IOException, logging it for some types.
 * No method here closes the streams handed to copy, so the caller keeps that duty.
 */
package com.vallevel.tools;

import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.SocketException;
import java.nio.channels.Channel;

public class IoUtils
{
    private static final String TAG = "IoUtils - ";
    private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;

    /** Size of default byte array (1500 bytes) */
    private static final int DEFAULT_BYTEARRAY_SIZE = 1500;
    
    /** Default step (nb bytes) for callback progression */
    private static final int DEFAULT_PROGRESS_STEP = 30000;    
    	 
    
    
    /**
     * Callbacks arrive in the order start, zero or more progress, then either end or error, never
     * both; itemId is passed through unchanged and may be null.
     */
    public static interface IStreamCopyListener {
    	public void onStreamCopyStart(String itemId);
    	public void onStreamCopyProgress(long totalUploadedBytes, String itemId);
    	public void onStreamCopyError(String itemId);
    	public void onStreamCopyEnd(String itemId);
    }     

    
    
    public static long copy(InputStream input, OutputStream output) throws IOException
    {
        return copy(input, output, null, 0);
    }

    
    public static long copy(InputStream input, OutputStream output, IStreamCopyListener listener, int contentLenght) throws IOException {
    	return copy(input, output, listener, contentLenght, null);
    }

    
    public static long copy(InputStream input, OutputStream output, IStreamCopyListener listener, int contentLength, String itemId) throws IOException
    {
        long count = 0;
        long counterDelta = 0;
        
        // A contentLength of 0 falls back to a 1500-byte buffer; otherwise the buffer is as large
        // as the announced content.
        byte[] buffer = new byte[contentLength == 0 ? DEFAULT_BYTEARRAY_SIZE : contentLength];
        int n = 0;
        
        try {
        	
        	if (listener != null) {
				listener.onStreamCopyStart(itemId);
			}                 	
        	
	        while ((n =input.read(buffer)) != -1) {

	            output.write(buffer, 0, n);
	            // Flushing each chunk pushes data out as soon as it is read, at the cost of one
	            // flush per read.
	            output.flush();
	            count += n;
	            
	            if (listener != null) {
	            	
	            	counterDelta += n;
	            	
		            // With 1500-byte reads, progress fires on the 20th read (30000 bytes), then
		            // the delta restarts at zero.
		            if (counterDelta >= DEFAULT_PROGRESS_STEP) {	            	
		    			listener.onStreamCopyProgress(count, itemId);
		            	counterDelta = 0;		            	
		            }	            	
				}
	            	
	    		if (LOCAL_DEBUG)
	    			Log.v(CoreConfig.TAG_APP, TAG + "copy - copied " + count + " bytes");
	        }
	        
            if (listener != null) {
            	
	            // Reports the bytes read since the last progress call, so the final progress value
	            // always equals the total count.
	            if (counterDelta > 0) {	            	
	    			listener.onStreamCopyProgress(count, itemId);            	
	            }
	            	
	            listener.onStreamCopyEnd(itemId);
            }
        }
        catch(IOException e) { 

        	if (e instanceof SocketException) {
        		Log.e(CoreConfig.TAG_APP, TAG + "copy - SocketException:" + e.getMessage());
        	}
	        else {
	        	Log.e(CoreConfig.TAG_APP, TAG + "copy - exception:", e);
	        }
        	
            if (listener != null) {
                listener.onStreamCopyError(itemId);
            }
        	
        	// The error callback has already run, so onStreamCopyEnd is never reached for a failed
        	// copy.
        	throw e;
        }
        
        return count;
    }
    
    
    public static byte[] inputStreamToByteArray(InputStream stream) throws IOException
    {
        IoUtils.IStreamCopyListener streamCopyListener = null;
    	
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(DEFAULT_BYTEARRAY_SIZE);
        
        // The stream is read to its end but left open.
        copy(stream, outputStream, streamCopyListener, 0, null);
        return outputStream.toByteArray();
    }

    
    /**
     * A null channel is ignored and a close failure is silently dropped.
     */
    public static void closeQuietly(Channel channel) {
    	
    	if (channel == null)
    		return;

    	try {
    		channel.close();
    	}
    	catch (IOException e) {
    	}
    }	
    
    public static void closeQuietly(Reader reader) {
    	
    	if (reader == null)
    		return;    
    	
    	try {
    		reader.close();    		
    	}
    	catch (IOException e) {    		
    	}
    }

    /**
     * Unlike the Channel and Reader versions, a failed close is logged.
     */
    public static void closeQuietly(Writer writer) {
    	
    	if (writer == null)
    		return;    	
    	
    	try {
    		writer.close();
    	}
		catch(IOException e) {
	        Log.e(CoreConfig.TAG_APP, TAG + "closeQuietly - exception:", e);
		}
    }	    
    
    /**
     * There is no null check: a null stream raises a NullPointerException that the catch below
     * logs.
     */
    public static void closeQuietly(OutputStream outputStream)
    {
        try
        {
        	outputStream.close();
        }
        catch(Exception ex)
        {
        	Log.e(CoreConfig.TAG_APP, TAG + "closeQuietly - exception:", ex);
        }
    }
    
    public static void closeQuietly(InputStream inputStream)
    {
        try
        {
        	inputStream.close();
        }
        catch(Exception ex)
        {
        	Log.e(CoreConfig.TAG_APP, TAG + "closeQuietly - exception:", ex);
        }
    }
    
}
