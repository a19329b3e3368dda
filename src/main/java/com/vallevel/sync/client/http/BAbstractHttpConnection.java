/*
 * Provides the shared request flow for the sync HTTP transport, leaving the network send, header
 * storage, client, buffers and packet logging to subclasses. sendRequest may gzip the body, then
 * loops calling the subclass send and retries on BHttpException as the transport params allow. The
 * loop ends on a non-empty reply, on a rethrown error, or when stop() sets the flag.
 * setHTTPHeaderFields and readResponse are helpers for subclasses. The first reads
 * _nUncompressPostLen, which sendRequest sets, and the second decompresses, sizes and reads the
 * reply into the getReadableBuffer array, then hands it back through setWritableBuffer.
 */
package com.vallevel.sync.client.http;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.tools.BCompress;
import com.vallevel.tools.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.impl.client.DefaultHttpClient;

public abstract class BAbstractHttpConnection
{
   /**
    * ANDed with false, so the verbose LOCAL_DEBUG logging in this class stays off whatever
    * CoreConfig.DEBUG is.
    */
   protected static boolean LOCAL_DEBUG = CoreConfig.DEBUG & false;
   private static final String TAG    = "HTTP SYNC - ";
   
   /**
    * Extra attempts allowed for ordinary failures only when no transport params exist; with 1,
    * sendRequest makes at most two sends.
    */
   protected static final int NUMBER_OF_RETRIES        = 1;

   protected static final String DEFAULT_CONTENT_TYPE               = "application/vnd.syncml+wbxml";
   protected static final String DEFAULT_USER_AGENT                 = "";
   protected static final String HTTP_HEADER_FIELD_USER_AGENT       = "user-agent";
   protected static final String HTTP_HEADER_FIELD_CONTENT_TYPE     = "Content-Type";
   protected static final String HTTP_HEADER_FIELD_CONTENT_ENCODING = "Content-Encoding";
   protected static final String HTTP_HEADER_FIELD_ACCEPT_ENCODING = "Accept-Encoding";
   protected static final String HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH = "x-vox-content-length";
   protected static final String HTTP_HEADER_FIELD_X_VOX_COMPRESSED_LEN = "x-vox-compressed-len";

   protected static final String ENCODING_GZIP = "gzip";
   
   /**
    * Fallback read timeout that getSocketTimeout uses only when _httpParams is null.
    */
   private static final int      SOCKET_TIMEOUT                     = 60000; // in ms;   
   /**
    * Static, so one counter is shared by every connection instance; it is incremented once per
    * sendRequest call, not once per retry.
    */
   static protected int          _msgId         = 0;

   // to avoid compressing small messages, the threshold (in bytes)
   static protected final long DEFAULT_SYNC_MIN_GZIP_BYTES          = 256;
       
   /**
    * Holds the uncompressed body length when sendRequest replaced the body with its gzip form, or
    * -1 when the body goes out as is; setHTTPHeaderFields branches on it.
    */
   protected long _nUncompressPostLen = -1;
   
   protected ITransportParams _httpParams;
   
   /**
    * Set by stop(); the retry loop in sendRequest tests it before each attempt and returns 0 once
    * it is true.
    */
   protected boolean _stop;   
   protected int _sizeSent;
   /**
    * Running total of reply bytes; only the fixed-size path of readResponse adds to it, while the
    * drain-whole-stream path does not.
    */
   protected int _sizeReceived;
   protected String _syncType;
   protected String _contentType;
   protected Context _context;
   protected boolean _resume;

   // -----------------------------------------------
   protected BAbstractHttpConnection(Context theContext, ITransportParams httpParams)
   {
      _httpParams = httpParams;
      _sizeSent = 0;
      _sizeReceived = 0;
      _context = theContext;
      // A null params object is replaced by the factory default, so code after construction can
      // expect _httpParams to be set unless setHttpParms later changes it.
      if (_httpParams==null)
         _httpParams = BTransportParamsFactory.create();
   }

   protected Context getContext()
   {
      return _context;
   }
   
   public void setHttpParms(ITransportParams httpParams)
   {
      _httpParams = httpParams;
   }
   
   public int getSizeReceived()
   {
      return _sizeReceived;
   }

   public int getSizeSent()
   {
      return _sizeSent;
   }

   public void setSyncType(String softStartSynType)
   {
      _syncType = softStartSynType;
   }

   public void setResume(boolean resume)
   {
      _resume = resume;
   }

   public void stop()
   {
      closeHttpConnection();
      _stop = true;
   }

   protected void onRequestSuccess()
   {
   }

   protected Integer getSocketTimeout()
   {
      // Transport params take precedence; the 60 s constant applies only without them.
      if (_httpParams != null) {
         return _httpParams.getSocketTimeout();
      }
      return SOCKET_TIMEOUT;
   }

