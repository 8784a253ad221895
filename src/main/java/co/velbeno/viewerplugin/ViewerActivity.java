/*
 * Unity player activity that, when launched with an intent carrying a data URI, hands that URI to
 * Credentials.Set before the player activity's own creation runs.
 */
package co.velbeno.viewerplugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import co.velbeno.viewerplugin.google.Credentials;

import com.unity3d.player.UnityPlayerActivity;

public class ViewerActivity extends UnityPlayerActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		TryGetLaunchParameters();
		super.onCreate(savedInstanceState);
	}

	private void TryGetLaunchParameters()
	{
		Intent intent = getIntent();
		Uri data = intent.getData();
		// A launch without a URI only logs and never calls Credentials.Set.
		if (data == null)
		{
			Dbg.Log("No parameters have been supplied on launch");
			return;
		}

		Credentials.Set(data);
	}
}
