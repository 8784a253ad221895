package co.velbeno.viewerplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HeadsetOnOffReceiverTest
{
	private static void broadcast(Intent intent)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void wiredPlugAndAclConnectionTurnTheHeadsetOnAndOff()
	{
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		assertTrue(HeadsetOnOffReceiver.IsHeadsetPlugged());
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG));
		assertTrue("a plug broadcast without state changes nothing", HeadsetOnOffReceiver.IsHeadsetPlugged());
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
		assertFalse(HeadsetOnOffReceiver.IsHeadsetPlugged());

		broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
		assertTrue(HeadsetOnOffReceiver.IsHeadsetPlugged());
		broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
		assertFalse(HeadsetOnOffReceiver.IsHeadsetPlugged());
	}
}
