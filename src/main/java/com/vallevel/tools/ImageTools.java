package com.vallevel.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.vallevel.app.CoreConfig;

import java.io.ByteArrayOutputStream;

/**
 * Image type detection by leading bytes, plus decode and re-encode helpers.
 */
public class ImageTools
{
	private static boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
	private static final String TAG = "ImageTools - ";


    public static final int TYPE_JPEG = 0;
    public static final int TYPE_GIF = 1;
    public static final int TYPE_PNG = 2;
    public static final int TYPE_BMP = 3;
    public static final int TYPE_UNKNOWN = -1;

    
	/**
	 * Row order must match the TYPE_* values, since getImageType returns the matching row index.
	 */
	private static final byte[][] MAGIC_NUMBERS = {
		{(byte)0xFF, (byte)0xD8},	// JPEG
		{0x47, 0x49, 0x46},	// GIF ("GIF")
		{(byte)0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A},	// PNG ("\x89PNG")
		{0x42, 0x4D}	// BMP ("BM")
	};
	
	
	/**
	 * Détection du type d'un fichier à partir de son contenu
	 * @param data
	 * @return un des types ImageTools.TYPE*, ou TYPE_UNKNOWN
	 */
	public static int getImageType(byte[] data)
	{
		int idxFichier = -1;

		// More than 10 bytes are required so the longest signature (8 bytes) can be compared
		// without going out of bounds; shorter or null input gives TYPE_UNKNOWN.
		if(null != data && data.length > 10)
		{
			for(int idxMagic=0;idxMagic<MAGIC_NUMBERS.length;idxMagic++)
			{
				boolean isSameType=true;
				for(int idxByte=0;idxByte<MAGIC_NUMBERS[idxMagic].length;idxByte++)
				{
					if(data[idxByte] != MAGIC_NUMBERS[idxMagic][idxByte])
					{
						isSameType = false;
						break;
					}
				}
	
				if(isSameType)
				{
					idxFichier = idxMagic;
					break;
				}
			}
		}
		
		return idxFichier;
	}


	/**
	 * Null input throws on imageIn.length; an undecodable image returns null.
	 */
	public static byte[] convertToJpg(byte[] imageIn)
	{
		// Convertit un tableau d'octets représentant une image en jpeg
		Bitmap bmp = retryDecodeByteArray(imageIn, 0, imageIn.length);
		
		if(bmp != null)
			return bitmapToByteArray(bmp, Bitmap.CompressFormat.JPEG, 85);
		else
			return null;
	}


	/**
	 * Convertit un bitmap en tableau d'octets dans le format demandé
	 * @param bmp Bitmap à convertir
	 * @param format format d'enregistrement de l'image. Ex: Bitmap.CompressFormat.JPEG
	 * @param quality Qualité de l'image entre 0 et 100. 0 pour une compression maximale, 100 pour une qualité maximale
	 * @return bitmap convertie sous la forme d'un tableau d'octets
	 */
	public static byte[] bitmapToByteArray(Bitmap bmp, Bitmap.CompressFormat format, int quality)
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bmp.compress(format, quality, bos);
		
		return bos.toByteArray();
	}
	

	/**
	 * Tentative de décodage d'un jeu d'octets en image
	 * décode le bitmap et réessaye si echec en augmentant opts.inSampleSize qui permet une version moins grande de l'image
	 * @param bitmapBytes tableau contenant l'image à décoder
	 * @param offset début à partir duquel on doit lire les bytes
	 * @param length longueur des bytes
	 * @return bitmap decodé
	 */
	public static Bitmap retryDecodeByteArray(byte[] bitmapBytes, int offset, int length)
	{
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
	    boolean decodeOk = false;
	    Bitmap bitmap = null;
	    
	    while(!decodeOk)
	    {
	        try
	        {
	        	if (LOCAL_DEBUG) Log.d(CoreConfig.TAG_APP, TAG + "retryDecodeByteArray length " + length);
				// decodeByteArray returns null rather than throwing on unreadable data, which also
				// ends the loop.
				bitmap = BitmapFactory.decodeByteArray(bitmapBytes, offset, length, opts);
				decodeOk = true;
	        }
			catch(OutOfMemoryError e)
			{
				Log.e(CoreConfig.TAG_APP, TAG + "Out of Memory, giving up opts.inSampleSize " + opts.inSampleSize, e);
	        		
	        	// Gives up after sample sizes 1 through 10, rethrowing the OutOfMemoryError to the
	        	// caller.
	        	if(opts.inSampleSize == 10)
	        	{
	        		Log.e(CoreConfig.TAG_APP, TAG + "Too many tries, giving up", e);
	        		throw e;
	        	}
	        		
	        	System.gc();
	        	System.runFinalization();
				System.gc();
	        	
	        	// Each step decodes a smaller image; sample size n keeps about 1/n of the width
	        	// and height.
	        	opts.inSampleSize++;
	        	
				Log.w(CoreConfig.TAG_APP, TAG + "Image is too big, trying with opts.inSampleSize=" + opts.inSampleSize, e);
			}
	    }
		return bitmap;
	}
}
