/*
 * Checks DownloadHelper against Robolectric's DownloadManager shadow. The helper must refuse and
 * ask for the storage permission until it is granted, then queue a request with the given URI,
 * destination and title. Progress is read through a query cursor, which the custom shadow keeps so
 * the test can check that it is closed. Cancelling removes the request.
 */
package co.velbeno.viewerplugin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.lorletix.downloadhelper.DownloadHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadHelperTest
{
	/**
	 * The .invalid top-level domain never resolves, and nothing is fetched by the shadow in any
	 * case.
	 */
	private static final String SOURCE = "https://downloads.invalid/pano.jpg";
	private static final String TARGET = "file:///sdcard/Download/pano.jpg";

	/** Keeps the last cursor that the download manager handed out, to see that it is closed. */
	@Implements(DownloadManager.class)
	public static class ShadowCursorKeepingDownloadManager extends ShadowDownloadManager
	{
		static Cursor lastCursor;

		@Implementation
		protected Cursor query(DownloadManager.Query query)
		{
			// The assignment yields the cursor, so the caller gets it unchanged while the shadow
			// keeps a reference.
			return lastCursor = super.query(query);
		}
	}

	@Test
	public void withoutStoragePermissionItAsksAndReturnsFailure()
	{
		Activity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
		// -1 signals failure, and the permission request is recorded on the activity's shadow.
		assertEquals(-1, new DownloadHelper(activity).StartDownload(SOURCE, TARGET, "Pano"));
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
			shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	@Config(shadows = ShadowCursorKeepingDownloadManager.class)
	public void withStoragePermissionTheDownloadManagerGetsTheRequest()
	{
		Activity activity = Robolectric.buildActivity(ViewerActivity.class).setup().get();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		DownloadHelper helper = new DownloadHelper(activity);
		long id = helper.StartDownload(SOURCE, TARGET, "Pano");
		assertNotEquals(-1, id);

		ShadowDownloadManager manager = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
		ShadowDownloadManager.ShadowRequest request = shadowOf(manager.getRequest(id));
		assertEquals(SOURCE, request.getUri().toString());
		assertEquals(TARGET, request.getDestination().toString());
		assertEquals("Pano", request.getTitle());

		// The download manager reports 250 of 1000 bytes.
		request.setTotalSize(1000);
		request.setBytesSoFar(250);
		// 250 of 1000 bytes gives 250 * 100 / 1000 = 25 percent.
		assertEquals(25, helper.GetDownloadProgress(id));
		// GetDownloadProgress must close its cursor before returning.
		assertTrue(ShadowCursorKeepingDownloadManager.lastCursor.isClosed());
		// An id with no request reports -1.
		assertEquals(-1, helper.GetDownloadProgress(-1));
		// The size is not known yet.
		request.setTotalSize(-1);
		// An unknown total size of -1 reports 0, not a negative or undefined percentage.
		assertEquals(0, helper.GetDownloadProgress(id));

		helper.CancelDownload(id);
		assertEquals(0, manager.getRequestCount());
		// After cancelling, the id is no longer known, so progress falls back to -1.
		assertEquals(-1, helper.GetDownloadProgress(id));
	}
}
