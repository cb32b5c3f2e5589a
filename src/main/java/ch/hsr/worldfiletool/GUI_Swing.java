/*
 * Shows a Swing form of nine labelled text fields and three buttons, and handles every button in
 * the single actionPerformed by comparing its action command. Open passes the chosen KML or image
 * to the WorldFileTool, then copies its values into the fields by index. Either save first copies
 * the field text back into the tool's fields, then proposes a file name in the folder of the last
 * opened file. The folder field is the only state shared between opening and saving.
 */
package ch.hsr.worldfiletool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

public class GUI_Swing extends JFrame implements ActionListener
{
	/**
	 * Each string is both a button's label and its action command, so actionPerformed tells the
	 * buttons apart by these constants.
	 */
	private final static String open = "Open", save_kml = "Save as KML", save_wf = "Save as world file";
	/**
	 * Extensions that send an opened file to read_image; the filter in actionPerformed lists the
	 * same ones plus kml.
	 */
	private final static String[] images = { "jpg", "jpeg", "png", "gif", "tif", "tiff" };
	// in the order of WorldFileTool.values
	private final static String[] labels = { "Name", "Image", "North", "West", "South", "East", "Floor", "Map type", "Priority" };
	
	/**
	 * Field i shows and edits wft.values[i], so the order of labels decides which value each field
	 * holds.
	 */
	private final JTextField[] fields = new JTextField[labels.length];
	private final WorldFileTool wft = new WorldFileTool();
	/**
	 * Folder of the last opened file, used as the chooser's start directory and as the parent of
	 * the proposed save name; null until the first open, when JFileChooser starts in its default
	 * directory.
	 */
	private File folder;
	
	public void create_gui(String version)
	{
		setTitle("WorldFileTool " + version);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		
		JPanel form = new JPanel(new GridLayout(labels.length, 2, 5, 5));
		for (int i = 0; i < labels.length; i++)
		{
			fields[i] = new JTextField(30);
			form.add(new JLabel(labels[i]));
			form.add(fields[i]);
		}
		
		JPanel buttons = new JPanel();
		for (String action : new String[] { open, save_kml, save_wf })
		{
			JButton button = new JButton(action);
			button.addActionListener(this);
			buttons.add(button);
		}
		
		add(form, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}
	
	/**
	 * A new chooser for each click, so the filter set for open never carries over to a save
	 * dialog.
	 */
	public void actionPerformed(ActionEvent e)
	{
		JFileChooser fc = new JFileChooser(folder);
		
		if (e.getActionCommand().equals(open))
		{
			fc.setFileFilter(new FileNameExtensionFilter("KML or image", "kml", "jpg", "jpeg", "png", "gif", "tif", "tiff"));
			if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) return;
			
			File file = fc.getSelectedFile();
			folder = file.getParentFile();
			// A file matching neither extension list is not read, but the fields below are still
			// refreshed from the current values.
			if (wft.check_ext(file, new String[] { "kml" })) wft.read_kml(folder.getPath(), file);
			else if (wft.check_ext(file, images)) wft.read_image(folder.getPath(), file);
			for (int i = 0; i < fields.length; i++) fields[i].setText(wft.values[i]);
			return;
		}
		
		// the values as shown, edits included
		wft.name = fields[0].getText(); wft.image = fields[1].getText(); wft.north = fields[2].getText();
		wft.west = fields[3].getText(); wft.south = fields[4].getText(); wft.east = fields[5].getText();
		wft.floor = fields[6].getText(); wft.maptype = fields[7].getText(); wft.priority = fields[8].getText();
		
		// For an image maps/map.png, the KML name is built from map.png alone, while the world
		// file name keeps maps/; the pattern replaces the trailing extension, e.g. .png with .kml
		// or with .pgw.
		boolean kml = e.getActionCommand().equals(save_kml);
		// a kml beside the opened file, as its href is relative to it, a world file beside its image
		fc.setSelectedFile(new File(folder, wft.rename(kml ? new File(wft.image).getName() : wft.image, "\\.\\w+$", kml ? ".kml" : "." + wft.wf_ext)));
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
		
		if (kml) wft.write_kml(fc.getSelectedFile());
		else wft.write_wf(fc.getSelectedFile());
	}
	
	/**
	 * The title goes to the dialog's title bar and the message to its body; the tests override
	 * this method to record the titles instead.
	 */
	public void error_message(String title, String message) { JOptionPane.showMessageDialog(this, message, title, JOptionPane.INFORMATION_MESSAGE); }
}
