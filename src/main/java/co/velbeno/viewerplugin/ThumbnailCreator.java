/*
 * Makes a small JPEG preview, quality 80, of an image file at the requested width and height,
 * either synchronously with a returned status string or on an AsyncTask that reports to Unity.
 * Both paths decode at a quarter of each side, classify the image by its width-to-height ratio
 * rounded to a whole number, and pick a region: a fixed crop for 6:1 or 12:1 strips, the top half
 * for square images, and the whole image otherwise. The region is stretched to exactly width x
 * height, with no aspect ratio kept. Status strings are "true|<sourcePath>|<ratio>" or
 * "false|<sourcePath>|<exception>".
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

public class ThumbnailCreator
{
	public static String CreateThumbnail(String sourcePath, String destinationPath, int width, int height, boolean interpolated)
	{
		try
		{
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A fixed sample size of 4 loads a quarter of each side, whatever thumbnail size is
			// requested.
			options.inSampleSize = 4;
			Bitmap source = BitmapFactory.decodeFile(sourcePath, options);

			Bitmap destination = null;

			// cubemap cropping
			float ratio = Math.round( Math.round((float) source.getWidth() / source.getHeight() * 10.0f) / 10.0f);
			// The ratio is rounded to one decimal and then to a whole number, so a 1536x256 decode
			// gives 6, while 1024x512 gives 2 and falls through to the plain resize.
			if (ratio == 6 || ratio == 12) // horizontal strip cubemap
				destination = getThumbnailForHorizontalStripCubemap(source, width, height, interpolated);
			else if (ratio == 1)
				destination = getResizedBitmap(source, width, height, interpolated, true);
			else
				destination = getResizedBitmap(source, width, height, interpolated, false);

			try (FileOutputStream fos = new FileOutputStream(new File(destinationPath)))
			{
				destination.compress(Bitmap.CompressFormat.JPEG, 80, fos);
			}

			source.recycle();
			destination.recycle();

			// ratio is a float, so it prints with a decimal, for example "6.0".
			return "true|" + sourcePath + "|" + ratio;
		}
		catch (Exception ex)
		{
			LogMessage(String.format("Exception:%s", ex.toString()));
			return "false|" + sourcePath + "|" + ex.toString();
		}
	}

	/**
	 * Returns at once; the arguments travel as strings and doInBackground parses them back by
	 * position, so both sides must keep the same order.
	 */
	public static void CreateThumbnailAsync(String sourcePath, String destinationPath, int width, int height, boolean interpolated, String callbackMethod)
	{
		ThumbnailCreationOperation thumbnailTask = new ThumbnailCreationOperation();
		thumbnailTask.execute(sourcePath, destinationPath, Integer.toString(width), Integer.toString(height), Boolean.toString(interpolated), callbackMethod);
	}

	/**
	 * Crops a region whose size and position are fractions of the source height, then scales it to
	 * the target. For a height of 256 the crop is 227x128 at x 1294, y 64, which for a 1536-wide
	 * 6:1 strip lies inside the last height-wide square.
	 */
	static Bitmap getThumbnailForHorizontalStripCubemap(Bitmap source, int targetWidth, int targetHeight, boolean interpolated)
	{
		float correctionConstant = 1.0f / 18.0f;

		int faceWidth = (int)((float)source.getHeight() * (8.0f / 9.0f));
		int faceHeight = (int)((float)source.getHeight() * 1.0f / 2.0f);
		int xPos = (int)((float)source.getHeight() * (5+ correctionConstant));
		int yPos = (int)((float)source.getHeight() * 1.0f / 4.0f);


		LogMessage("Source bitmap size: " + source.getWidth() + "x" + source.getHeight());
		LogMessage("Source Thumb size: " + faceWidth + "x" + faceHeight);
		LogMessage("xPos: " + xPos + ", yPos: " + yPos);
		Bitmap result = Bitmap.createBitmap(source, xPos, yPos, faceWidth, faceHeight);


		int oldWidth = result.getWidth();
		int oldHeight = result.getHeight();
		float scaleWidth = ((float) targetWidth) / oldWidth;
		float scaleHeight = ((float) targetHeight) / oldHeight;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(
			result, 0, 0, result.getWidth(), result.getHeight(), matrix, interpolated);

		// Only the intermediate crop is recycled here; source is left for the caller to recycle.
		result.recycle();

		return resizedBitmap;
	}

	/**
	 * halfHeight keeps only the top half and doubles the vertical scale so that half fills
	 * targetHeight: 1024x1024 to 256x128 scales the 1024x512 top by 0.25 on both axes. Source is
	 * not recycled here.
	 */
	static Bitmap getResizedBitmap(Bitmap source, int targetWidth, int targetHeight, boolean interpolated, boolean halfHeight)
	{
		int oldWidth = source.getWidth();
		int oldHeight = source.getHeight();
		float scaleWidth = ((float) targetWidth) / oldWidth;
		float scaleHeight = ((float) (halfHeight ? targetHeight * 2 : targetHeight)) / oldHeight;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		Bitmap resizedBitmap = Bitmap.createBitmap(
			source, 0, 0, oldWidth, halfHeight ? (int)(oldHeight * 0.5) : oldHeight, matrix, interpolated);

		return resizedBitmap;
	}

	public static void LogMessage(String message)
	{
		Log.d("Unity", "ThumbnailPlugin: " + message);
		// Every message goes both to logcat and to the Log method of the Unity object.
		UnityPlayer.UnitySendMessage(thumbnailPluginObjectName, "Log", message );
	}


	/**
	 * Builds the thumbnail off the calling thread; the outcome reaches Unity through
	 * callbackMethod, and the task itself always returns null.
	 */
	private static class ThumbnailCreationOperation extends AsyncTask<String, Void, String>
	{
		@Override
		protected String doInBackground(String... params)
		{
			String sourceFileName = "";
			String callbackMethod = "";

			try
			{
				String source = params[0];
				String destination = params[1];
				ThumbnailCreator.LogMessage("Creating thumbnail for :: " +  destination + " :: from :: " + source);
				int width = Integer.parseInt(params[2]);
				int height = Integer.parseInt(params[3]);
				boolean interpolated = Boolean.parseBoolean(params[4]);
				sourceFileName = source;
				callbackMethod = params[5];

				// Initialize bitmap source and scaled bitmap.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 4;
				Bitmap sourceBitmap = BitmapFactory.decodeFile(source, options);

				Bitmap scaledBitmap = null;


				// cubemap cropping
				float ratio = Math.round( Math.round((float) sourceBitmap.getWidth() / sourceBitmap.getHeight() * 10.0f) / 10.0f);
				if (ratio == 6 || ratio == 12) // horizontal strip cubemap
					scaledBitmap = getThumbnailForHorizontalStripCubemap(sourceBitmap, width, height, interpolated);
				else if (ratio == 1)
					scaledBitmap = getResizedBitmap(sourceBitmap, width, height, interpolated, true);
				else
					scaledBitmap = getResizedBitmap(sourceBitmap, width, height, interpolated, false);


				// Save the new bitmap to file.
				try (FileOutputStream fos = new FileOutputStream(new File(destination)))
				{
					scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
				}

				sourceBitmap.recycle();
				scaledBitmap.recycle();

				ThumbnailCreator.LogMessage("Thumbnail created in :: " +  destination + " :: from :: " + source);


				UnityPlayer.UnitySendMessage(thumbnailPluginObjectName, callbackMethod, "true|" + sourceFileName + "|" + ratio);
			}
			catch (Exception ex)
			{
				LogMessage(String.format("Exception:%s", ex.toString()));
				// Reads params directly, since sourceFileName and callbackMethod may still be
				// empty when parsing failed.
				UnityPlayer.UnitySendMessage(thumbnailPluginObjectName, params[5], "false|" + params[0] + "|" + ex.toString());
			}

			return null;
		}
	}


	/**
	 * Name of the Unity object that receives both Log messages and thumbnail callbacks.
	 */
	static String thumbnailPluginObjectName = "ThumbnailPlugin";
}
