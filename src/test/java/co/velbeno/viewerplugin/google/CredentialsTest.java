/*
 * Checks how ViewerActivity hands launch data to Credentials under the manifest's application. It
 * sits in the google package so that it can read the package-private m_launchUri. A launch whose
 * intent has data stores that URI. A launch without data leaves the stored value as it was and
 * logs a line under the tag Unity.
 */
package co.velbeno.viewerplugin.google;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import co.velbeno.viewerplugin.ViewerActivity;
import co.velbeno.viewerplugin.ViewerApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CredentialsTest
{
	@Test
	public void launchWithDataKeepsTheUri()
	{
		// The manifest must name ViewerApplication, because the activity and the headset receiver
		// depend on it.
		assertTrue(RuntimeEnvironment.getApplication() instanceof ViewerApplication);
		Uri uri = Uri.parse("viewer://open?pano=1");
		// setup() runs onCreate, which passes the intent's data to Credentials.Set.
		Robolectric.buildActivity(ViewerActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup();
		assertEquals(uri, Credentials.m_launchUri);
	}

	@Test
	public void launchWithoutDataLogsAndKeepsCredentials()
	{
		Uri before = Credentials.m_launchUri;
		Robolectric.buildActivity(ViewerActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		// assertSame proves the field was not reassigned, not merely that it holds an equal value.
		assertSame(before, Credentials.m_launchUri);
		assertTrue(ShadowLog.getLogsForTag("Unity").stream()
			.anyMatch(l -> l.msg.equals("p>No parameters have been supplied on launch")));
	}
}
