/*
 * Drives HeadsetOnOffReceiver with broadcasts sent to the application. The receiver only hears
 * them because ViewerApplication registers it in onCreate. Wired plug broadcasts switch the state
 * by their state extra. Bluetooth ACL broadcasts count only for headset-class devices, and a
 * disconnect clears the state only when no headset remains connected. The device and acl helpers
 * are shared with ViewerExample.
 */
package co.velbeno.viewerplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class HeadsetOnOffReceiverTest
{
	/**
	 * sendBroadcast only queues the delivery on the main looper; idling delivers it before the
	 * caller asserts.
	 */
	static void broadcast(Intent intent)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wiredPlugAndAclConnectionTurnTheHeadsetOnAndOff()
	{
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(HeadsetOnOffReceiver.IsHeadsetPlugged());
		// Without a state extra, the plugged state is left as it was.
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
		assertTrue("a plug broadcast without state changes nothing", HeadsetOnOffReceiver.IsHeadsetPlugged());
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertFalse(HeadsetOnOffReceiver.IsHeadsetPlugged());

		BluetoothDevice watch = device("00:00:00:00:00:01", BluetoothClass.Device.WEARABLE_WRIST_WATCH);
		BluetoothDevice headset = device("00:00:00:00:00:02", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
		BluetoothDevice speaker = device("00:00:00:00:00:03", BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER);
		// A device class outside audio headsets does not turn the state on.
		broadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, watch));
		assertFalse("a watch is no headset", HeadsetOnOffReceiver.IsHeadsetPlugged());
		broadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset));
		broadcast(acl(BluetoothDevice.ACTION_ACL_CONNECTED, speaker));
		assertTrue(HeadsetOnOffReceiver.IsHeadsetPlugged());
		// Disconnecting the speaker must not clear the state while the headset is still connected.
		broadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, speaker));
		assertTrue("the headset is still connected", HeadsetOnOffReceiver.IsHeadsetPlugged());
		broadcast(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset));
		assertFalse(HeadsetOnOffReceiver.IsHeadsetPlugged());
	}

	/**
	 * BluetoothClass has no public constructor that takes a class code, so the constructor is
	 * called through reflection.
	 */
	static BluetoothDevice device(String address, int deviceClass)
	{
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class, ClassParameter.from(int.class, deviceClass)));
		return device;
	}

	static Intent acl(String action, BluetoothDevice device)
	{
		// The receiver reads the device from EXTRA_DEVICE.
		return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
	}
}
