/*
 * Tracks whether audio can go to a headset, from broadcasts about wired headset plugging and
 * Bluetooth ACL links, and answers through the static IsHeadsetPlugged. All state is static, so
 * every receiver instance writes the same flags and callers need no receiver reference. onReceive
 * sends each broadcast to a handler that sets a flag. IsHeadsetPlugged ORs the wired and ACL flags
 * and, only when both are false, polls the Bluetooth adapter and AudioManager directly. The
 * AudioManager is taken in the constructor, so a receiver must have been built before that poll
 * runs.
 */
package co.velbeno.viewerplugin;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class HeadsetOnOffReceiver extends BroadcastReceiver
{
	public HeadsetOnOffReceiver()
	{
		m_audioManager = ViewerApplication.GetAudioManager();
	}

	/**
	 * The cheap flags are checked first; the Bluetooth poll runs only when neither the wired flag
	 * nor the ACL flag is set.
	 */
	public static boolean IsHeadsetPlugged()
	{
		return m_isWiredHeadsetPlugged || m_isAclConnected || IsBtHeadsetConnected();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
	private static boolean IsBtHeadsetConnected()
	{
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// The headset profile counts as connected only when the adapter exists, is enabled and
		// reports STATE_CONNECTED; an A2DP link reported by AudioManager also counts on its own.
		boolean isBluetoothHeadsetProfileConnected = (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED);
		boolean isBluetoothHeadsetConnected = isBluetoothHeadsetProfileConnected | m_audioManager.isBluetoothA2dpOn();

		// m_isBtHeadsetConnected only remembers the last polled value so that a change is logged
		// once; the return value does not depend on it.
		if (m_isBtHeadsetConnected != isBluetoothHeadsetConnected)
		{
			Log.i(TAG, "BT headset connected: " + isBluetoothHeadsetConnected);
			m_isBtHeadsetConnected = isBluetoothHeadsetConnected;
		}

		return isBluetoothHeadsetConnected;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// ACL events count for audio devices only; the flag clears when the last of them goes.
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		switch(action)
		{
			case BluetoothDevice.ACTION_ACL_CONNECTED:
				// add returns false for an address already tracked, so a repeated connect event
				// for the same device does not run the handler again.
				if (IsAudioDevice(device) && m_aclAudioDevices.add(device.getAddress()))
					HandleBluetoothHeadsetState(1); // bluetooth headset connected
				break;
			case BluetoothDevice.ACTION_ACL_DISCONNECTED:
				if (m_aclAudioDevices.remove(device.getAddress()) && m_aclAudioDevices.isEmpty())
					HandleBluetoothHeadsetState(0); // bluetooth headset disconnected
				break;
			case Intent.ACTION_HEADSET_PLUG:
				// A missing "state" extra yields -1, which the handler only logs.
				int wiredHeadsetState = intent.getIntExtra("state", -1);
				HandleWiredHeadsetState(wiredHeadsetState); // wired headset plugged or removed
				break;
		}
	}

	private static boolean IsAudioDevice(BluetoothDevice device)
	{
		// A device with no Bluetooth class is treated as non-audio and is never added to the
		// tracked set.
		BluetoothClass bluetoothClass = device.getBluetoothClass();
		return bluetoothClass != null && bluetoothClass.getMajorDeviceClass() == BluetoothClass.Device.Major.AUDIO_VIDEO;
	}

	private void HandleWiredHeadsetState(int state)
	{
		switch (state)
		{
			case 0: // unplugged
				m_isWiredHeadsetPlugged = false;
				Log.i(TAG, "Wired Headset disconnected");
				break;
			case 1: // plugged
				m_isWiredHeadsetPlugged = true;
				Log.i(TAG, "Wired Headset connected");
				break;
			// Any value other than 0 or 1 leaves m_isWiredHeadsetPlugged as it was.
			default:
				Log.d(TAG, "Unknown headset state");
		}
	}

	private void HandleBluetoothHeadsetState(int state)
	{
		switch (state)
		{
			case 0: // disconnected
				m_isAclConnected = false;
				Log.i(TAG, "ACL disconnected");
				break;
			case 1: // connected
				m_isAclConnected = true;
				Log.i(TAG, "ACL connected");
				break;
			default:
				Log.d(TAG, "Unknown bluetooth headset state");
		}
	}

	private static boolean m_isWiredHeadsetPlugged;
	private static boolean m_isAclConnected;
	private static boolean m_isBtHeadsetConnected;
	/**
	 * Addresses of audio devices with an open ACL link; m_isAclConnected is true exactly while
	 * this set is non-empty.
	 */
	private static final Set<String> m_aclAudioDevices = new HashSet<>();

	/**
	 * Assigned by each constructor call and read by the static Bluetooth poll, so it stays null
	 * until a receiver has been created.
	 */
	private static AudioManager m_audioManager;

	static final String TAG = "HeadsetReceiver";
}
