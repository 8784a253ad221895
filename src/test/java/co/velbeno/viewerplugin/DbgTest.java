/*
 * Checks that every Dbg.Log overload logs at INFO under the tag Unity with a "p>" prefix. The
 * object and class forms add "#", the simple class name and " :: " before the formatted text.
 */
package co.velbeno.viewerplugin;

import static org.junit.Assert.*;

import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DbgTest
{
	@Test
	public void eachOverloadLogsAnInfoLineUnderUnity()
	{
		Dbg.Log("plain");
		Dbg.Log("%d panos", 3);
		Dbg.Log(new PanoResizer(), "from an object");
		Dbg.Log(ThumbnailCreator.class, "%s of %s", "face", "strip");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
		assertTrue(logs.stream().allMatch(l -> l.type == Log.INFO));
		List<String> lines = logs.stream().map(l -> l.msg).collect(Collectors.toList());
		// The order of the lines is the order of the calls.
		assertEquals(List.of("p>plain", "p>3 panos", "p>#PanoResizer :: from an object", "p>#ThumbnailCreator :: face of strip"), lines);
	}
}
