/*
 * Builds a menu bar for a small properties editor and owns the window it is shown in. The
 * constructor receives a map from object name to a Properties instance. Picking an item under
 * Objects hides the current window and opens a new one with a table over that Properties instance,
 * moving this menu bar onto it. Save compares the last opened Properties with the copy read
 * through PropertiesEditor and writes back only the keys whose values differ. A shared component
 * listener records window size, table size and position, so each newly opened window reuses the
 * last recorded geometry.
 */
package com.galtenex.am.util.swing;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableModel;

/**
 * One instance is reused across every window it opens, and frame always points at the window shown
 * most recently.
 */
public class Menu extends JMenuBar {
	
	/**
	 * fileItems and fileShortcuts are parallel arrays and must stay the same length, because the
	 * File loop indexes both with i; editItems and editShortcuts follow the same rule.
	 */
	String fileItems[] = { "Save", "Exit" };
	String editItems[] = { "Undo", "Cut", "Copy", "Paste" };
	/**
	 * These strings are at once the menu labels, the action commands that PrintListener compares
	 * against, and the keys looked up in the map passed to the constructor.
	 */
	String filePropItems[] = { "amsystem", "amlog4j", "usoclient", "usoserver" };
	String helpItems[] = { "About" };
	char fileShortcuts[] = {'S', 'X'};
	char editShortcuts[] = {'Z', 'X', 'C', 'V'};
	
	JFrame frame = new JFrame("Properties Editor");
	/**
	 * Holds x then y. The listener mutates the array in place, which lets the anonymous and local
	 * classes share it.
	 */
	int position[] = {10, 10}; 
	/**
	 * Starts null and is set only when componentResized fires for a JFrame; each object window is
	 * sized from it.
	 */
	Dimension dim;
	Dimension dimTable = new Dimension(500, 400);
	Dimension dimDialog = new Dimension(150, 70);
	TableModel table = null; 
	
	/**
	 * Name of the object opened most recently; Save writes back whichever one this names.
	 */
	String currentProperties;
	
	private final ComponentListener componentListener = new ComponentListener() {
		
		public void componentShown(ComponentEvent e) {
		}
		
		// Resizes of any other source, such as the About dialog, are ignored.
		public void componentResized(ComponentEvent e) {
			if (e.getSource() instanceof JFrame){
				dim = e.getComponent().getSize();
			} else if (e.getSource() instanceof JTable){
				dimTable = e.getComponent().getSize();
			}
		}
		
		// Every listened component updates the stored position, including the dialog and the
		// table.
		public void componentMoved(ComponentEvent e) {
			position[0] = e.getComponent().getX();
			position[1] = e.getComponent().getY();
		}
		
		public void componentHidden(ComponentEvent e) {
		}
	};
	
	private TableModelListener tableModelListener = new TableModelListener() {
	
		public void tableChanged(TableModelEvent e) {
			
		}
	};
	
