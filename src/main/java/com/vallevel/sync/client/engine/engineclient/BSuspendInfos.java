/*
 * Keeps a list of byte arrays that is written to and read back from the app-private file named by
 * OBJECT_ID, using standard Java serialization. load reads that file, or builds an empty instance
 * when the file is absent or unreadable, and reattaches the transient Context in both cases. save,
 * alreadyExist and clean then act on that same file. Only the byte list is stored, because the
 * Context is transient.
 */
package com.vallevel.sync.client.engine.engineclient;

import android.content.Context;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class BSuspendInfos implements Serializable
{
    /**
     * File name used by load, save, alreadyExist and clean; getObjectId returns it.
     */
    private static String OBJECT_ID = "suspend";
    
    private static final long serialVersionUID = 4994501093376705463L;

    private transient Context _context;
    private ArrayList<byte[]> _byteArrays;
    
	private static final boolean LOCAL_DEBUG = BSyncEngine.LOCAL_DEBUG;
	
	// ========================================================================
	// Object creation and serialisation method region
	// - BSuspendInfos
	// - load( Context context )
	// - save()
	// ========================================================================
	// Context is needed for file storage
	public BSuspendInfos(Context context)
	{
	    _context = context;
	}
	
	public BSuspendInfos(Context context, int size)
    {
        _context = context;
        // Only this constructor creates the list that add appends to. Instances from the
        // one-argument constructor, including the fallback in load, get a list only if one is
        // deserialized.
        _byteArrays = new ArrayList<byte[]>(size);
    }
	
	public static BSuspendInfos load( Context context )
	{
	    BSuspendInfos suspendInfos = null;
	    
		try
		{
		    // openFileInput throws FileNotFoundException when the file is missing. That lands in
		    // the catch below, and load then returns a fresh instance.
		    FileInputStream is = context.openFileInput(OBJECT_ID);
		    if ( is != null )
		    {
		        ObjectInputStream ois = new ObjectInputStream(is);
		        suspendInfos = (BSuspendInfos) ois.readObject();
		        ois.close();
		    }
		}
		catch(Exception e)
		{
			Log.e(CoreConfig.TAG_APP, "SYNC - Can not get infos for BSuspendInfos:" + e.getMessage());
	
			if( LOCAL_DEBUG )
			{
				Log.e(CoreConfig.TAG_APP, "SYNC - RecordStoreException => deleteSettings() " + " " + OBJECT_ID);
			}		
		}
		
        if (suspendInfos == null)
        {
            // If object does not exist we create a new one
            suspendInfos = new BSuspendInfos(context);
        }
        else
        {
            // Restore transient variables
            suspendInfos._context = context;
        }
		
		return suspendInfos;
	}
	
	public void save()
	{
		try
		{
		    // MODE_PRIVATE replaces any earlier contents of the file. An IOException is only
		    // logged, so a caller cannot tell that a save failed.
		    FileOutputStream os = _context.openFileOutput(getObjectId(), Context.MODE_PRIVATE);
	        if (os != null)
	        {
	            ObjectOutputStream oos = new ObjectOutputStream(os);
	            oos.writeObject(this);
	            oos.flush();
	            oos.close();
	        }
		}
		catch (IOException e)
		{
	        Log.e(CoreConfig.TAG_APP, "SYNC - Can not save "+getObjectId()+":" + e.getMessage(), e);
		}
	}
	
    public boolean alreadyExist()
    {
        // Checks for the file by scanning the app's private file names rather than by trying to
        // open it.
        String[] list = _context.fileList();
        if (list != null)
        {
            for (int i=0; i<list.length; ++i)
            {
                if (list[i]!= null && list[i].equals(getObjectId()))
                {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    public void clean()
    {
        _context.deleteFile(getObjectId());
    }
    
    public void add(byte[] byteArray)
    {
        _byteArrays.add(byteArray);
    }
    
    public ArrayList<byte[]> getByteArrays()
    {
        return _byteArrays;
    }

    public String getObjectId()
    {
        return OBJECT_ID;
    }
}
