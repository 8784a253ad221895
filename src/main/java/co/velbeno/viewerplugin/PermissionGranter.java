/*
 * Asks the user for a pipe-separated list of Android runtime permissions and reports the outcome
 * to Unity as a message to permissionRequestCallbackInternal on the PermissionGranter object.
 * grantPermissions drops permissions already held and, if any remain, adds a headless
 * PermissionRequestFragment carrying them in its arguments. The fragment requests them when it
 * starts, builds the reply from the grant results and then removes itself. Replies are "true|"
 * when nothing is missing, "false|" followed by the refused permissions joined by pipes, or
 * "Exception|" with a message.
 */
package co.velbeno.viewerplugin;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

public class PermissionGranter
{

	public static void grantPermissions(final Activity target, String permissionsString)
	{
		// Before API 23 permissions are granted at install time, so success is reported without
		// checking any of them.
		if (Build.VERSION.SDK_INT < 23) // is pre Marshmallow device
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "true|");
			return;
		}

		// The pipe is escaped because split takes a regular expression; "a|b" yields the two names
		// a and b.
		final String[] permissions = permissionsString.split("\\|");
		Log.i("theC", "permission string: " + permissionsString);

		try
		{
			final FragmentManager mFragMan = target.getFragmentManager();
			final ArrayList<String> askPermission = new ArrayList<String>();

			for (int i = 0; i < permissions.length; i++)
			{
				// Only permissions not yet granted go into the request, so an all-granted list
				// answers at once without a fragment.
				int permissionCheck = target.checkCallingOrSelfPermission(permissions[i]);
				if (permissionCheck != PackageManager.PERMISSION_GRANTED)
				{
					askPermission.add(permissions[i]);
				}
			}

			if (askPermission.size() > 0)
			{

				Fragment mFragment = new PermissionRequestFragment();
				Bundle arguments = new Bundle();
				arguments.putStringArrayList(ASK_PERMISSION_KEY, askPermission);
				mFragment.setArguments(arguments);

				FragmentTransaction mFragTrans = mFragMan.beginTransaction();
				// Container id 0 adds the fragment without any view; it exists only for its
				// lifecycle callbacks.
				mFragTrans.add(0, mFragment);
				mFragTrans.commit();
			}
			else
				UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "true|");
		}
		catch (Exception e)
		{
			UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, "Exception|" + e.getMessage());
		}
	}


	/**
	 * A headless fragment; public and static so that the framework can re-create it when its
	 * activity is recreated while the request is showing.
	 */
	public static class PermissionRequestFragment extends Fragment
	{
		@Override public void onStart()
		{
			super.onStart();

			// The list leaves the arguments, which the fragment keeps, once asked: a fragment
			// re-created with its activity waits for that answer instead of asking again.
			ArrayList<String> askPermission = getArguments().getStringArrayList(ASK_PERMISSION_KEY);
			if (askPermission == null)
				return;
			getArguments().remove(ASK_PERMISSION_KEY);

			String[] permissions = new String[askPermission.size()];
			for (int i = 0; i < askPermission.size(); i++)
			{
				permissions[i] = askPermission.get(i);
			}

			// This request code must match the case in onRequestPermissionsResult, or the answer
			// is ignored.
			requestPermissions(permissions, 666);
		}

		@Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
		{
			Log.i("theC", "onRequestPermissionsResult");
			switch (requestCode)
			{
				case 666:
				{
					boolean allPermissionsGranted = true;
					String permissionsNotGranted = "";

					// An empty grantResults array leaves allPermissionsGranted true, so the reply
					// is then "true|".
					for (int i = 0; i < grantResults.length; i++)
					{
						if (grantResults[i] != PackageManager.PERMISSION_GRANTED)
						{
							allPermissionsGranted = false;
							// With CAMERA and RECORD_AUDIO refused, the reply becomes
							// "false|android.permission.CAMERA|android.permission.RECORD_AUDIO".
							permissionsNotGranted = permissionsNotGranted + (permissionsNotGranted.isEmpty() ? "" : "|") + permissions[i];
						}
					}
					UnityPlayer.UnitySendMessage(UNITY_CALLBACK_GAMEOBJECT_NAME, UNITY_CALLBACK_METHOD_NAME, (allPermissionsGranted ? "true" : "false") + "|" + permissionsNotGranted);

					// The fragment removes itself once the reply is sent, so nothing of it stays
					// attached to the activity.
					FragmentTransaction mFragTrans = getFragmentManager().beginTransaction();
					mFragTrans.remove(this);
					mFragTrans.commit();
				}
				break;
			}
		}
	}

	private static final String UNITY_CALLBACK_GAMEOBJECT_NAME = "PermissionGranter";
	private static final String UNITY_CALLBACK_METHOD_NAME = "permissionRequestCallbackInternal";
	/**
	 * Bundle key shared by grantPermissions, which stores the list, and onStart, which reads and
	 * then removes it.
	 */
	private static final String ASK_PERMISSION_KEY = "askPermission";
}
