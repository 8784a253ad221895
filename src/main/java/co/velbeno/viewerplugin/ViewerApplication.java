package co.velbeno.viewerplugin;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Keeps the system audio manager for HeadsetOnOffReceiver and registers one receiver for the
 * headset broadcasts, which reach only a receiver registered in code.
 */
public class ViewerApplication extends Application
{
	@Override
	public void onCreate()
	{
		super.onCreate();
		m_audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

		IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(new HeadsetOnOffReceiver(), filter);
	}

	public static AudioManager GetAudioManager()
	{
		return m_audioManager;
	}

	private static AudioManager m_audioManager;
}
