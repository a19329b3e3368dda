/*
 * Holds an app shortcut's package name, label and icon in the NpValues key-value store, while the
 * checked flag stays a plain field outside that store. setIcon renders a Drawable into a bitmap,
 * encodes it as PNG and stores the bytes under ORIG_ICON. getIcon decodes those bytes with the
 * options set by setBitmapOptions.
 */
package com.minonia.p2p.containers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;

public class ApplicationShortcut extends NpValues
{
	public static final String PACKAGE_NAME = "package_name";
	public static final String SHORT_LABEL = "short_label";
	public static final String ORIG_ICON = "apps_icon";
	
	private BitmapFactory.Options mBfo = new BitmapFactory.Options();
	
	private boolean mChecked;
	
	public ApplicationShortcut()
	{}
	
	public ApplicationShortcut(String packageName, String shortLabel, Drawable drawable, int dim)
	{
		this();
		setPackageName(packageName);
		setShortLabel(shortLabel);
		
		setIcon(drawable,dim);
		
		setChecked(false);
	}
	
	public String getPackageName()
	{
		return getStringValue(PACKAGE_NAME);
	}
	
	public void setPackageName(String p)
	{
		setStringValue(PACKAGE_NAME, p);
	}
	
	public String getShortLabel()
	{
		return getStringValue(SHORT_LABEL);
	}
	
	public void setShortLabel(String p)
	{
		setStringValue(SHORT_LABEL, p);
	}
	
	public void setBitmapOptions(int dim)
	{
		mBfo.outWidth = dim;
		mBfo.outHeight = dim;
		// The decoder returns an image scaled down by this factor on each side, e.g. 4 gives a
		// quarter of the width and height.
		mBfo.inSampleSize = dim;
	}
	
	public Bitmap getIcon()
	{
		byte[] data = getByteArray(ORIG_ICON);
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, mBfo);
		
		return b;
	}
	
	public void setIcon(Drawable drawable, int dim)
	{
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		try
		{
			Bitmap bitmap ;
	        
			//fall back to a dim x dim bitmap when the intrinsic size is unknown or too large
			if (width <=0 || height <= 0 || width > dim || height > dim)
			{
		        // A 200x50 drawable with dim 96 gets a 96x96 bitmap, so it is stretched to a
		        // square, as is one with no intrinsic size.
		        bitmap = Bitmap.createBitmap(dim, dim, Bitmap.Config.ARGB_8888);
			}
			else
			{
		        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
	        Canvas canvas = new Canvas(bitmap);
	        // The bounds match the bitmap, so the drawable is scaled to fill it.
	        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
	        drawable.draw(canvas);
	        
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 has no effect on the bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);
            setByteArray(ORIG_ICON, bos.toByteArray());
            // The pixel memory is released once the encoded bytes are stored.
            bitmap.recycle();
		}
		catch(Exception ex)
		{
			// Any failure is printed and dropped, leaving the value stored before under ORIG_ICON.
			ex.printStackTrace();
		} 
	}

	
	public void setIconDirect(String data)
	{
		// Writes a String under the same key that setIcon fills with PNG bytes and getIcon reads.
		setStringValue(ORIG_ICON, data);
	}
	public boolean isChecked() {
		return mChecked;
	}

	public void setChecked(boolean mChecked) {
		this.mChecked = mChecked;
	}

}
