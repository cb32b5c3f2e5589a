/*
 * Converts between a KML GroundOverlay file and an image's world file, keeping the current overlay
 * in string fields of one instance. read_kml and read_image clear those fields, load the image
 * size and fill the north/west/south/east box; if the source says the image is rotated, they keep
 * the image as a "_ori" copy, write a rotated image in its place and widen the box to match.
 * save_data then copies the fields into values. write_kml and write_wf write the same fields back
 * out, and write_wf divides by the image size, so an image must have been loaded first. Dialogs
 * and cursor changes all go through the static GUI_Swing created in main.
 */
package ch.hsr.worldfiletool;

import java.awt.Cursor;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class WorldFileTool
{
	private final static String version = "0.3";
	/**
	 * view, floor, maptype and priority get defaults here; clear() does not reset them, so they
	 * carry over from one file to the next.
	 */
	String name = "", image = "", view = "0.75", north = "", west = "",
		   south = "", east = "", floor = "0", maptype = "0",
		   priority = "0", ext = "", wf_ext = "";
	private String input;
	double rot_y = 0, rot_x = 0, image_height = 0, image_width = 0;
	/**
	 * Built from the field values at construction time, so later changes to the fields do not show
	 * up here until save_data() replaces the whole array.
	 */
	String[] values = { name, image, north, west, south, east, floor, maptype,
			priority };
	
	/**
	 * Static and only assigned in main; error_message and setCursor both need it to be set.
	 */
	static GUI_Swing wftswing;
	
	public static void main(String[] args)
	{
		wftswing = new GUI_Swing();
		wftswing.create_gui(version);
	}
	
	/* -------------------------------------------- READING METHODS ------------------------------------------------*/
	
	public void read_kml(String path, File file)
	{
		clear();
		boolean foundImage = false;
		
		StringBuffer temp = new StringBuffer();
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while ((line = br.readLine()) != null)
			{
				temp.append(line + "\n");
			}
			br.close();
		}
		catch (FileNotFoundException e) { error_message("File Not Found", e.getMessage()); }
		catch (IOException e) { System.out.println("read kml " + e); }
		
		// If reading failed, input is empty or partial, and extract returns "" for every tag it
		// can't find.
		input = temp.toString();
		
		name = extract("<name>", "</name>").trim();
		view = extract("<viewBoundScale>", "</viewBoundScale>").trim();
		image = extract("<href>", "</href>").trim();
		north = extract("<north>", "</north>").trim();
		west = extract("<west>", "</west>").trim();
		south = extract("<south>", "</south>").trim();
		east = extract("<east>", "</east>").trim();
		String rotation = extract("<rotation>", "</rotation>").trim();
		
		// This local array hides the ext field, which is why the code below uses this.ext;
		// check_ext sets this.ext and wf_ext as a side effect.
		String[] ext = {"jpg", "jpeg", "png", "gif", "tif", "tiff"};
		
		if (check_ext(new File(image), ext))
		{
			// The href is taken as relative to the KML's folder; get_image_data keeps image
			// unchanged because it is already filled from the href.
			foundImage = get_image_data(new File(path + File.separator + image));
		}
		
		// Rotation is skipped only for an empty value or the exact text "0", so "0.0" still goes
		// through the rotation branch.
		if (!foundImage) error_message("WorldFileTool - " + image + " not found", "The image should be either in JPG, PNG, GIF or TIFF and in a relative path.");
		else if (foundImage && !rotation.isEmpty() && !rotation.equals("0"))
			{
				try
				{
					if (!north.isEmpty() && !south.isEmpty() && !west.isEmpty() && !east.isEmpty())
					{
						File imagefile = new File(path + File.separator + image);
						// Inserts "_ori" before the extension, matched case-insensitively at the
						// end, e.g. "dir/map.png" with ext "png" becomes "dir/map_ori.png".
						File imagefile_ori = new File(rename(path + File.separator + image, "\\." + this.ext + "$", "_ori." + this.ext));
						imagefile.renameTo(imagefile_ori);
						// The untouched image stays under the "_ori" name and a copy is written
						// back under the original name, which the rotation step then reads and
						// overwrites.
						ImageIO.write(ImageIO.read(imagefile_ori), this.ext, imagefile);
						
						setCursor(wait);
						ImageIO.write(RotateImage.rotate_image(new File(path + File.separator + image), Double.valueOf(rotation)), this.ext, new File(path + File.separator + image));
						setCursor(arrow);
						
						// new image coordinates need to be calculated from old image coordinates
						calc_new_values(path);
					}
					else error_message("Verify your coordinates", "Could not read coordinates from kml therefore no rotation has been made");
				}
				// if the image is not found, skip that step
				catch (IOException e) { error_message("WorldFileTool - " + image + " not found", "The image should be either in JPG, PNG, GIF or TIFF and in a relative path."); return; }
			}
		// Reached after a success and also after the not-found message, but not after the
		// IOException return.
		save_data();
	}
	
	public void read_image(String path, File file)
	{
		clear();
		// Because clear() emptied image, get_image_data sets it to this file's name.
		if (!get_image_data(file)) { error_message("WorldFileTool - " + image + " not found", "The image should be either in JPG, PNG, GIF or TIFF and in a relative path."); return; }
		
		// read JPG
		if (check_ext(file, new String[] { "jpg", "jpeg"})) read_worldfile(rename(file.toString(), "jpe?g$", "jgw"));
		// read PNG
		else if (check_ext(file, new String[] { "png"})) read_worldfile(rename(file.toString(), "png$", "pgw"));
		// read GIF
		else if (check_ext(file, new String[] { "gif"})) read_worldfile(rename(file.toString(), "gif$", "gfw"));
		// read TIF
		else if (check_ext(file, new String[] { "tif", "tiff"})) read_worldfile(rename(file.toString(), "tiff?$", "tfw"));
				
		// rot_x and rot_y come from the world file's second and third lines; read_worldfile resets
		// them to 0 when it can't parse the file, so no rotation happens then.
		if (rot_x != 0 || rot_y != 0)
		{
			try
			{
				File imagefile = new File(path + File.separator + image);
				File imagefile_ori = new File(rename(path + File.separator + image, "\\." + ext + "$", "_ori." + ext));
				imagefile.renameTo(imagefile_ori);
				ImageIO.write(ImageIO.read(imagefile_ori), ext, imagefile);
			
				setCursor(wait);
				ImageIO.write(RotateImage.rotate_vectors(file, rot_x, rot_y), ext, new File(path + File.separator + image));
				setCursor(arrow);
			
				// new image coordinates need to be calculated from old image coordinates
				calc_new_values(path);
			}
			// if the image is not found, skip that step
			catch (IOException e) { error_message("WorldFileTool - " + image + " not found", "The image should be either in JPG, PNG, GIF or TIFF and in a relative path."); return; }
		}
		save_data();
	}
	
	/**
	 * Widens the bounding box so that the same degrees per pixel cover the bigger rotated image.
	 * Example: north 47, south 46 and 100 px high give 0.01 deg/px; if the new height is 140 px,
	 * each edge moves out by 0.01*40/2 = 0.2, giving 47.2 and 45.8.
	 */
	private void calc_new_values(String path)
	{
		double north_d = Double.valueOf(north);
		double south_d = Double.valueOf(south);
		double west_d = Double.valueOf(west);
		double east_d = Double.valueOf(east);
	
		// The old size must be copied here, before get_image_data below replaces the fields with
		// the rotated image's size.
		double image_height = this.image_height;
		double image_width = this.image_width;
		
		double diff_vert = Math.abs(north_d - south_d);					// degree span of the image (Y-axis)
		double diff_horiz = Math.abs(west_d - east_d);
		double yFactor = diff_vert	/ this.image_height;				// earth degree per pixel rate (Y-axis)
		double xFactor = diff_horiz	/ this.image_width;					// "									(X-axis)

		// get new height and width
		get_image_data(new File(path + File.separator + image));
	
		// Because the difference is absolute, each edge always moves outward, away from the
		// centre.
		double diff_height = Math.abs(image_height - this.image_height);
		double diff_width = Math.abs(image_width - this.image_width);
		

		// If the two edges are equal, neither branch runs and they stay unchanged.
		if (north_d > south_d)
		{
			north = String.valueOf(north_d + (yFactor * diff_height / 2));
			south = String.valueOf(south_d - (yFactor * diff_height / 2));
		}
		else if (south_d > north_d)
		{
			north = String.valueOf(north_d - (yFactor * diff_height / 2));
			south = String.valueOf(south_d + (yFactor * diff_height / 2));
		}
	
		if (west_d > east_d)
		{
			west = String.valueOf(west_d + (xFactor * diff_width / 2));
			east = String.valueOf(east_d - (xFactor * diff_width / 2));
		}
		else if (east_d > west_d)
		{
			west = String.valueOf(west_d - (xFactor * diff_width / 2));
			east = String.valueOf(east_d + (xFactor * diff_width / 2));
		}		
	}
	
	/* -------------------------------------------- CHECK METHODS ------------------------------------------------ */
	
	// replaces the occurrences of the regular expression with the given string
	String rename(String file, String regex, String repl) { return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(file).replaceAll(repl); }
	
	// checks for allowed file extensions
	boolean check_ext(File file, String[] ext)
	{
		boolean found = false;
		
		for (int i = 0; i < ext.length; i++)
		{
			// The name is lowercased, so each listed extension must be lowercase; the first match
			// wins, and no dot is needed before it.
			if (file.getName().toLowerCase().endsWith(ext[i]))
			{
				if (ext[i].equalsIgnoreCase("jpg") || ext[i].equalsIgnoreCase("jpeg")) wf_ext = "jgw";
				else if (ext[i].equalsIgnoreCase("png")) wf_ext = "pgw";
				else if (ext[i].equalsIgnoreCase("gif")) wf_ext = "gfw";
				else if (ext[i].equalsIgnoreCase("tif") || ext[i].equalsIgnoreCase("tiff")) wf_ext = "tfw";
				
				found = true;
				// Stores the listed extension, which later serves as the ImageIO format name and
				// in the "_ori" rename.
				this.ext = ext[i];
				break;
			}
		}
		return found;
	}
	
	/* -------------------------------------------- HANDLE WORLD FILE ------------------------------------------------*/
	
	private void read_worldfile(String file)
	{
		// World file line order: pixel width, y rotation, x rotation, pixel height, x of the
		// upper-left corner, y of the upper-left corner.
		double pix_x = 0, pix_y = 0, x_coord = 0, y_coord = 0;
		
		// If the file has fewer than six lines, readLine returns null and the call to trim throws
		// the NullPointerException caught below.
		try (BufferedReader br = new BufferedReader(new FileReader(file)))
		{
			pix_x = Double.valueOf(br.readLine().trim());
			rot_y = Double.valueOf(br.readLine().trim());
			rot_x = Double.valueOf(br.readLine().trim());
			pix_y = Double.valueOf(br.readLine().trim());
			x_coord = Double.valueOf(br.readLine().trim());
			y_coord = Double.valueOf(br.readLine().trim());
		}
		catch (FileNotFoundException e) { error_message("WorldFileTool - File not found", e.getMessage()); return; }
		catch (IOException e) { error_message("WorldFileTool - Could not write file", e.getMessage()); return; }
		catch (NumberFormatException | NullPointerException e) { rot_x = 0; rot_y = 0; error_message("WorldFileTool - Could not read " + file, "A world file holds six numbers, one per line"); return; }
		
		// Only coordinates in geographic degree range are accepted; a projected system such as
		// metres fails here.
		if (-180 < x_coord && x_coord < 180 && -90 < y_coord && y_coord < 90)
		{
			north = String.valueOf(y_coord);
			west = String.valueOf(x_coord);
			// Needs the image size from get_image_data. Example: x 8.8, pixel width 0.0001, 1000
			// px wide gives east 8.9; pixel height is normally negative, so south lies below
			// north.
			east = String.valueOf(x_coord + (image_width * pix_x));
			south = String.valueOf(y_coord + (image_height * pix_y));
		}
		else { error_message("WorldFileTool - Wrong coordinate system", "Convert your coordinates to the geographic coordinate system and retry"); }
	}
	
	/* -------------------------------------------- HELP METHODS ------------------------------------------------ */
	
	private String extract(String start, String end)
	{
		String str = "";
		// Takes the text between the first start tag and the next end tag, e.g.
		// "<north>47.2</north>" gives "47.2"; a tag that is not found gives "". input must already
		// be set.
		if (input.contains(start))
		{
			String split[] = input.split(start);
			split = split[1].split(end);
			str = split[0];
		}
		return str;
	}
	
	// false if the image can't be read
	private boolean get_image_data(File file)
	{
		if (image.isEmpty()) image = file.getName();		// a kml's href keeps its folder
		try
		{
			BufferedImage bi = ImageIO.read(file);
			// ImageIO.read returns null when no reader handles the format, so that case counts as
			// unreadable.
			if (bi == null) return false;
			image_height = bi.getHeight();
			image_width = bi.getWidth();
		}
		catch (IOException e) { System.out.println("get_image_data " + e); return false; }
		return true;
	}
	
	/* -------------------------------------------- WRITE METHODS ------------------------------------------------ */
	
	public void write_kml(File file)
	{
		// input is reused to hold the output text; floor, maptype and priority are written into a
		// Metadata block, with maptype under the background tag.
		input =   "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<kml xmlns=\"http://earth.google.com/kml/2.2\">\n"
				+ "<GroundOverlay>\n"
				+ "    <name>" + name + "</name>" + "\n"
				+ "    <Icon>" + "\n"
				+ "        <href>" + image + "</href>" + "\n"
				+ "        <viewBoundScale>" + view + "</viewBoundScale>" + "\n"
				+ "    </Icon>" + "\n"
				+ "    <LatLonBox>" + "\n"
				+ "        <north>" + north + "</north>" + "\n"
				+ "        <west>" + west + "</west>" + "\n"
				+ "        <south>" + south + "</south>" + "\n"
				+ "        <east>" + east + "</east>" + "\n"
				+ "    </LatLonBox>" + "\n"
				+ "    <Metadata>" + "\n"
				+ "        <floor>" + floor + "</floor>" + "\n"
				+ "        <background>" + maptype + "</background>" + "\n"
				+ "        <priority>" + priority + "</priority>" + "\n"
				+ "    </Metadata>" + "\n"
				+ "</GroundOverlay>" + "\n"
				+ "</kml>" + "\n";
		
		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(input);
			bw.close();
		}
		catch (IOException e) { error_message("WorldFileTool - File not saved", e.getMessage()); }
	}

	public void write_wf(File file)
	{
		double y_coord = Double.valueOf(north);
		double x_coord = Double.valueOf(west);
	
		// The reverse of read_worldfile: degrees per pixel are the edge difference divided by the
		// pixel size. The rotation lines are written as 0, since a rotated source was already
		// turned upright and its box recalculated.
		double pix_x = (Double.valueOf(east) - x_coord) / image_width;
		double pix_y = (Double.valueOf(south) - y_coord) / image_height;

		input =  pix_x + "\n"
				+ 0 + "\n"
				+ 0 + "\n"
				+ pix_y + "\n"
				+ x_coord + "\n"
				+ y_coord + "\n";

		try
		{
			BufferedWriter bw = new BufferedWriter(new FileWriter(file));
			bw.write(input);
			bw.close();
		}
		catch (IOException e) { error_message("WorldFileTool - File not saved", e.getMessage()); return; }
	
		// Success is also reported through the error dialog.
		error_message("WorldFileTool - File saved", "Successfully exported to " + file);
	}

	private void save_data() { values = new String[] { name, image, north, west, south, east, floor, maptype, priority }; }	

	/**
	 * Does not reset view, floor, maptype, priority, ext or wf_ext.
	 */
	private void clear() { name = "(unnamed)"; image = ""; north = ""; west = ""; south = ""; east = ""; rot_x = 0; rot_y = 0; image_height = 0; image_width = 0; }
	
	private final static String wait = "wait";
	private final static String arrow = "arrow";
	
	private void error_message(String text, String message) { wftswing.error_message(text, message); }
	
	private void setCursor(String cursor)
	{
		// Compares by reference, which works because callers only pass the wait and arrow
		// constants.
		if (cursor == wait) { wftswing.setCursor(Cursor.WAIT_CURSOR); }
		else if (cursor == arrow) { wftswing.setCursor(Cursor.DEFAULT_CURSOR); }
	}
}
