package com.minonia.mct.sdk.content.transfer.iosotg.mbdb;

/**
 * One entry of a Manifest.mbdb file: where the file belongs on the iOS device (domain and
 * relative path), its kind (from the mode) and its size.
 */
public class MbdbRecord
{
    static final int MODE_TYPE_MASK = 0xF000;
    static final int MODE_DIRECTORY = 0x4000;
    static final int MODE_FILE = 0x8000;
    static final int MODE_SYMLINK = 0xA000;

    private final String domain;
    private final String path;
    private final int mode;
    private final long size;

    MbdbRecord(String domain, String path, int mode, long size)
    {
        this.domain = domain;
        this.path = path;
        this.mode = mode;
        this.size = size;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getPath()
    {
        return path;
    }

    public long getSize()
    {
        return size;
    }

    public boolean isFile()
    {
        return (mode & MODE_TYPE_MASK) == MODE_FILE;
    }
}
