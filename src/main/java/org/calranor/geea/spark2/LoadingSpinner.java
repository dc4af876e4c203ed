/*
 * Full-screen transparent SurfaceView that draws a set of images, each spinning around its own
 * centre. StartLoadingSpinner fills the static configuration, creates the view on the UI thread
 * and makes it the activity content. When time is positive, it also schedules ResumeToMainUI to
 * restore the main layout. Surface creation starts a render thread that loops drawing frames, and
 * surface destruction stops and joins it.
 */
package org.calranor.geea.spark2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ubisoft.drawrace3.R;
import com.ubisoft.drawrace3.SparkActivity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

class LoadingSpinner extends SurfaceView implements Runnable {
	
	private Bitmap[] bmp;
	private Matrix[] transform;
	private long lastTimeStamp = 0L;
	private static float[] scaleX;
	private static float[] scaleY;
	private static float[] positionX;
	private static float[] positionY;
	private static String[] image;
	static LoadingSpinner instance = null;
	/**
	 * One static timer is shared by every spinner for auto-dismiss tasks.
	 */
	private static Timer timer  = new Timer();
	
	private SurfaceHolder surfaceHolder;
	private Thread loadingThread = null;
	private AtomicBoolean isLoading;
	private static float[] spinner;
	private static float time;
		
