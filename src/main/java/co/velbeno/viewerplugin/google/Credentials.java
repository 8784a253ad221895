package co.velbeno.viewerplugin.google;

import android.net.Uri;

import co.velbeno.viewerplugin.Dbg;

/**
 * Keeps the launch URI, which is read before the Unity player starts.
 */
public class Credentials
{
	public static void Set(Uri launchUri)
	{
		m_launchUri = launchUri;
		Dbg.Log(Credentials.class, "Launch parameters: %s", launchUri);
	}

	static Uri m_launchUri;
}