   public void initConnection()
   {      
   }
   
   protected abstract void closeHttpConnection();
   /**
    * Hook that receives the count of failed attempts so far (0 on the first attempt), letting a
    * subclass pick another URL per redo; the base returns the same URL every time.
    */
   protected String getNextUrl(String url, int redoCnt)
   {
      return url;
   }

   protected abstract void setWritableBuffer(boolean resultSend, byte input[]);
   protected abstract byte[] getReadableBuffer(boolean send);
   
      
   /**
    * Milliseconds that sendRequest sleeps between ordinary retries; 0 here means the retry is
    * immediate.
    */
   protected int getRetryDelay()
   {
      return 0;
   }
   
   protected boolean isProxyManagementEnabled() 
   {
      return ((_httpParams != null) ? _httpParams.isProxyManagementEnabled() : false);
   }
   
   protected int getAdaptativeDelay()
   {
      return -1; // no adaptative timeout   
   }
   
   // -----------------------------------------------
   // HTTP
   // -----------------------------------------------

   protected abstract void addHTTPHeaderField(String headerField, String value);

   /**
    * Adds size headers first, then user agent, cookies, authentication, custom headers, content
    * type and Accept-Encoding. Example: a 1000-byte body gzipped to 400 with sizePost 400 yields
    * x-vox-compressed-len 400, Content-Encoding gzip and x-vox-content-length 1000. An
    * uncompressed 200-byte body yields only x-vox-content-length 200.
    */
   protected void setHTTPHeaderFields(int sizePost)
   {
      if (_nUncompressPostLen > 0)
      {
         addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_COMPRESSED_LEN, Integer.toString(sizePost));
         addHTTPHeaderField(HTTP_HEADER_FIELD_CONTENT_ENCODING, ENCODING_GZIP);
         addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH, Long.toString(_nUncompressPostLen));
      }
      else
      {
         addHTTPHeaderField(HTTP_HEADER_FIELD_X_VOX_CONTENT_LENGTH, Integer.toString(sizePost));         
      }

      String contentType = DEFAULT_CONTENT_TYPE;
      
      if (_httpParams!=null)
      {
         String userAgent = _httpParams.getUserAgent();
         if (userAgent != null)
         {
            if (LOCAL_DEBUG)
               Log.d(CoreConfig.TAG_APP, "SYNC - setHTTPHeaderFields: User-Agent: " + userAgent);
            addHTTPHeaderField(HTTP_HEADER_FIELD_USER_AGENT, userAgent);
         }

         // Cookies are attached to the client when either local cookies are enabled or external
         // cookies are flagged.
         if (_httpParams.areCookiesEnabled() || _httpParams.hasExternalCookies())
            _httpParams.setCookiesClient(_context, getClient());

         // Runs before getHeaders below, so an Authorization header that Basic mode puts into the
         // params' header map is sent in this same request.
         _httpParams.setupAuthentication(_context, getClient());
         
         Map<String, String> headers = _httpParams.getHeaders();
         if (headers != null && headers.size() > 0)
         {
            for (Map.Entry<String, String> entry : headers.entrySet())
            {
               String key = entry.getKey();
               String value = entry.getValue();
               // A null value drops that header rather than sending it empty.
               if (value != null)
                  addHTTPHeaderField(key, value);
               else if (LOCAL_DEBUG)
                  Log.d(CoreConfig.TAG_APP, "SYNC - setHTTPHeaderFields: HTTP Header Field cancelled as key "+key+" is set to null");                  
            }
         } 
         
         if (_httpParams.getContentType() != null)
         {
            contentType = _httpParams.getContentType();
         }
      }

      // Falls back to DEFAULT_CONTENT_TYPE unless the params give a non-null type; an empty type
      // sends no Content-Type header at all.
      if (!TextUtils.isEmpty(contentType))
      {
         if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - setHTTPHeaderFields: Content-Type: " + contentType);
         addHTTPHeaderField(HTTP_HEADER_FIELD_CONTENT_TYPE, contentType);               
      }

      if (_httpParams.isCompressionEnabled())
      {
         // accept GZIP replies
         addHTTPHeaderField(HTTP_HEADER_FIELD_ACCEPT_ENCODING, ENCODING_GZIP);
      }
   }

   public abstract byte[] getResult();

   public int sendRequest(String strURL, byte[] content) throws IOException, BHttpException
   {
      return sendRequest(strURL, content, true);
   }

   /**
    * http first-level managing
    * 
    * @param strURL
    * @param content
    * @param loggable
    *           true if log is allowed
    * @return
    */
   public int sendRequest(String strURL, byte[] content, boolean loggable) throws IOException, BHttpException
   {
      // Reset on every request so a compressed length from an earlier request cannot reach this
      // request's headers.
      _nUncompressPostLen = -1;
      if (CoreConfig.DEBUG)
      {
         String msg;
         if (content != null)
            msg = "HTTP SYNC - SEND , Url : " + strURL + " data size = " + content.length;
         else
            msg = "HTTP SYNC - SEND , Url : " + strURL;
         if (_httpParams != null)
         {
        	 msg += _httpParams.logCookies();
         }
         Log.d(CoreConfig.TAG_APP, msg );
      }

      // gzip support
      if (_httpParams.isCompressionEnabled() && content != null && content.length > DEFAULT_SYNC_MIN_GZIP_BYTES)
      {
          // Reached only for bodies longer than 256 bytes with compression on. The gzip form
          // replaces the body only if it is strictly smaller; e.g. 300 bytes compressing to 310 is
          // sent uncompressed with _nUncompressPostLen left at -1.
          byte[] gzipContent = BCompress.gzip(content);
         if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - sendRequest: gzip POST " + ((gzipContent == null) ? "null" : (content.length + " --> " + gzipContent.length)));
         if (gzipContent != null && gzipContent.length < content.length)
         {
            _nUncompressPostLen = content.length;
            content = gzipContent;
         }
      }

      ++_msgId;
      int receivedBytesCount=0;
      // cpt counts only ordinary failures, while codes 25 and 26 retry without incrementing it.
      // The loop ends by returning a byte count, by throwing, or by returning 0 once stop() has
      // set _stop.
      for (int cpt = 0; !_stop ; )
      {
         String nextURL = getNextUrl(strURL, cpt);
         if (_httpParams!=null)
            _httpParams.setupRequest(_context, strURL); // to be done on each redo
                  
         try
         {
            receivedBytesCount = send(nextURL, content, loggable);
            // The zero-byte case is thrown inside this try, so the BHttpException handler below
            // catches code 27 and treats it as an ordinary retryable failure.
            if (receivedBytesCount==0)
            {
               Log.e(CoreConfig.TAG_APP, "SYNC - received 0 bytes. Communication error.");
               throw new BHttpException(27, "Empty server response.");
            }
            return receivedBytesCount; // success
         } catch (HttpRedirectException e)
         {
            // Redirects are rethrown at once and never count as a retry.
            throw e;
         }
         catch (BHttpException e)
         {
            if (e.getExceptionType() == 25 || e.getExceptionType() == 26)
            {
               // If a retry is allowed, the loop repeats with the same cpt and no delay; with
               // BBasicTransportParams, allowRetryNow always returns false, so these codes are
               // rethrown.
               if (_httpParams==null || !_httpParams.allowRetryNow(getContext(), getClient()))
                  throw e; 
                  
               // else we retry, credential information should be now updated on client
               // TODO: count nb of tries
            } else
            {
               cpt++;
               Log.e(CoreConfig.TAG_APP, "SYNC - redo = "+cpt);
               
               if (_httpParams==null) 
               {
                  if ((cpt > NUMBER_OF_RETRIES) || (e.getExceptionType() == 23)) // like unauthorized
                     throw e;
               }
               else
               {
                  // Example: getConnectionRetries() of 2 allows sends at cpt 0, 1 and 2; the third
                  // failure makes cpt 3 and is thrown. Code 23 is thrown on its first occurrence
                  // regardless of the count.
                  if ((cpt > _httpParams.getConnectionRetries()) || (e.getExceptionType() == 23)) // like unauthorized
                     throw e;
               }
               
               try
               {
                  // Any exception during the sleep, such as an interrupt, is only logged, and the
                  // retry still proceeds.
                  Thread.sleep(getRetryDelay());
               } catch (Exception exc)
               {
                  Log.e(CoreConfig.TAG_APP, "", exc);
               }
               continue;
            }
         } catch (IOException e)
         {
            // I/O failures are never retried here; they leave the loop at once.
            throw e;
         }
      }
      // Reached only when _stop ends the loop.
      return 0;
   }

   protected abstract DefaultHttpClient getClient();

   protected abstract int send(String strURL, byte[] content, boolean loggable) throws IOException, BHttpException;

   /**
    * Returns the stream unchanged unless the encoding field contains gzip anywhere in its text, in
    * which case the BCompress.gunzip result is returned; readResponse compares the result with its
    * input by identity to tell whether decompression took place.
    */
   public InputStream uncompressResponseIfNeeded(InputStream input, String gzipEncodingField)
   {
      if (input == null)
      {
         if (CoreConfig.DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - uncompressResponse: no input stream.");
         return input;
      }
      
      if (gzipEncodingField != null && gzipEncodingField.indexOf(ENCODING_GZIP)!=-1)
      {
         return BCompress.gunzip(input);
      }
      else
      {
         if(LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "SYNC - uncompressResponse: response not in GZIP - "+(gzipEncodingField==null?"empty":gzipEncodingField));
         return input;
      }
   }
   
   /**
    * sizeReceivedTmp of -1 means the length is unknown. With a known length or a subclass buffer,
    * it reads up to that many bytes into the buffer; otherwise it drains the whole stream into a
    * new array. The array goes back to the subclass through setWritableBuffer, and the number of
    * bytes read is returned.
    */
   protected int readResponse(InputStream input, int sizeReceivedTmp, String gzipSizeField, String gzipEncodingField, boolean sendSide) throws IOException, BHttpException
   {
      int totalBytesRead = 0;
      byte received[] = getReadableBuffer(sendSide);
      InputStream rawInput = input;
      
      try
      {
         input = uncompressResponseIfNeeded(input, gzipEncodingField);
         // gzipSizeField supplies the length only when no length was passed and the stream was not
         // decompressed; a non-numeric value throws NumberFormatException.
         if (sizeReceivedTmp==-1 && input==rawInput/* no compression is performed */ && !TextUtils.isEmpty(gzipSizeField))
            sizeReceivedTmp = Integer.parseInt(gzipSizeField);
         
         if (sizeReceivedTmp > 0 || received != null)
         {
            // log
            if (LOCAL_DEBUG)
            {
               Log.d(CoreConfig.TAG_APP, "HTTP SYNC - readResponse len " + sizeReceivedTmp);
            }

            // Example: a 4096-byte buffer with length 5000 is clamped to 4096, length -1 with that
            // buffer reads up to 4096, and a null buffer with length 800 gets a new 800-byte
            // array.
            if (received == null)
               received = new byte[sizeReceivedTmp]; // create one
            else
            {
               if (sizeReceivedTmp > received.length)
               {
                  Log.e(CoreConfig.TAG_APP, "HTTP SYNC - BHttpConnection.send(): size received greater than max expected (" + sizeReceivedTmp + ", " + received.length + ")");
                  sizeReceivedTmp = received.length;
               }
               else if (sizeReceivedTmp == -1)
               {
                  sizeReceivedTmp = received.length;
               }
            }

            // read from input
            int bytesRead = 0;
            // Stops at the target length or at end of stream, so a short stream leaves
            // totalBytesRead below the target without an error.
            while (totalBytesRead < sizeReceivedTmp && bytesRead != -1)
            {
               bytesRead = input.read(received, totalBytesRead, sizeReceivedTmp - totalBytesRead);
               // log
               if (LOCAL_DEBUG)
               {
                  Log.d(CoreConfig.TAG_APP, "HTTP SYNC - readResponse input.read " + bytesRead);
               }

               if (bytesRead > 0)
                  totalBytesRead += bytesRead;
            }

            _sizeReceived += totalBytesRead;
         }
         else
         {
            // no known size and no buffer: read the whole stream into an internal buffer
            if (input != null)
            {
               if (LOCAL_DEBUG)
                  Log.d(CoreConfig.TAG_APP, "HTTP SYNC - readResponse IoUtils.copy");
               ByteArrayOutputStream output = new ByteArrayOutputStream();
               IoUtils.copy(input, output);
               received = output.toByteArray();
               sizeReceivedTmp = received.length;
               if (LOCAL_DEBUG)
                  Log.d(CoreConfig.TAG_APP, "HTTP SYNC - readResponse IoUtils.copy len " + sizeReceivedTmp);
               totalBytesRead = sizeReceivedTmp;
            }

            // An empty reply is an error (code 16) only on the send side and only when the params
            // do not allow empty responses.
            if (sizeReceivedTmp <= 0)
            {
               if (LOCAL_DEBUG)
                  Log.d(CoreConfig.TAG_APP, "HTTP SYNC - We receive no data");

               if (sendSide && !_httpParams.allowsEmptyResponse())
                  throw new BHttpException(16, "No data");
            }
         }
      } finally
      {
         if (LOCAL_DEBUG)
            Log.d(CoreConfig.TAG_APP, "HTTP SYNC - BHttpConnection.send(): size received = " + sizeReceivedTmp + ", bytesRead = " + totalBytesRead);

         // Closes whichever stream is current, the decompressing one if it was wrapped; a failure
         // to close is logged, not thrown.
         if (input != null)
         {
            try
            {
               input.close();
            } catch (IOException ioe1)
            {
               Log.e(CoreConfig.TAG_APP, "HTTP SYNC - IOException on inputStream.close().", ioe1);
            }
         }
      }

      // Runs even when received is still null (no buffer and no input stream), in which case the
      // subclass is handed null.
      setWritableBuffer(sendSide, received);

      if (CoreConfig.LOG_HTTP_PACKETS)
         if (totalBytesRead > 0 )
            logPacket(totalBytesRead, received);

      return totalBytesRead;
   }

   protected abstract void logPacket(int tot, byte[] data);
}