	public LoadingSpinner(Context context) {
		super(context);
		setZOrderOnTop(true);
		// Create variables with new instances
		isLoading = new AtomicBoolean(false);
		// Relies on the static arrays set by StartLoadingSpinner; each per-image array must be at
		// least image.length long.
		int l = image.length;
		bmp = new Bitmap[l];
		transform = new Matrix[l];
		float density = getResources().getDisplayMetrics().density;

		for (int i = 0; i < l; i++)
		{
			//Pass bmp to the image loaded from the device
			try (FileInputStream is = new FileInputStream(image[i])) { bmp[i] = BitmapFactory.decodeStream(is); }
			catch (Exception ex){	try (InputStream is = getResources().openRawResource(R.drawable.icon)) { bmp[i] = BitmapFactory.decodeStream(is); } catch (IOException e) { } }
			//else fall back to the app icon
			if(bmp[i] == null){	try (InputStream is = getResources().openRawResource(R.drawable.icon)) { bmp[i] = BitmapFactory.decodeStream(is); } catch (IOException e) { } }
			// Scaled size is used to centre the image: a 100 px-wide bitmap at scale 2 is 200 px
			// wide, so at positionX 810 its left edge is 710.
			float bmpSizeX = bmp[i].getWidth() * scaleX[i];
			float bmpSizeY = bmp[i].getHeight() * scaleY[i];
			int x = (int)positionX[i] - (int)(bmpSizeX / 2.0f);
			int y = (int)positionY[i] - (int)(bmpSizeY / 2.0f);
			//Create the transformation matrix for the spinner
			transform[i] = new Matrix();
			// Scaling comes before translation, so the screen-pixel offset is not itself scaled.
			transform[i].postScale(scaleX[i], scaleY[i]);
			transform[i].postTranslate(x, y);
		}
		//Init surface holder and override on holder begin / end
		surfaceHolder = getHolder();
		// Transparent format together with the clear in onDraw lets content underneath show
		// through.
		surfaceHolder.setFormat(PixelFormat.TRANSPARENT);
		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
				public void surfaceDestroyed(SurfaceHolder holder) {
					// Joins the render thread before the surface goes away, so no frame is drawn
					// on a dead surface.
					stop();
				}
				public void surfaceCreated(SurfaceHolder holder) {
					start();
				}
				public void surfaceChanged(SurfaceHolder holder,int format, int width, int height) { }
			});
		//Init timer
		lastTimeStamp = System.currentTimeMillis();
	}
	
	public static void StartLoadingSpinner(
		final Context context,
		String[] image,
		float[] positionX,
		float[] positionY,
		float[] scaleX,
		float[] scaleY,
		float[] spinner,
		float time)
	{
		LoadingSpinner.image = image;
		LoadingSpinner.spinner = spinner;
		LoadingSpinner.time = time;
		LoadingSpinner.scaleX = scaleX;
		LoadingSpinner.scaleY = scaleY;
		
		LoadingSpinner.positionX = new float[positionX.length];
		LoadingSpinner.positionY = new float[positionY.length];
		// Index 0 is used for horizontal and index 1 for vertical positions.
		int[] screenSize = DeviceJava.GetDeviceScreenSize();
		for(int i=0; i<positionX.length; i++)
		{
			// Positions are relative to the screen centre in half-screen units: on a 1080-wide
			// screen, 0 gives 540, 1 gives 1080, and 0.5 gives 270 + 540 = 810.
			int posX = (int)((screenSize[0]/2) * positionX[i]);
			int posY = (int)((screenSize[1]/2) * positionY[i]);
			LoadingSpinner.positionX[i] = posX + (screenSize[0]/2);
			LoadingSpinner.positionY[i] = posY + (screenSize[1]/2);
		}
		
		SparkActivity.thiz.runOnUiThread(new Runnable() {
			public void run() {
				instance = new LoadingSpinner(context);
				SparkActivity.thiz.setContentView(instance);
			} });
			
		// A zero or negative time leaves the spinner up until ResumeToMainUI is called.
		if(LoadingSpinner.time > 0.0f){
			TimerTask task = new TimerTask() {
				public void run() {
					LoadingSpinner.ResumeToMainUI(); }};
			// Seconds become milliseconds, e.g. 2.5 gives 2500.
			timer.schedule(task, (long)(LoadingSpinner.time * 1000.0f));
		}
	}
	
	public static void ResumeToMainUI()
	{
		// Does nothing when no spinner is showing.
		if (instance == null) {
			return;
		}
		SparkActivity.thiz.runOnUiThread(new Runnable() {
			public void run() {
				SparkActivity.thiz.setContentView(R.layout.main);
				// The instance is cleared on the UI thread together with the layout swap.
				instance = null; } });
	}
	
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(canvas == null) {
			return;
		}	
		long timeStamp = System.currentTimeMillis();
		// Elapsed time since the previous frame; the first frame measures from construction.
		long dt = timeStamp - lastTimeStamp;
	
		// Pass the background transparent
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		
		for (int i = 0; i < image.length; i++)
		{
			// Add the rad to degrees modifier
			double degreesRotation = spinner[i] * 57.29577951308232;
			// Add the rotation to the transform matrix
			float rotateCoef = (float) degreesRotation * dt / 1000.0f;
			// Rotation is added to the stored matrix around the image centre, so the angle
			// accumulates across frames.
			transform[i].postRotate(rotateCoef, positionX[i], positionY[i]);
			canvas.drawBitmap(bmp[i], transform[i], null);
		}
		
		//Update our frame
		invalidate();
		lastTimeStamp = timeStamp;
	}

	public void run() {
		// Spins until stop clears the flag, skipping iterations while the surface is not valid.
		while (isLoading.get()){
			if (surfaceHolder == null || !surfaceHolder.getSurface().isValid()) {
				continue;
			}
			Canvas c = surfaceHolder.lockCanvas(null);
			// draw ends up in onDraw; the canvas is posted only if the lock succeeded.
			if (c != null) { draw(c); surfaceHolder.unlockCanvasAndPost(c);	}
		}
	}
	
	public void stop() {
		isLoading.set(false);
		try {
			loadingThread.join();
		} catch (InterruptedException e) { e.printStackTrace(); }
		loadingThread = null;
	}
	
	/**
	 * Called from surfaceCreated, with a fresh thread each time the surface appears.
	 */
	public void start() {
		isLoading.set(true);
		loadingThread = new Thread(this);
		loadingThread.start();
	}
}
