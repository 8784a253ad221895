/*
 * Checks PanoResizer on blank JPEG files written with ImageIO, in both its direct and its
 * background forms. A result reads "read|written|source", with the exception text appended on
 * failure. The helpers are shared with other tests: waitForBackgroundJobs drains the AsyncTask
 * queue, and sent or sentStartingWith search the log lines that UnityPlayer.UnitySendMessage
 * writes under UnityPlayer.TAG, in the form object.method(message).
 */
package co.velbeno.viewerplugin;

import static org.junit.Assert.*;

import android.os.AsyncTask;

import com.unity3d.player.UnityPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PanoResizerTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Writes an all-black RGB JPEG of the given size and returns the same file for chaining.
	 */
	static File image(File file, int width, int height) throws Exception
	{
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	static void waitForBackgroundJobs() throws Exception
	{
		// AsyncTask.execute runs tasks one after the other, so this one runs after the job.
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.execute(done::countDown);
		// The 30-second bound makes a hung job fail the test instead of blocking it.
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	static boolean sent(String message)
	{
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().anyMatch(l -> l.msg.equals(message));
	}

	/**
	 * Failure messages end in exception text that varies, so only their start is compared.
	 */
	static boolean sentStartingWith(String start)
	{
		return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().anyMatch(l -> l.msg.startsWith(start));
	}

	@Test
	public void resizesTheLongerSideToTheLimit() throws Exception
	{
		// Decoded at a quarter of each side: 800x400 loads as 200x100.
		String pano = image(folder.newFile("pano.jpg"), 800, 400).getPath();
		File out = new File(folder.getRoot(), "out.jpg");
		assertEquals("true|true|" + pano, PanoResizer.ResizePano(pano, out.getPath(), 100, true));
		BufferedImage written = ImageIO.read(out);
		// The 200x100 decode is scaled so that its longer side meets the limit of 100, which gives
		// 100x50.
		assertEquals(100, written.getWidth());
		assertEquals(50, written.getHeight());

		// Within four times the limit the decode is not shrunk below the limit.
		assertEquals("true|true|" + pano, PanoResizer.ResizePano(pano, out.getPath(), 400, true));
		// 800 is within four times 400, so the image is scaled from full size down to 400x200.
		assertEquals(400, ImageIO.read(out).getWidth());

		String portrait = image(folder.newFile("portrait.jpg"), 200, 400).getPath();
		// For a portrait image the height is the longer side: 200x400 with a limit of 50 gives
		// 25x50.
		assertEquals("true|true|" + portrait, PanoResizer.ResizePano(portrait, out.getPath(), 50, false));
		written = ImageIO.read(out);
		assertEquals(25, written.getWidth());
		assertEquals(50, written.getHeight());
	}

	@Test
	public void leavesASmallEnoughImageAlone() throws Exception
	{
		String pano = image(folder.newFile("pano.jpg"), 800, 400).getPath();
		File out = new File(folder.getRoot(), "out.jpg");
		// A longer side equal to the limit counts as small enough: the second flag is false and no
		// file is written.
		assertEquals("true|false|" + pano, PanoResizer.ResizePano(pano, out.getPath(), 800, true));
		assertFalse(out.exists());
	}

	@Test
	public void reportsAnUnreadableSource() throws Exception
	{
		// An empty file with a .jpg name cannot be decoded, so the failure text names a java.lang
		// exception.
		File text = folder.newFile("notes.jpg");
		String result = PanoResizer.ResizePano(text.getPath(), new File(folder.getRoot(), "out.jpg").getPath(), 100, true);
		assertTrue(result, result.startsWith("false|false|" + text.getPath() + "|java.lang."));
	}

	@Test
	public void resizesInTheBackgroundAndAnswersTheCallback() throws Exception
	{
		String pano = image(folder.newFile("pano.jpg"), 800, 400).getPath();
		File out = new File(folder.getRoot(), "out.jpg");
		File text = folder.newFile("notes.jpg");
		// Three jobs are queued; the unreadable one in the middle must not stop the third.
		PanoResizer.ResizePanoAsync(pano, out.getPath(), 100, true, "OnResized");
		PanoResizer.ResizePanoAsync(text.getPath(), out.getPath() + "2", 100, true, "OnResized");
		PanoResizer.ResizePanoAsync(pano, out.getPath() + "3", 400, true, "OnResized");
		waitForBackgroundJobs();

		assertTrue(sent("PanoResizerAgent.OnResized(true|true|" + pano + ")"));
		assertEquals(100, ImageIO.read(out).getWidth());
		// Progress lines go to the same PanoResizerAgent object through its Log method.
		assertTrue(sent("PanoResizerAgent.Log(Resized to: 100x50)"));
		assertTrue(sent("PanoResizerAgent.Log(Resized to: 400x200)"));
		assertTrue(sentStartingWith("PanoResizerAgent.OnResized(false|false|" + text.getPath() + "|java.lang."));
	}
}