	/**
	 * The constructor starts with the window at position 10,10 and the welcome label, then builds
	 * the four menus. Every item shares one PrintListener, which branches on the item's action
	 * command.
	 */
	@SuppressWarnings("unchecked")
	public Menu(Map props) {

        
        frame.setLocation(position[0], position[1]);
        frame.addComponentListener(componentListener);
		
		JMenu fileMenu = new JMenu("File");
		JMenu editMenu = new JMenu("Edit");
		JMenu filePropMenu = new JMenu("Objects"); 
		JMenu helpMenu = new JMenu("Help");
		
		final Map properties = props;
		System.out.println();
		class PrintListener implements ActionListener {
			public void actionPerformed(ActionEvent e) {
				System.out.println("Menu item [" + e.getActionCommand() + "] was pressed."); 
	        	if("Save".equals(e.getActionCommand())){
	        		save(currentProperties, properties);
	        	} else if("Exit".equals(e.getActionCommand())){
	        		// Exits the JVM with status -1 without saving.
	        		System.exit(-1);
	        	} else if("About".equals(e.getActionCommand())){
	        		// The About dialog is placed at the last recorded position and sized from
	        		// dimDialog.
	        		JDialog d = new JDialog(frame);
	        		d.addComponentListener(componentListener);
	        		d.setSize(dimDialog);
	        		d.setLocation(position[0], position[1]);
	        		JLabel label = new JLabel("Properties Editor v.0.1");
	        		label.setHorizontalAlignment(SwingConstants.CENTER );
	        		d.getContentPane().add(label);
	        		d.setVisible(true);
	        	} else if("amsystem".equals(e.getActionCommand())){
	        		currentProperties = e.getActionCommand();
	        		// The list holds a single autoboxed Integer 1, which is passed to setEditable
	        		// along with true.
	        		table = new TableProperties((Properties) properties.get("amsystem"));
	        		List l = new ArrayList(1);
	        		l.add(1);
	        		((TableProperties)table).setEditable(true, l);
	        		// The previous window is only hidden. Its size and position are already stored
	        		// in dim and position, and the new window is built from them.
	        		frame.setVisible(false);

					frame = new JFrame("amsystem.properties");
					frame.addComponentListener(componentListener);
					frame.setSize(dim);
					frame.setLocation(position[0], position[1]);
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					
					// A component has only one parent, so setting this bar on the new frame moves
					// it away from the hidden one.
					frame.setJMenuBar(Menu.this);
					JTable jtable = new JTable(table);
					jtable.addComponentListener(componentListener);
					jtable.setSize(dimTable);
					JScrollPane scroll = new JScrollPane(jtable);
					frame.add(scroll);
					frame.pack();
					frame.setVisible(true);
	        	} else if("amlog4j".equals(e.getActionCommand())){
	        		currentProperties = e.getActionCommand();
					table = new TableProperties((Properties) properties.get("amlog4j"));
					List l = new ArrayList(1);
					l.add(1);
					((TableProperties)table).setEditable(true, l);
	        		frame.setVisible(false);
	        		
	        		frame = new JFrame("amlog4j.properties");
					frame.addComponentListener(componentListener);
					frame.setSize(dim);
					frame.setLocation(position[0], position[1]);
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					
					frame.setJMenuBar(Menu.this);
					JTable jtable = new JTable(table);
					jtable.addComponentListener(componentListener);
					jtable.setSize(dimTable);
					JScrollPane scroll = new JScrollPane(jtable);
					frame.add(scroll);
					frame.pack();
					frame.setVisible(true);
	        	} else if("usoclient".equals(e.getActionCommand())){
	        		currentProperties = e.getActionCommand();
					table = new TableProperties((Properties) properties.get("usoclient"));
					List l = new ArrayList(1);
					l.add(1);
					((TableProperties)table).setEditable(true, l);
					frame.setVisible(false);
	        		
	        		frame = new JFrame("usoclient.properties");
					frame.addComponentListener(componentListener);
					frame.setSize(dim);
					frame.setLocation(position[0], position[1]);
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					
					frame.setJMenuBar(Menu.this);
					JTable jtable = new JTable(table);
					jtable.addComponentListener(componentListener);
					jtable.setSize(dimTable);
					JScrollPane scroll = new JScrollPane(jtable);
					frame.add(scroll);
					frame.pack();
					frame.setVisible(true);
	        	} else if("usoserver".equals(e.getActionCommand())){
	        		currentProperties = e.getActionCommand();
					table = new TableProperties((Properties) properties.get("usoserver"));
					List l = new ArrayList(1);
					l.add(1);
					((TableProperties)table).setEditable(true, l);
	        		frame.setVisible(false);
	        		
	        		frame = new JFrame("usoserver.properties");
					
					frame.setSize(dim);
					frame.addComponentListener(componentListener);
					frame.setLocation(position[0], position[1]);
					frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
					frame.setJMenuBar(Menu.this);
					JTable jtable = new JTable(table);
					jtable.addComponentListener(componentListener);
					jtable.setSize(dimTable);
					JScrollPane scroll = new JScrollPane(jtable);
					frame.add(scroll);
					frame.pack();
					frame.setVisible(true);
	        	}
			}
		}
		ActionListener printListener = new PrintListener();
		
		
		// The two-argument JMenuItem constructor sets the char as a mnemonic; for example Save
		// gets S and Exit gets X.
		for(int i=0; i<fileItems.length; i++){
			JMenuItem item = new JMenuItem(fileItems[i], fileShortcuts[i]);
			item.addActionListener(printListener); 
			fileMenu.add(item);
		}
		
		for(int i=0; i<filePropItems.length; i++){
			JMenuItem item = new JMenuItem(filePropItems[i]);
			item.addActionListener(printListener); 
			filePropMenu.add(item);
		}
		
		for(int i=0; i<helpItems.length; i++){
			JMenuItem item = new JMenuItem(helpItems[i]);
			item.addActionListener(printListener);
			helpMenu.add(item);
		}
		
		// Edit items get accelerators instead: each key is combined with the platform's menu
		// shortcut modifier, so Copy is bound to that modifier plus C.
		for(int i=0; i<editItems.length; i++){
			JMenuItem item = new JMenuItem(editItems[i]);
			item.setAccelerator(KeyStroke.getKeyStroke(
				editShortcuts[i],
				Toolkit.getDefaultToolkit().getMenuShortcutKeyMask(), false));
			item.addActionListener(printListener);
			editMenu.add(item);
		}
		
		// Index 1 puts the separator between Undo and the Cut, Copy and Paste group.
		editMenu.insertSeparator(1);

		add(fileMenu);
		add(editMenu);
		add(filePropMenu);
		add(helpMenu);
		
		// Closing this first window also ends the JVM, the same close behaviour the object windows
		// get.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		frame.setJMenuBar(Menu.this);
		
		frame.add(new JLabel("Welcome to Properties Editor, created by JaneDoe@example"));
		
		frame.pack();
		frame.setVisible(true);
		
		
	}
	/**
	 * Shows an open dialog over parent and only prints the chosen file's name; nothing is read.
	 */
	public static void chooseFile(JFrame parent) {
		JFileChooser chooser = new JFileChooser();
		int returnVal = chooser.showOpenDialog(parent);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			System.out.println("You chose to open this file: "
					+ chooser.getSelectedFile().getName());
		}
	}

	/** Writes the entries changed in the named properties back to the jar */
	@SuppressWarnings("unchecked")
	private void save(String nameProp, Map props) {
		// The edited copy comes from the constructor's map, and its keys drive the comparison
		// below.
		Properties copyProp = (Properties)props.get(nameProp);
		Enumeration<String> el = (Enumeration<String>) copyProp.propertyNames();
		try {
			Properties origProp = PropertiesEditor.readJarEntryFile(PropertiesEditor.getFullPath(nameProp));
			String key;
			Map changes = new HashMap(); 
			while(el.hasMoreElements()) {
				key = el.nextElement();
				// Only keys whose value differs are collected. For example, with edited a=1, b=3
				// and stored a=1, b=2, changes ends up as {b=3}. Keys that exist only in the
				// stored copy are never visited.
				if(!origProp.getProperty(key).equals(copyProp.getProperty(key))) {
					changes.put(key, copyProp.getProperty(key));
				}
			}

			// The changed values are applied first, and then the same path is saved.
			PropertiesEditor.replaceTextFromJar(PropertiesEditor.getFullPath(nameProp), changes);
			PropertiesEditor.save(PropertiesEditor.getFullPath(nameProp));
		} catch (IOException e) {
			// An IOException at any step is printed and the method returns, so nothing after the
			// failing call runs.
			e.printStackTrace();
			return;
		}
	}
	
	public static void main(String[] s) {
		
	}
}
