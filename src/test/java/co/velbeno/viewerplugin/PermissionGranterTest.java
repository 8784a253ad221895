/*
 * Checks PermissionGranter's request flow on a launched ViewerActivity. Permissions are passed as
 * one "|"-separated string, and the outcome reaches
 * PermissionGranter.permissionRequestCallbackInternal as "granted|denied names". A request that is
 * still open must survive the activity being recreated without a second dialog. When every
 * permission is already held, the callback comes at once and no dialog starts.
 */
package co.velbeno.viewerplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionGranterTest
{
	private static final String CAMERA = Manifest.permission.CAMERA;
	private static final String AUDIO = Manifest.permission.RECORD_AUDIO;

	@Test
	public void reportsTheDeniedPermissionsOnly()
	{
		ActivityController<ViewerActivity> controller = Robolectric.buildActivity(ViewerActivity.class).setup();
		PermissionGranter.grantPermissions(controller.get(), CAMERA + "|" + AUDIO);
		// The request is posted, so the looper must run before the started activity can be seen.
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is modelled as an activity started for a result, and its intent carries the
		// asked names.
		Intent request = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
		String[] asked = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
		assertArrayEquals(new String[] { CAMERA, AUDIO }, asked);

		// The screen turns while the request shows: the new activity does not ask again.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity shadow = shadowOf(controller.get());
		// Peek leaves the queue unchanged, and null means the recreated activity started no new
		// request.
		assertNull(shadow.peekNextStartedActivityForResult());

		// The user grants the first permission and denies the second.
		shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
			.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }));
		// Runs the callback before the log is searched.
		shadowOf(Looper.getMainLooper()).idle();

		// Only the denied RECORD_AUDIO is listed after "false|"; the granted CAMERA is left out.
		assertTrue(PanoResizerTest.sent("PermissionGranter.permissionRequestCallbackInternal(false|" + AUDIO + ")"));
	}

	@Test
	public void reportsTrueWhenAllAreHeld()
	{
		Activity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(CAMERA, AUDIO);
		// No looper idle is needed, because with every permission held the callback is sent during
		// this call.
		PermissionGranter.grantPermissions(activity, CAMERA + "|" + AUDIO);

		assertTrue(PanoResizerTest.sent("PermissionGranter.permissionRequestCallbackInternal(true|)"));
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}
}
