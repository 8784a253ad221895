/*
 * Checks ThumbnailCreator on two-colour PNGs, judging the thumbnails by the red channel at chosen
 * pixels. A result reads "true|source|ratio", where ratio is the source width over its height. A
 * panorama is shown whole, and the interpolation flag decides between hard and blended edges. A
 * square image shows its top half, and a six-to-one strip shows only its last face. The async form
 * answers through ThumbnailPlugin with the same result text.
 */
package co.velbeno.viewerplugin;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ThumbnailCreatorTest
{
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** A PNG whose left part (up to splitX) or top part (up to splitY) has the first colour. */
	private String image(int width, int height, int splitX, int splitY, Color first, Color rest) throws Exception
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(rest);
		g.fillRect(0, 0, width, height);
		g.setColor(first);
		// The first colour fills the rectangle from the origin to (splitX, splitY), so splitY
		// equal to the height gives a left part and splitX equal to the width gives a top part.
		g.fillRect(0, 0, splitX, splitY);
		File file = folder.newFile();
		ImageIO.write(image, "png", file);
		return file.getPath();
	}

	private BufferedImage thumbnail(String source, int width, int height, boolean interpolated, String ratio) throws Exception
	{
		// The nanoTime suffix keeps several thumbnails in one test from overwriting each other.
		File out = new File(folder.getRoot(), "thumb" + System.nanoTime() + ".jpg");
		assertEquals("true|" + source + "|" + ratio, ThumbnailCreator.CreateThumbnail(source, out.getPath(), width, height, interpolated));
		BufferedImage written = ImageIO.read(out);
		assertEquals(width, written.getWidth());
		assertEquals(height, written.getHeight());
		return written;
	}

	private static int red(BufferedImage image, int x, int y)
	{
		// getRGB returns packed ARGB, so bits 16 to 23 hold red.
		return (image.getRGB(x, y) >> 16) & 0xFF;
	}

	@Test
	public void panoramaShowsTheWholeImageSharpOrFiltered() throws Exception
	{
		// Decoded as 8x4, black left half and white right half; scaled by 8 the edge lands at x 32.
		String pano = image(32, 16, 16, 16, Color.BLACK, Color.WHITE);
		// x 30 lies two pixels left of the edge at 32: without interpolation it stays black, and
		// with interpolation it is blended toward white.
		assertTrue(red(thumbnail(pano, 64, 32, false, "2.0"), 30, 16) < 30);
		assertTrue(red(thumbnail(pano, 64, 32, true, "2.0"), 30, 16) > 50);
	}

	@Test
	public void squareImageShowsItsTopHalfAndStripCubemapOneFace() throws Exception
	{
		String square = image(400, 400, 400, 200, Color.RED, Color.BLUE);
		BufferedImage thumb = thumbnail(square, 64, 32, true, "1.0");
		// The thumbnail is red both near its top and near its bottom, so only the red top half of
		// the square was used.
		assertTrue(red(thumb, 32, 2) > 200 && red(thumb, 32, 29) > 200);

		// Six faces of 200x200; only the last one is red.
		String strip = image(1200, 200, 1000, 200, Color.BLUE, Color.RED);
		// The ratio 6.0 comes from 1200 / 200.
		thumb = thumbnail(strip, 48, 32, true, "6.0");
		// Red at both ends of the 48-pixel width means that only the last face, from x 1000 to
		// 1200, fills the thumbnail.
		assertTrue(red(thumb, 2, 16) > 200 && red(thumb, 45, 16) > 200);
	}

	@Test
	public void reportsAnUnreadableSource() throws Exception
	{
		String text = folder.newFile("notes.jpg").getPath();
		String result = ThumbnailCreator.CreateThumbnail(text, new File(folder.getRoot(), "t.jpg").getPath(), 64, 32, true);
		assertTrue(result, result.startsWith("false|" + text + "|java.lang."));
	}

	@Test
	public void createsInTheBackgroundAndAnswersTheCallback() throws Exception
	{
		String pano = image(32, 16, 16, 16, Color.BLACK, Color.WHITE);
		String text = folder.newFile("notes.jpg").getPath();
		File out = new File(folder.getRoot(), "async.jpg");
		ThumbnailCreator.CreateThumbnailAsync(pano, out.getPath(), 64, 32, false, "OnThumbnail");
		ThumbnailCreator.CreateThumbnailAsync(text, out.getPath() + "2", 64, 32, false, "OnThumbnail");
		PanoResizerTest.waitForBackgroundJobs();

		// The ratio 2.0 comes from the 32x16 source.
		assertTrue(PanoResizerTest.sent("ThumbnailPlugin.OnThumbnail(true|" + pano + "|2.0)"));
		assertEquals(64, ImageIO.read(out).getWidth());
		assertTrue(PanoResizerTest.sentStartingWith("ThumbnailPlugin.OnThumbnail(false|" + text + "|java.lang."));
	}
}
