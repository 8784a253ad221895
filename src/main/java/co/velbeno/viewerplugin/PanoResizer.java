/*
 * Shrinks a panorama image file so its longer side is at most sizeLimit, writing the scaled copy
 * as a JPEG at quality 100 to destinationPath. It runs either synchronously with a returned status
 * string or on an AsyncTask that reports back to Unity. Both paths first decode with a sample size
 * from getSampleSize, then scale only when the decoded longer side still exceeds the limit,
 * keeping the aspect ratio. Status strings share one shape: "true|<resized>|<sourcePath>" on
 * success or "false|false|<sourcePath>|<exception>" on failure. Log lines go to logcat and,
 * through LogMessage, to the Unity object named by PanoResizerObjectName.
 */
package co.velbeno.viewerplugin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;

public class PanoResizer
{

	/**
	 * Returns the status string instead of messaging Unity; a file that cannot be decoded leaves
	 * source null, so it also ends in the catch block.
	 */
	public static String ResizePano(String sourcePath, String destinationPath, int sizeLimit, boolean interpolatedResize)
	{
		boolean wasResized = false;

		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at a quarter of each side where that still exceeds the limit, so an 8000x4000
			// file loads as 2000x1000 before the limit check.
			options.inSampleSize = getSampleSize(sourcePath, sizeLimit);
			Bitmap source = BitmapFactory.decodeFile(sourcePath, options);

			int sourceWidth = source.getWidth();
			int sourceHeight = source.getHeight();
			float ratio = (float)source.getWidth() / source.getHeight();

			int largerDim = sourceWidth > sourceHeight ? sourceWidth : sourceHeight;
			// For a decoded 2000x1000 image and a limit of 1024, resizeRatio is 0.512, which gives
			// a 1024x512 target.
			float resizeRatio = (float) sizeLimit / (float) largerDim;

			if (largerDim > sizeLimit)
			{
				// A square image takes the else branch, so its width is scaled and its height set
				// to the limit.
				if (ratio > 1.0f) // landscape, width is the larger side
					source = getResizedBitmap(source, sizeLimit, (int) (resizeRatio * sourceHeight), interpolatedResize);
				else
					source = getResizedBitmap(source, (int) (resizeRatio * sourceWidth), sizeLimit, interpolatedResize);


				try (FileOutputStream destination = new FileOutputStream(new File(destinationPath)))
				{
					source.compress(Bitmap.CompressFormat.JPEG, 100, destination);
				}

				source.recycle();
				wasResized = true;
			}

			source.recycle();

			// The source path is reported even when a resized copy was written; with no resize
			// nothing is written to destinationPath.
			String result = "true|" + (wasResized ? "true|" : "false|") + sourcePath;
			return result;
		}
		catch (Exception ex)
		{
			LogMessage(String.format("Exception:%s", ex.toString()));
			return "false|false|" + sourcePath + "|" + ex.toString();
		}
	}

	/**
	 * Returns at once; every argument travels as a string because the task takes String params,
	 * and doInBackground parses them back by position, so both sides must keep the same order.
	 */
	public static void ResizePanoAsync(String sourcePath, String destinationPath, int sizeLimit, boolean interpolatedResize, String callbackMethod)
	{
		PanoResizeOperation resizeTask = new PanoResizeOperation();
		resizeTask.execute(sourcePath, destinationPath, Integer.toString(sizeLimit), Boolean.toString(interpolatedResize), callbackMethod);
	}

	/**
	 * The largest of 4, 2 and 1 at which the decoded longer side still exceeds sizeLimit, so that
	 * only an image that already fits is left unresized.
	 */
	static int getSampleSize(String sourcePath, int sizeLimit)
	{
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// Only the header is read, so outWidth and outHeight give the full-size dimensions without
		// allocating pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(sourcePath, bounds);
		int largerDim = Math.max(bounds.outWidth, bounds.outHeight);
		// With an 8000-pixel longer side and a limit of 4096, 8000/4 = 2000 fits, so it halves to
		// 2; 8000/2 = 4000 still fits, so it halves to 1 and the full image is decoded.
		int sampleSize = 4;
		while (sampleSize > 1 && largerDim / sampleSize <= sizeLimit)
			sampleSize /= 2;
		return sampleSize;
	}

	/**
	 * Scales source to exactly targetWidth x targetHeight through a scale matrix and recycles
	 * source, so callers must use only the returned bitmap afterwards; interpolatedResize turns on
	 * filtering.
	 */
	public static Bitmap getResizedBitmap(Bitmap source, int targetWidth, int targetHeight, boolean interpolatedResize)
	{
		int oldWidth = source.getWidth();
		int oldHeight = source.getHeight();
		float scaleWidth = ((float) targetWidth) / oldWidth;
		float scaleHeight = ((float) targetHeight) / oldHeight;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(source, 0, 0, oldWidth, oldHeight, matrix, interpolatedResize);

		source.recycle();
		return resizedBitmap;
	}

	public static void LogMessage(String message)
	{
		Log.d("Unity", "PanoResizer: " + message);
		// Every message goes both to logcat and to the Log method of the Unity object.
		UnityPlayer.UnitySendMessage(PanoResizerObjectName, "Log", message);
	}

	/**
	 * Performs the resize off the calling thread and reports through UnitySendMessage; the task's
	 * own return value is always null.
	 */
	private static class PanoResizeOperation extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String sourcePath = "";
			String destinationPath = "";
			String callbackMethod = "";
			boolean wasResized = false;
			// These -1 defaults are what the catch block logs when the failure came before a
			// target size was computed.
			int sizeLimit = -1;
			int targetHeight = -1;
			int targetWidth = -1;

			try
			{
				sourcePath = params[0];
				destinationPath = params[1];
				PanoResizer.LogMessage("Resizing pano :: " + destinationPath + " :: from :: " + sourcePath);
				sizeLimit = Integer.parseInt(params[2]);
				boolean interpolatedResize = Boolean.parseBoolean(params[3]);
				callbackMethod = params[4];

				// Initialize bitmap source.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = getSampleSize(sourcePath, sizeLimit);
				LogMessage("Decoding...");
				Bitmap source = BitmapFactory.decodeFile(sourcePath, options);

				float ratio = (float) source.getWidth() / source.getHeight();

				int sourceWidth = source.getWidth();
				int sourceHeight = source.getHeight();

				LogMessage("Input size: " + sourceWidth + "x" + sourceHeight);

				int largerDim = sourceWidth > sourceHeight ? sourceWidth : sourceHeight;
				float resizeRatio = (float) sizeLimit / (float) largerDim;

				if (largerDim > sizeLimit)
				{
					// Width is pinned to sizeLimit and height scales; the square clamp applies
					// only if the computed height came out above the limit.
					if (ratio > 1.0f) // landscape, width is the larger side
					{
						targetHeight = (int) (resizeRatio * sourceHeight);
						if (targetHeight > sizeLimit) // being paranoid
						{
							targetHeight = sizeLimit;
							targetWidth = sizeLimit;
						}
						else
							targetWidth = sizeLimit;
					}
					else
					{
						targetWidth = (int) (resizeRatio * sourceWidth);
						if (targetWidth > sizeLimit) // being paranoid
						{
							targetWidth = sizeLimit;
							targetHeight = sizeLimit;
						}
						else
							targetHeight = sizeLimit;
					}

					// Resize the bitmap.
					{
						LogMessage("Resized to: " + targetWidth + "x" + targetHeight);
						// Unlike ResizePano, this path uses createScaledBitmap and keeps source
						// alive, so the two bitmaps are recycled separately.
						Bitmap resized = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, interpolatedResize);

						// Save the new bitmap to file.
						try (FileOutputStream destination = new FileOutputStream(new File(destinationPath)))
						{
							resized.compress(Bitmap.CompressFormat.JPEG, 100, destination);
						}

						resized.recycle();
						wasResized = true;
					}
				}
				source.recycle();
				LogMessage("PanoResized in :: " + destinationPath + " :: from :: " + sourcePath);
				String result = "true|" + (wasResized ? "true|" : "false|") + sourcePath;

				// The status string reaches Unity as a message to callbackMethod on the
				// PanoResizerObjectName object.
				UnityPlayer.UnitySendMessage(PanoResizerObjectName, callbackMethod, result);
			}
			catch (Exception ex)
			{
				LogMessage("Resized to: " + targetWidth + "x" + targetHeight);
				LogMessage(String.format("Exception:%s", ex.toString()));
				// Reads params directly, since the locals may still hold their empty defaults when
				// parsing failed.
				UnityPlayer.UnitySendMessage(PanoResizerObjectName, params[4], "false|false|" + params[0] + "|" + ex.toString());
			}

			return null;
		}
	}

	/**
	 * Name of the Unity object that receives both Log messages and resize callbacks.
	 */
	static String PanoResizerObjectName = "PanoResizerAgent";
}
