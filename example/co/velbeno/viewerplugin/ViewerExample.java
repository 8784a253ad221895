/*
 * Runs the whole plug-in in one Robolectric test, and later steps rely on the order. The launched
 * activity is needed by the permission and download calls. Background image jobs are drained
 * before the permission flow starts, and each permission request is answered by hand through the
 * activity's shadow. Headset state lives in static HeadsetOnOffReceiver members and is changed
 * here only by broadcasts to the application, so each polled value depends on the broadcasts
 * before it. All output files go under the directory named by example.out.
 */
package co.velbeno.viewerplugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.lorletix.downloadhelper.DownloadHelper;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the host's part under Robolectric. It launches ViewerActivity through the
 * manifest, then makes the calls that Unity's C# side makes, on the input given as -Dexample.*
 * properties (see README), and prints each return value; the Unity stand-in prints each message.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewerExample
{
	/**
	 * Reads the system property example.<name>; for example, -Dexample.size=512 yields "512", and
	 * an unset property yields the fallback.
	 */
	private static String arg(String name, String fallback)
	{
		return System.getProperty("example." + name, fallback);
	}

	/**
	 * Runs the tasks queued on the main looper, so that posted work such as a permission request
	 * or a callback has happened before the next check.
	 */
	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void print(String call, Object result)
	{
		System.out.println(call + " -> " + result);
	}

	/**
	 * The helper sends the intent and idles the main looper, so the state polled here already
	 * reflects the broadcast.
	 */
	private static void broadcast(Intent intent, String what)
	{
		HeadsetOnOffReceiverTest.broadcast(intent);
		print("IsHeadsetPlugged() after " + what, HeadsetOnOffReceiver.IsHeadsetPlugged());
	}

	@Test
	public void run() throws Exception
	{
		// Routes android.util.Log to stdout, which makes the Dbg lines and the messages logged by
		// UnityPlayer.UnitySendMessage visible.
		ShadowLog.stream = System.out;
		Application app = RuntimeEnvironment.getApplication();

		// Android launches the launcher activity that the manifest names.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// When set, the launch URI becomes the intent's data, which the activity hands to
		// Credentials during creation.
		String launchUri = arg("launch", "");
		if (!launchUri.isEmpty())
			launch.setData(Uri.parse(launchUri));
		System.out.println("launching " + launch);
		// Resolves the activity class from the launch intent's component and drives it through
		// setup(); asSubclass throws ClassCastException if the class is not an Activity.
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

		// The OS broadcasts headset changes; C# polls.
		print("IsHeadsetPlugged()", HeadsetOnOffReceiver.IsHeadsetPlugged());
		// The state extra is 1 for a plug and 0 for an unplug.
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1), "plug");
		broadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0), "unplug");
		BluetoothDevice headset = HeadsetOnOffReceiverTest.device("00:00:00:00:00:02", BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET);
		broadcast(HeadsetOnOffReceiverTest.acl(BluetoothDevice.ACTION_ACL_CONNECTED, headset), "ACL connect");
		broadcast(HeadsetOnOffReceiverTest.acl(BluetoothDevice.ACTION_ACL_DISCONNECTED, headset), "ACL disconnect");

		// Panoramas and thumbnails, now and in the background.
		File out = new File(arg("out", "target/example"));
		out.mkdirs();
		int sizeLimit = Integer.parseInt(arg("size", "1024"));
		String imageList = arg("images", "");
		// Splitting an empty string would give one empty path, so the empty case yields no images
		// instead.
		String[] images = imageList.isEmpty() ? new String[0] : imageList.split(",");
		for (String image : images)
		{
			// getName() drops the directories, and the regex removes only the last extension:
			// "/sd/a.b.jpg" gives "a.b", and a name with no dot stays as it is.
			String name = new File(image).getName().replaceFirst("\\.[^.]*$", "");
			String resized = new File(out, name + "-resized.jpg").getPath();
			String thumbnail = new File(out, name + "-thumb.jpg").getPath();
			print("ResizePano(" + image + ", " + resized + ", " + sizeLimit + ", true)", PanoResizer.ResizePano(image, resized, sizeLimit, true));
			print("CreateThumbnail(" + image + ", " + thumbnail + ", 256, 128, true)", ThumbnailCreator.CreateThumbnail(image, thumbnail, 256, 128, true));
			// The async variants return nothing; their results arrive later as UnitySendMessage
			// calls to the named callback methods.
			PanoResizer.ResizePanoAsync(image, new File(out, name + "-resized-async.jpg").getPath(), sizeLimit, true, "OnPanoResized");
			ThumbnailCreator.CreateThumbnailAsync(image, new File(out, name + "-thumb-async.jpg").getPath(), 256, 128, true, "OnThumbnailCreated");
		}
		// The example waits here so that the callback lines are printed before the permission
		// output.
		PanoResizerTest.waitForBackgroundJobs();
		System.out.println("background jobs done");

		// Runtime permissions; the user denies those named in example.deny.
		String permissions = arg("permissions", Manifest.permission.CAMERA);
		// split takes a regex, so the bar is escaped; an empty deny list gives [""], which matches
		// no permission.
		List<String> denied = Arrays.asList(arg("deny", "").split("\\|"));
		PermissionGranter.grantPermissions(activity, permissions);
		// The request is posted, so it only reaches startActivityForResult after idling.
		idle();
		ShadowActivity shadowActivity = shadowOf(activity);
		// The request is null when every permission is already held, since no dialog is started in
		// that case.
		ShadowActivity.IntentForResult request = shadowActivity.getNextStartedActivityForResult();
		if (request != null)
		{
			String[] asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			int[] answers = new int[asked.length];
			for (int i = 0; i < asked.length; i++)
				answers[i] = denied.contains(asked[i]) ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
			System.out.println("user answers " + Arrays.toString(asked) + " with " + Arrays.toString(answers));
			// Delivers the names and results the way the system permission dialog would, with
			// answers[i] belonging to asked[i].
			shadowActivity.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, answers));
			// Runs the result callback so that its message is logged.
			idle();
		}

		// A download: the first call asks for the storage permission, which the user grants.
		String url = arg("url", "https://downloads.invalid/pano.jpg");
		String destination = Uri.fromFile(new File(out, "download.jpg").getAbsoluteFile()).toString();
		DownloadHelper downloads = new DownloadHelper(activity);
		// Without the storage permission this call returns -1 and asks for the permission, as
		// DownloadHelperTest checks.
		print("StartDownload(" + url + ", " + destination + ", Pano)", downloads.StartDownload(url, destination, "Pano"));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		long id = downloads.StartDownload(url, destination, "Pano");
		print("StartDownload(" + url + ", " + destination + ", Pano) after the grant", id);
		ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
		ShadowDownloadManager.ShadowRequest queued = shadowOf(manager.getRequest(id));
		System.out.println("DownloadManager has " + queued.getUri() + " -> " + queued.getDestination() + ", title " + queued.getTitle());
		// At 1000 of 4000 bytes the reported progress is 25; DownloadHelperTest shows the same
		// percentage with 250 of 1000.
		queued.setTotalSize(4000);
		queued.setBytesSoFar(1000);
		print("GetDownloadProgress(" + id + ") at 1000 of 4000 bytes", downloads.GetDownloadProgress(id));
		downloads.CancelDownload(id);
		print("CancelDownload(" + id + "), downloads left", manager.getRequestCount());

		// Logging from the plug-in.
		Dbg.Log("plain message");
		// Each overload logs one INFO line under the tag Unity; the object and class forms prefix
		// the simple class name, as DbgTest shows.
		Dbg.Log("%d images done", images.length);
		Dbg.Log(activity, "from the activity");
		Dbg.Log(ViewerExample.class, "%s", "from a class");
	}
}
