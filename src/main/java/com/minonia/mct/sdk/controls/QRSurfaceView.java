/*
 * Shows the camera preview and decodes QR codes from the live frames. The surface callbacks drive
 * the lifecycle: a surface size change calls startPreview, which opens camera 0, picks focus and
 * preview size, and registers this view for frames. Surface destruction calls stopPreview, which
 * releases the camera. Each frame reaches onPreviewFrame, is wrapped as luminance data at the
 * cached lastSize, and is decoded; text from a hit goes to the registered Callback. startPreview,
 * stopPreview and restartPreview are synchronized because they share camera, isPreviewing and
 * lastSize.
 */
package com.minonia.mct.sdk.controls;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.Iterator;
import java.util.List;

public class QRSurfaceView extends SurfaceView implements PreviewCallback, SurfaceHolder.Callback {
	/**
	 * A single reader instance serves every frame; onPreviewFrame resets it before each decode.
	 */
	QRCodeMultiReader decoder = new QRCodeMultiReader();
    final String TAG = QRSurfaceView.class.getSimpleName();
    /**
     * Set only after the camera preview has started and cleared by stopPreview; startPreview,
     * stopPreview and onPreviewFrame all branch on it.
     */
    boolean isPreviewing;
    
    /**
     * The preview size is chosen once and then cached. Later starts and restartPreview reuse it,
     * and buildLuminanceSource takes the frame dimensions from it.
     */
    Size lastSize = null;

	public QRSurfaceView(Context context) {
		super(context);
		initialise();
	}
	
	public QRSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialise();
	}

	public QRSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	/**
	 * Receives the produced decode.<br>
	 * result: The result in String format.
	 * 
	 */
	public static interface Callback {
		void result(String result);
	}
	
	/**
	 * Receives the decoded text; processResult calls it on each successful decode.
	 */
	Callback callback = null;
	
	public void setCallback(Callback cb){
		callback = cb;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) { }

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {	
			// Only the first change after a stop opens the camera; while isPreviewing is true,
			// startPreview does nothing, so later size changes keep the running preview.
			startPreview(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		stopPreview();
	}

	/**
	 * The open camera, held by this view between startPreview and stopPreview.
	 */
	Camera camera;

	void initialise(){
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@SuppressLint("NewApi")
	synchronized boolean startPreview(int width, int height){
		try{
			if (!isPreviewing){
				camera = Camera.open(0);
				if (camera == null){
					Log.d(TAG, "Camera is null!!");
					return false;
				}
				Camera.Parameters param = camera.getParameters();
				List<String> items = param.getSupportedFocusModes();
				// Focus modes are tried in this order: continuous video, continuous picture,
				// macro, auto. If none is supported, the camera default stays.
				if (items.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)){
					param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				} else {
					if (items.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)){
						param.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					} else {
						if (items.contains(Camera.Parameters.FOCUS_MODE_MACRO))
							param.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
						else {
							if (items.contains(Camera.Parameters.FOCUS_MODE_AUTO))
								param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						}
					}
				}
				// The surface size is only a fallback; it is replaced below whenever lastSize is
				// known.
				param.setPreviewSize(width, height);
				// Rotates only the displayed preview by 90 degrees; the frame bytes given to
				// onPreviewFrame keep the sensor orientation.
				camera.setDisplayOrientation(90);
				
				Rect r = new Rect(getLeft(), getTop(), getRight(), getBottom());
				
				if (lastSize == null){
					Size smallest = null;
					Iterator<Size> i = camera.getParameters().getSupportedPreviewSizes().iterator();
					while (i.hasNext()){
						smallest = i.next();
						// Takes the first supported size that is strictly smaller than the view in
						// both dimensions. For example, with sizes 1920x1080, 1280x720 and 640x480
						// and a 1080x1500 view, 640x480 is chosen.
						if (smallest.width < r.width() && smallest.height < r.height()){
							lastSize = smallest;
							break;
						}
					}
					// Falls back to the last supported size when none fits the view
					lastSize = smallest;
				}
				
				if (lastSize != null){
					// Pins the layout params to the current bounds before the chosen preview size
					// is applied.
					ViewGroup.LayoutParams lp = getLayoutParams();
					lp.height = r.height();
					lp.width = r.width();
					setLayoutParams(lp);
					param.setPreviewSize(lastSize.width, lastSize.height);
				}
				
				camera.setParameters(param);
				// The display and frame callback are attached before startPreview, so the first
				// frames are both shown and decoded.
				camera.setPreviewDisplay(getHolder());
				camera.setPreviewCallback(this);
				camera.startPreview();
				isPreviewing = true;
				
			}
		} catch (Exception ex){
			Log.e(TAG, "startPreview", ex);
			if (!isPreviewing && camera != null){
				camera.release();
				camera = null;
			}
		}	

		// Any exception leaves isPreviewing false, so callers can test the return value; a
		// camera opened before the exception has been released.
		return isPreviewing;
	}
	
	/**
	 * Restarts with the cached size, so it relies on an earlier startPreview having set lastSize.
	 */
	public synchronized void restartPreview(){
		this.startPreview(lastSize.width, lastSize.height);
	}
	
	public synchronized void stopPreview(){
		if (isPreviewing){
			if (camera != null){
				camera.stopPreview();
				// The frame callback is removed before release, so this view stops receiving
				// frames from the released camera.
				camera.setPreviewCallback(null);
				camera.release();
			}
			camera = null;
			isPreviewing = false;
		}
	}
	
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		
		// Frames that arrive after stopPreview are ignored.
		if (isPreviewing){
			try {
				PlanarYUVLuminanceSource source = buildLuminanceSource(data);
				BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
				Result res = null;
				
				decoder.reset();
				// decode throws NotFoundException when the frame holds no QR code; that case is
				// swallowed below and nothing reaches the callback.
				res = decoder.decode(bitmap);
				
				processResult(res);
				
			} 
			catch (NotFoundException e)
			{	
			}
			catch (Exception ex){
				Log.i(TAG, "onPreviewFrame", ex);
			}
		}
	}

	/**
	 * Wraps the whole frame at offset 0,0 with the lastSize dimensions; the luminance source reads
	 * the leading width*height bytes as the Y plane. Returns null when no size is cached.
	 */
	public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data){
		if (lastSize != null)
		return new PlanarYUVLuminanceSource(data, lastSize.width, lastSize.height, 0, 0, lastSize.width, lastSize.height, false);

		return null;
	}
	
	/**
	 * Forwards the decoded text; if reading the text or the first callback call throws, the
	 * callback is called again with null.
	 */
	void processResult(Result result){
		try{
			callback.result(result.getText());
		} catch (Exception ex){
			callback.result(null);
		}
	}

}
