package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

import com.minonia.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the Manifest.mbdb index of an iTunes backup (the format before Manifest.db). The file
 * starts with "mbdb" and the version bytes 5 0, then holds one record per backed up item: domain,
 * path, link target, data hash and encryption key (strings), mode (16 bits), inode (64), uid,
 * gid, mtime, atime, ctime (32 each), size (64), protection class (8), property count (8) and
 * that many name/value string pairs. A backed up file is stored in the backup folder under the
 * SHA-1 of "domain-path" in hex, which is the key of the result map. Only regular files are kept.
 */
public class OTGiosMbdbParser
{
    private static final String TAG = "OTGiosMbdbParser";

    private static final byte[] MAGIC = {'m', 'b', 'd', 'b', 5, 0};

    private final Log log;
    private final Map<String, MbdbRecord> result = new LinkedHashMap<String, MbdbRecord>();
    private boolean succeeded = false;

    public OTGiosMbdbParser(Log log, File folder, String fileName)
    {
        this.log = log;
        InputStream in = null;
        try
        {
            in = new FileInputStream(new File(folder, fileName));
            parse(new InputStreamDataSource(in));
            succeeded = true;
        }
        catch (IOException e)
        {
            log.e(TAG, "unable to parse " + fileName, e);
        }
        finally
        {
            if (in != null)
            {
                try
                {
                    in.close();
                }
                catch (IOException e)
                {
                }
            }
        }
    }

    private void parse(DataSource source) throws IOException
    {
        byte[] header = source.readBytes(MAGIC.length);
        for (int i = 0; i < MAGIC.length; i++)
        {
            if (header[i] != MAGIC[i])
            {
                throw new IOException("not an mbdb file");
            }
        }
        int skipped = 0;
        while (source.hasNext())
        {
            String domain = source.readString();
            String path = source.readString();
            source.readString(); // link target
            source.readString(); // data hash
            source.readString(); // encryption key
            int mode = source.readUint16();
            source.readUint64(); // inode
            source.readUint32(); // uid
            source.readUint32(); // gid
            source.readUint32(); // mtime
            source.readUint32(); // atime
            source.readUint32(); // ctime
            long size = source.readUint64();
            source.readUint8(); // protection class
            int properties = source.readUint8();
            for (int i = 0; i < properties; i++)
            {
                source.readString();
                source.readString();
            }
            MbdbRecord record = new MbdbRecord(domain, path, mode, size);
            if (record.isFile() && domain != null && path != null)
            {
                result.put(sha1Hex(domain + "-" + path), record);
            }
            else
            {
                skipped++;
            }
        }
        log.d(TAG, "parsed %d files, skipped %d other records", result.size(), skipped);
    }

    static String sha1Hex(String text)
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            byte[] hash = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash)
            {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True when the whole file was read; a missing file, a wrong header or a truncated record
     * gives false.
     */
    public boolean succeeded()
    {
        return succeeded;
    }

    /**
     * The backed up files, keyed by the name they have in the backup folder.
     */
    public Map<String, MbdbRecord> getResult()
    {
        return result;
    }
}
