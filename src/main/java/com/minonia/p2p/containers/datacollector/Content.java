/*
 * Data-collector record that counts items and bytes for one content category, identified by
 * "name". It records what was available, what the user selected, what was transferred and what
 * failed. Each count is a named int or long value in the inherited store, and the columns table
 * lists them with their storage types. Contents gathers several of these records into one list and
 * copies its session id and opco into each.
 */
package com.minonia.p2p.containers.datacollector;

import org.json.JSONException;
import org.json.JSONObject;

public class Content extends Base
{
    /**
     * Item counts are INTEGER and byte counts are LONG, matching the int and long accessors below.
     * The flag is the last argument.
     */
    public static  DcColumnInfo[] columns = new DcColumnInfo[]
    {
        new DcColumnInfo("available_bytes", DcColumnTypes.LONG, true),
        new DcColumnInfo("available_items", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("failed_bytes", DcColumnTypes.LONG, true),
        new DcColumnInfo("failed_items", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("name", DcColumnTypes.STRING, 20, true),
        new DcColumnInfo("opco", DcColumnTypes.STRING, 10, true),
        new DcColumnInfo("session_id", DcColumnTypes.STRING, 36, true),
        new DcColumnInfo("transferred_bytes", DcColumnTypes.LONG, true),
        new DcColumnInfo("transferred_items", DcColumnTypes.INTEGER, true),
        new DcColumnInfo("selected_bytes", DcColumnTypes.LONG, true),
        new DcColumnInfo("selected_items", DcColumnTypes.INTEGER, true)
    };



    /**
     * Leaves the selected counts unset, so the longer constructor or the setters must add them.
     */
    public Content(String name, int files, long bytes, int transferred_items, long transferred_bytes, int failed_items, long failed_bytes)
    {
        // Runs Base's empty constructor, so nothing is parsed from JSON.
        this();
        this.setName(name);
        this.setAvailableFiles(files);
        this.setAvailableBytes(bytes);

        this.setTransferredFiles(transferred_items);
        this.setTransferredBytes(transferred_bytes);
        this.setFailedFiles(failed_items);
        this.setFailedBytes(failed_bytes);
    }

    /**
     * Takes the same arguments as above plus selected bytes and then selected items at the end.
     * Here bytes come before items, while every other pair passes items first.
     */
    public Content(String name, int files, long bytes, int transferred_items, long transferred_bytes, int failed_items, long failed_bytes, long selected_bytes, int selected_items)
    {
        this();
        this.setName(name);
        this.setAvailableFiles(files);
        this.setAvailableBytes(bytes);

        this.setTransferredFiles(transferred_items);
        this.setTransferredBytes(transferred_bytes);
        this.setFailedFiles(failed_items);
        this.setFailedBytes(failed_bytes);
        this.setSelectedAvailableBytes(selected_bytes);
        this.setSelectedAvailableFiles(selected_items);
    }    
    
    public Content()
    {
    }

    /**
     * Reads json through the inherited fromJson, since Content does not override it. Account and
     * Application, by contrast, first unwrap an array.
     */
    public Content(JSONObject json) throws JSONException
    {
        super(json);
    }

    public String getName()
    {
        return getStringValue("name");
    }

    public void setName(String name)
    {
        setStringValue("name", name);
    }

    public int getAvailableFiles()
    {
        return getIntValue("available_items");
    }

    public void setAvailableFiles(int numFiles)
    {
        setIntValue("available_items", numFiles);
    }

    public long getAvailableBytes()
    {
        return getLongValue("available_bytes");
    }

    /**
     * The selected counts use the "selected_" keys, and "Available" appears only in the method
     * names.
     */
    public void setSelectedAvailableBytes(long bytes)
    {
        setLongValue("selected_bytes", bytes);
    }

    public long getSelectedAvailableBytes()
    {
        return getLongValue("selected_bytes");
    }

    public void setSelectedAvailableFiles(int numFiles)
    {
        setIntValue("selected_items", numFiles);
    }

    public int getSelectedAvailableFiles()
    {
        return getIntValue("selected_items");
    }
    
    public void setAvailableBytes(long bytes)
    {
        setLongValue("available_bytes", bytes);
    }

    public int getTransferredFiles()
    {
        return getIntValue("transferred_items");
    }

    public void setTransferredFiles(int numFiles)
    {
        setIntValue("transferred_items", numFiles);
    }

    public long getTransferredBytes()
    {
        return getLongValue("transferred_bytes");
    }

    public void setTransferredBytes(long bytes)
    {
        setLongValue("transferred_bytes", bytes);
    }
    
    public int getFailedFiles()
    {
        return getIntValue("failed_items");
    }

    public void setFailedFiles(int numFiles)
    {
        setIntValue("failed_items", numFiles);
    }

    public long getFailedBytes()
    {
        return getLongValue("failed_bytes");
    }

    public void setFailedBytes(long bytes)
    {
        setLongValue("failed_bytes", bytes);
    }

    
    /**
     * Replaces Base's JSON form with a flat key=value list in a fixed order: name, then available,
     * selected, transferred and failed. For example:
     * name=photos,available_items=3,available_bytes=900,...
     */
    @Override
    public String toString()
    {
        return "name="+getName()+",available_items="+getAvailableFiles()+",available_bytes="+getAvailableBytes()+
               ",selected_items="+getSelectedAvailableFiles()+",selected_bytes="+getSelectedAvailableBytes()+
               ",transferred_items="+getTransferredFiles()+",transferred_bytes="+getTransferredBytes()+
               ",failed_items="+getFailedFiles()+",failed_bytes="+getFailedBytes();
    }
}
