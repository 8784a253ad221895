/*
 * Writes info-level log lines under the tag "Unity", each prefixed with "p>". The overloads taking
 * an object or a class add "#", its simple class name and " :: " before the text, and the format
 * overloads run String.format first.
 */
package co.velbeno.viewerplugin;

import android.util.Log;

public class Dbg
{
	public static void Log(String message)
	{
		Log.i(LOG_TAG, "p>" + message);
	}

	public static void Log(String format, Object ...args)
	{
		Log.i(LOG_TAG, "p>" + String.format(format, args));
	}

	public static void Log(Object obj, String message)
	{
		Log.i(LOG_TAG, "p>#" + obj.getClass().getSimpleName() + " :: " + message);
	}

	public static void Log(Class c, String format, Object ... args)
	{
		Log.i(LOG_TAG, "p>#" + c.getSimpleName() + " :: " + String.format(format, args));
	}

	private static final String LOG_TAG = "Unity";
}
