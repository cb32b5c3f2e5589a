package ch.hsr.worldfiletool;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The source file is only read; the rotated copy is returned, and writing it is left to the
 * caller.
 */
public class RotateImage
{
	// rotates the image counterclockwise by degrees, as KML defines <rotation>
	public static BufferedImage rotate_image(File file, double degrees) throws IOException
	{
		return rotate(file, Math.toRadians(degrees));
	}
	
	// rotates the image by the angle of the rotation vector, in the same sense as rotate_image
	public static BufferedImage rotate_vectors(File file, double rot_x, double rot_y) throws IOException
	{
		// atan2 covers all four quadrants and a zero x component; a zero vector gives an angle of
		// 0.
		return rotate(file, Math.atan2(rot_y, rot_x));
	}
	
	// rotates about the centre onto a new image just large enough to hold all of it
	private static BufferedImage rotate(File file, double angle) throws IOException
	{
		// ImageIO.read returns null when no reader handles the format, and the next lines then
		// throw.
		BufferedImage bi = ImageIO.read(file);
		
		// Absolute values keep the bounding box right in every quadrant: 200 x 100 at 30 degrees
		// gives 223.2 x 186.6, rounded up to 224 x 187.
		double sin = Math.abs(Math.sin(angle)), cos = Math.abs(Math.cos(angle));
		int width = (int) Math.ceil(bi.getWidth() * cos + bi.getHeight() * sin);
		int height = (int) Math.ceil(bi.getWidth() * sin + bi.getHeight() * cos);
		
		// same colour model as the source, so that ImageIO writes it in the image's own format
		ColorModel cm = bi.getColorModel();
		// Corners the turned image does not cover keep the new raster's initial values.
		BufferedImage rotated = new BufferedImage(cm, cm.createCompatibleWritableRaster(width, height), cm.isAlphaPremultiplied(), null);
		
		AffineTransform at = new AffineTransform();
		// Read bottom up: move the image centre to the origin, rotate, then move it to the centre
		// of the larger canvas.
		at.translate(width / 2.0, height / 2.0);
		at.rotate(-angle);				// the y-axis of the image points down
		at.translate(-bi.getWidth() / 2.0, -bi.getHeight() / 2.0);
		
		Graphics2D g = rotated.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(bi, at, null);
		g.dispose();
		return rotated;
	}
}
