// Stand-in for Unity's UnityPlayerActivity: Unity is a whole engine and is not rebuilt here. It is
// a plain Activity, so that the plug-in's ViewerActivity can extend it and be launched.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
