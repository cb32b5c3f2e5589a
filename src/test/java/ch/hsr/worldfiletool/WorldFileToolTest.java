/*
 * JUnit tests drive WorldFileTool against files in a temporary folder. Before each test, the
 * static wftswing is replaced by a GUI_Swing that records message titles, so each test can assert
 * the exact sequence of messages, or none. Helpers write text, a 200 x 100 image and a
 * GroundOverlay KML. The tests cover reading and writing KML and world files and each error
 * message. They also check rotation, where the image is turned and saved under its own name, the
 * original is kept beside it, and the bounds grow.
 */
package ch.hsr.worldfiletool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldFileToolTest
{
	/**
	 * A fresh folder for each test, so files such as map.kml and map.pgw from one test never reach
	 * another.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	
	/**
	 * Cleared per test by the new instance; an empty list means no message was shown.
	 */
	private final List<String> titles = new ArrayList<String>();
	private final WorldFileTool wft = new WorldFileTool();
	private File dir;
	
	@Before
	public void setUp()
	{
		dir = tmp.getRoot();
		// records the messages instead of opening a modal dialog
		WorldFileTool.wftswing = new GUI_Swing() { public void error_message(String title, String message) { titles.add(title); } };
	}
	
	private File write(String name, String text) throws IOException
	{
		File file = new File(dir, name);
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
	
	private File image(String name, String format) throws IOException
	{
		File file = new File(dir, name);
		BufferedImage bi = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		// black with a white strip at the east end
		bi.getGraphics().fillRect(180, 0, 20, 100);
		ImageIO.write(bi, format, file);
		return file;
	}
	
	/**
	 * Always writes map.kml; bounds and rotation are inserted as raw text, so a test can leave out
	 * a coordinate.
	 */
	private File kml(String href, String bounds, String rotation) throws IOException
	{
		return write("map.kml", "<kml><GroundOverlay><name>Campus</name><Icon><href>" + href + "</href></Icon><LatLonBox>" + bounds
				+ "<rotation>" + rotation + "</rotation></LatLonBox></GroundOverlay></kml>");
	}
	
	/**
	 * 0.1 degrees of latitude by 0.2 of longitude over a 200 x 100 image gives 0.001 degrees per
	 * pixel both ways.
	 */
	private static final String bounds = "<north>47.5</north><west>8.5</west><south>47.4</south><east>8.7</east>";
	
	private void assertBounds(double north, double west, double south, double east)
	{
		// Indices 2 to 5 hold north, west, south and east; comparing them as doubles within 1e-9
		// ignores how the strings are formatted.
		double[] actual = { Double.valueOf(wft.values[2]), Double.valueOf(wft.values[3]), Double.valueOf(wft.values[4]), Double.valueOf(wft.values[5]) };
		assertArrayEquals(new double[] { north, west, south, east }, actual, 1e-9);
	}
	
	@Test
	public void main_shows_window()
	{
		WorldFileTool.main(new String[0]);
		assertTrue(WorldFileTool.wftswing.isVisible());
		assertEquals("WorldFileTool 0.3", WorldFileTool.wftswing.getTitle());
		WorldFileTool.wftswing.dispose();
	}
	
	@Test
	public void read_kml() throws IOException
	{
		image("map.png", "png");
		wft.read_kml(dir.getPath(), kml("map.png", bounds, "0"));
		assertEquals(Arrays.asList("Campus", "map.png", "47.5", "8.5", "47.4", "8.7", "0", "0", "0"), Arrays.asList(wft.values));
		assertEquals(200, wft.image_width, 0);
		assertEquals(100, wft.image_height, 0);
		assertEquals("pgw", wft.wf_ext);
		assertEquals(new ArrayList<String>(), titles);
	}
	
	@Test
	public void read_image_with_world_file() throws IOException
	{
		// Pixel width 0.001, no rotation terms, pixel height -0.001, then the west and north of
		// the top left; 200 pixels give east 8.5 + 0.2 = 8.7, and 100 pixels give south 47.5 - 0.1
		// = 47.4.
		write("map.pgw", "0.001\n0\n0\n-0.001\n8.5\n47.5\n");
		wft.read_image(dir.getPath(), image("map.png", "png"));
		assertBounds(47.5, 8.5, 47.4, 8.7);
		assertEquals("map.png", wft.values[1]);
	}
	
	@Test
	public void write_kml() throws IOException
	{
		image("map.png", "png");
		wft.read_kml(dir.getPath(), kml("map.png", bounds, "0"));
		wft.floor = "2"; wft.maptype = "1"; wft.priority = "3";
		File out = new File(dir, "out.kml");
		wft.write_kml(out);
		String text = new String(Files.readAllBytes(out.toPath()), "UTF-8");
		for (String s : new String[] { "<name>Campus</name>", "<href>map.png</href>", "<north>47.5</north>", "<west>8.5</west>",
				"<south>47.4</south>", "<east>8.7</east>", "<floor>2</floor>", "<background>1</background>", "<priority>3</priority>" })
			assertTrue(s, text.contains(s));
	}
	
	@Test
	public void write_world_file() throws IOException
	{
		File png = image("map.png", "png");
		wft.read_kml(dir.getPath(), kml("map.png", bounds, "0"));
		File pgw = new File(dir, "map.pgw");
		// Writing the world file shows the saved message; reading the image back through it must
		// restore the same bounds.
		wft.write_wf(pgw);
		assertEquals(Arrays.asList("WorldFileTool - File saved"), titles);
		assertEquals(6, Files.readAllLines(pgw.toPath()).size());
		
		wft.read_image(dir.getPath(), png);
		assertBounds(47.5, 8.5, 47.4, 8.7);
	}
	
	@Test
	public void error_messages() throws IOException
	{
		// image without its world file
		File png = image("map.png", "png");
		wft.read_image(dir.getPath(), png);
		// world file in projected coordinates
		write("map.pgw", "1\n0\n0\n-1\n600000\n5200000\n");
		wft.read_image(dir.getPath(), png);
		// href to an unsupported image
		wft.read_kml(dir.getPath(), write("bmp.kml", "<kml><GroundOverlay><href>map.bmp</href></GroundOverlay></kml>"));
		// href to a missing image
		wft.read_kml(dir.getPath(), write("missing.kml", "<kml><GroundOverlay><href>missing.png</href></GroundOverlay></kml>"));
		// The missing image leaves the width at 0.
		assertEquals(0, wft.image_width, 0);
		// rotation with a coordinate missing
		wft.read_kml(dir.getPath(), kml("map.png", "<north>47.5</north><west>8.5</west><south>47.4</south>", "30"));
		assertEquals(Arrays.asList("WorldFileTool - File not found", "WorldFileTool - Wrong coordinate system",
				"WorldFileTool - map.bmp not found", "WorldFileTool - missing.png not found", "Verify your coordinates"), titles);
		// None of the failed reads moved or replaced the image.
		assertTrue(png.exists());
	}
	
	@Test
	public void read_kml_rotated() throws IOException
	{
		// an image in a subfolder keeps its path
		new File(dir, "maps").mkdir();
		image("maps/map.png", "png");
		wft.read_kml(dir.getPath(), kml("maps/map.png", bounds, "30"));
		assertEquals("maps/map.png", wft.values[1]);
		
		// 200 x 100 turned by 30 degrees needs 224 x 187 pixels
		assertEquals(200, ImageIO.read(new File(dir, "maps/map_ori.png")).getWidth());
		BufferedImage rotated = ImageIO.read(new File(dir, "maps/map.png"));
		// 200 cos 30 + 100 sin 30 = 223.2, rounded up to 224; 200 sin 30 + 100 cos 30 = 186.6,
		// rounded up to 187.
		assertEquals(224, rotated.getWidth());
		assertEquals(187, rotated.getHeight());
		// counterclockwise: the east end rises
		assertEquals(0xFFFFFFFF, rotated.getRGB(190, 48));
		assertEquals(0xFF000000, rotated.getRGB(190, 138));
		// a pixel is 0.001 degrees wide and high, the growth is shared by both sides
		assertBounds(47.5 + 0.0435, 8.5 - 0.012, 47.4 - 0.0435, 8.7 + 0.012);
		assertEquals(new ArrayList<String>(), titles);
	}
	
	@Test
	public void read_image_rotated_from_another_folder() throws IOException
	{
		// Equal rotation terms of 0.0005 make the 45 degree turn; 200 cos 45 + 100 sin 45 = 212.1
		// rounds up to 213 both ways, so the box grows by 13 and 113 pixels, or 0.0065 and 0.0565
		// degrees per side.
		write("map.jgw", "0.001\n0.0005\n0.0005\n-0.001\n8.5\n47.5\n");
		wft.read_image(dir.getPath(), image("map.jpg", "jpg"));
		
		// turned by 45 degrees: 213 x 213 pixels, still a JPEG
		assertEquals(200, ImageIO.read(new File(dir, "map_ori.jpg")).getWidth());
		BufferedImage rotated = ImageIO.read(new File(dir, "map.jpg"));
		assertEquals(213, rotated.getWidth());
		assertEquals(213, rotated.getHeight());
		assertBounds(47.5 + 0.0565, 8.5 - 0.0065, 47.4 - 0.0565, 8.7 + 0.0065);
		assertEquals(new ArrayList<String>(), titles);
		
		// the next image, without world file, is not turned
		wft.read_image(dir.getPath(), image("plain.png", "png"));
		// A read without a world file writes no _ori copy and adds only the file not found
		// message.
		assertFalse(new File(dir, "plain_ori.png").exists());
		assertEquals(Arrays.asList("WorldFileTool - File not found"), titles);
	}
}
