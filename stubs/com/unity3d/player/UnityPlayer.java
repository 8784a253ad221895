// Stand-in for Unity's UnityPlayer: Unity is a whole engine and is not rebuilt here. It holds only
// the member that the plug-in calls, and logs each message that Unity would have received.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer
{
	public static void UnitySendMessage(String objectName, String methodName, String message)
	{
		Log.i(TAG, objectName + "." + methodName + "(" + message + ")");
	}

	public static final String TAG = "UnityPlayer";
}
