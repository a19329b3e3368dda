/*
 * Helpers for device files: a SHA-1 hex digest of a string, a quiet cursor close, a move through a
 * shell mv command, and a move or copy through FileChannel that first checks both paths and
 * creates the target folder. Each file operation returns the destination's length in bytes, or 0
 * when that file is missing or empty or the transfer failed.
 */
package com.minonia.mct.sdk.content.transfer.iosotg;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.minonia.mct.sdk.otg.Shell;
import com.minonia.storage.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class OTGiosUtil {
    private static final String TAG = "OTGiosUtil";

    public static String convertToSha1(String value) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest mSHA1 = MessageDigest.getInstance("SHA-1");
        // ISO-8859-1 encodes each char as exactly one byte, so value.length() equals the byte
        // count and the whole string is hashed.
        mSHA1.update(value.getBytes("iso-8859-1"), 0, value.length());
        return convertToHex(mSHA1.digest());
    }

    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();
        for (byte b : data) {
            // Masking after the shift yields the high nibble even for negative bytes. The loop
            // runs twice, first for the high and then for the low nibble, so byte 0xA3 becomes
            // "a3" and a 20-byte digest gives 40 lowercase characters.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            do {
                if ((0 <= halfbyte) && (halfbyte <= 9))
                    buf.append((char) ('0' + halfbyte));
                else
                    buf.append((char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }
        return buf.toString();
    }
    
    public static void closeCursor(Cursor csr) {
        try {
            if (csr!=null)
                csr.close();
        } catch (Exception e) { }
    }
    
    public static long moveFile(String src, String dst) {
        String xcmd = "mv -f " + shellQuote(src) + " " + shellQuote(dst);
        Log.d(TAG, "moveFile() : CMD "+ xcmd);
        // Hands the move and an echo to Shell.SH.run; success is judged only by checking the
        // destination afterwards.
        Shell.SH.run(new String[] {xcmd, "echo DONE!", "exit"});
        
        File dstFile=new File(dst);
        if ( dstFile.exists() ) return dstFile.length();
        return 0;
    }

    // wraps a path in single quotes so the shell takes it literally
    private static String shellQuote(String path) {
        return "'" + String.valueOf(path).replace("'", "'\\''") + "'";
    }
    
    public static final int MODE_MOVE = 1;
    public static final int MODE_COPY = 2;

    public static long moveCopyFile(String src, String dst, int mode) {
        if (!( TextUtils.isEmpty(src) || TextUtils.isEmpty(dst) )) {
            File srcFile=new File(src);
            if ( srcFile.exists() && srcFile.length() > 0) {
                // Keeps everything up to and including the last separator, so "/a/b/c.txt" gives
                // the folder "/a/b/".
                String fp=dst.substring(0, dst.lastIndexOf(File.separator)+1);
                File destDir=new File(fp);
                if (!destDir.exists()) 
                    destDir.mkdirs();
                
                // Checked again because mkdirs can fail.
                if (destDir.exists()) {
                    return moveCopyFile(srcFile,new File(dst),mode);
                } else
                    Log.w(TAG, "\t.can NOT create destination folder="+fp);
            } else
                Log.w(TAG, "\t.can NOT find (or 0 length) source file="+src);
        } else
            Log.i(TAG, "\t.at least one of the file names is empty.");
        
        return 0;
    }
    
    private static long moveCopyFile(File src, File dst, int mode) {
        FileChannel out = null;
        FileChannel in = null;
        Log.d(TAG, "....about to " + ( mode==MODE_MOVE ? "move" : "copy") + " file " + src.getAbsolutePath() + " to " + dst.getAbsolutePath());

        try {
            out = new FileOutputStream(dst).getChannel();
            in = new FileInputStream(src).getChannel();

            // MAGIC line of code transferring bytes from file to file
            long size = in.size();
            long pos = 0;
            // transferTo may move fewer bytes than asked, so the loop resumes from the new
            // position; a zero or negative count throws instead of looping forever.
            while (pos < size) {
                long n = in.transferTo(pos, size - pos, out);
                if (n <= 0)
                    throw new IOException("transfer stopped at " + pos + " of " + size);
                pos += n;
            }

            // Closing the input before deleting releases the source, and setting it to null keeps
            // the finally block from closing it again.
            in.close();
            in = null;

            // if move operation, then delete the source file
            if (mode == MODE_MOVE)
                src.delete();

        } catch (IOException e) {
            Log.e(TAG, "....unable to move/copy file!!!!", e);
            return 0;
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
        
        if ( dst.exists() && dst.length() > 0 ) return dst.length();
        
        return 0;
    }
}
