/*
 * Swing window for comparing or synchronizing a reference folder with a player's folder through
 * MP4Sync. It shows the engine's text output and keeps the form's settings in mp4Sync.ini in the
 * working directory. The constructor builds the widgets and then loads the ini file over their
 * defaults. Validate and Synchronize each start a fresh MP4Sync. If the engine still reports
 * running afterwards, a self-requeuing event-thread task polls it, shows interim and final
 * results, and saves the settings once the run ends. Statistics walks both folder trees directly
 * inside its button handler.
 */
package be.lorlalia.mp4;

import be.lorlalia.mp4.help.Browser;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.ini4j.Ini;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

public class MP4SyncGUI extends JFrame {

	private static final long serialVersionUID = 3963083056122206971L;
	/**
	 * Epoch milliseconds passed to every MP4Sync.process call. It is loaded from the ini file, or
	 * set to the current time when none is saved. After a run it is set to now only if the engine
	 * asks for it, and it is saved by writeIniFile.
	 */
	private long lastSyncTimestamp;
	/**
	 * Current engine, shared by the two start handlers, the polling task and Cancel. It is
	 * replaced by a new instance only when the previous one is not running, so a click during a
	 * run is ignored.
	 */
	private MP4Sync mp4Sync = new MP4Sync();
    private JButton chooseRefFolder;
    private JButton chooseTargetFolder;
    private JMenuItem contentsMenuItem;
    private JMenuItem copyMenuItem;
    private JMenuItem cutMenuItem;
    private JMenuItem deleteMenuItem;
    private JMenu editMenu;
    private JMenuItem exitMenuItem;
    private JMenu fileMenu;
    private JMenu helpMenu;
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JScrollPane jScrollPane1;
    private JMenuBar menuBar;
    private JMenuItem openMenuItem;
    private JMenuItem pasteMenuItem;
    private JTextField playerSize;
    private JTextField refFolder;
    private JTextArea result;
    private JMenuItem saveAsMenuItem;
    private JMenuItem saveMenuItem;
    private JButton statistics;
    private JButton synchronize;
    private JButton cancel;
    private JTextField targetFolder;
    private JCheckBox unlimited;
    private JButton validate;
    
    /**
     * initComponents must come first because readIniFile writes into the text fields and checkbox
     * it creates; saved values then override the hard-coded defaults.
     */
    public MP4SyncGUI() {
        initComponents();
        readIniFile();
    }

    /**
     * Starts from an empty Ini rather than the existing file, so the file is rewritten with
     * exactly these five keys under the defaults section. Any Throwable, including an I/O failure,
     * is printed and not rethrown.
     */
    private void writeIniFile () {
    	try {
    		Ini ini = new Ini();
    	    Ini.Section defaults = ini.get("defaults");
    	    // Creates and registers the section when the lookup finds none, so the puts below have
    	    // a section to fill.
    	    if (defaults == null) {
    	    	defaults = ini.new Section("defaults");
    	    	ini.put("defaults", defaults);
    	    }
            defaults.put("refFolder", refFolder.getText());
            defaults.put("targetFolder", targetFolder.getText());
            defaults.put("playerSize", playerSize.getText());
            defaults.put("unlimited", Boolean.toString(unlimited.isSelected()));
            defaults.put("lastSyncTimestamp", Long.toString(lastSyncTimestamp));
            // A relative name, so the file lands in the process's working directory, the same
            // place readIniFile looks.
            FileWriter fw = new FileWriter("mp4Sync.ini");
			try {
				ini.store(fw);
			} finally {
				// Closing in finally releases the writer even when store throws.
				fw.close();
			}
    	} catch (Throwable e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Loads settings only if mp4Sync.ini exists. Each key is applied only when present, so a
     * missing key keeps the value set in initComponents. An exception, such as a missing section
     * or an unparsable timestamp, is printed and stops loading at that point. Fields already set
     * keep their loaded values.
     */
    private void readIniFile () {
        File iniFile = new File ("mp4Sync.ini");
        if (iniFile.exists()) {
        	try {
        		Ini ini = new Ini();
        		FileReader fr = new FileReader(iniFile);
        		try {
        			ini.load(fr);
        			Ini.Section defaults = ini.get("defaults");
        			String savedRefFolder = defaults.get("refFolder");
                    if (savedRefFolder != null) refFolder.setText(savedRefFolder);
                    String savedTargetFolder = defaults.get("targetFolder");
                    if (savedTargetFolder != null) targetFolder.setText(savedTargetFolder);
                    String savedPlayerSize = defaults.get("playerSize");
                    if (savedPlayerSize != null) playerSize.setText(savedPlayerSize);
                    String savedUnlimited = defaults.get("unlimited");
                    // parseBoolean yields true only for "true" in any letter case; any other text
                    // unchecks the box.
                    if (savedUnlimited != null) unlimited.setSelected(Boolean.parseBoolean(savedUnlimited));
                    String savedTimestamp = defaults.get("lastSyncTimestamp");
                    // With no saved timestamp, the reference point starts at the moment the window
                    // opened.
                    if (savedTimestamp != null) lastSyncTimestamp = Long.parseLong(savedTimestamp);
                    else lastSyncTimestamp = System.currentTimeMillis();
        		}
        		finally {
        			// The reader is closed even when load or a parse step throws.
        			fr.close();
        		}
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        else lastSyncTimestamp = System.currentTimeMillis();
    }
    
    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {

        setTitle("mp4sync 0.1.4 - Please read online help");
        jLabel1 = new JLabel();
        refFolder = new JTextField();
        chooseRefFolder = new JButton();
        targetFolder = new JTextField();
        chooseTargetFolder = new JButton();
        jLabel2 = new JLabel();
        synchronize = new JButton();
        cancel = new JButton();
        jScrollPane1 = new JScrollPane();
        result = new JTextArea();
        validate = new JButton();
        unlimited = new JCheckBox();
        statistics = new JButton();
        jLabel3 = new JLabel();
        playerSize = new JTextField();
        menuBar = new JMenuBar();
        fileMenu = new JMenu();
        openMenuItem = new JMenuItem();
        saveMenuItem = new JMenuItem();
        saveAsMenuItem = new JMenuItem();
        exitMenuItem = new JMenuItem();
        editMenu = new JMenu();
        cutMenuItem = new JMenuItem();
        copyMenuItem = new JMenuItem();
        pasteMenuItem = new JMenuItem();
        deleteMenuItem = new JMenuItem();
        helpMenu = new JMenu();
        contentsMenuItem = new JMenuItem();

        // Closing the window ends the JVM directly; the ini file is written only at the end of a
        // run, not on close.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jLabel1.setText("Reference folder");

        // Placeholder path, replaced by the refFolder key when the ini file has one.
        refFolder.setText("/home/user/Musique");
        refFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                refFolderActionPerformed(evt);
            }
        });

        chooseRefFolder.setText("...");
        chooseRefFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseRefFolderActionPerformed(evt);
            }
        });

        targetFolder.setText("/media/disk");
        targetFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                targetFolderActionPerformed(evt);
            }
        });

        chooseTargetFolder.setText("...");
        chooseTargetFolder.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                chooseTargetFolderActionPerformed(evt);
            }
        });

        jLabel2.setText("Player's root folder");

        synchronize.setText("Synchronize");
        synchronize.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                synchronizeActionPerformed(evt);
            }
        });

        cancel.setText("Cancel");
        cancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cancelActionPerformed(evt);
            }
        });

        result.setColumns(20);
        result.setRows(5);
        jScrollPane1.setViewportView(result);

        validate.setText("Validate");
        validate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                validateActionPerformed(evt);
            }
        });

        // Starts checked; the listener does nothing, and the box is read only when Validate or
        // Synchronize starts a run.
        unlimited.setSelected(true);
        unlimited.setText("Unlimited player");
        unlimited.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                unlimitedActionPerformed(evt);
            }
        });

        statistics.setText("Statistics");
        statistics.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                statisticsActionPerformed(evt);
            }
        });

        jLabel3.setText("Player size (GB)");

        playerSize.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        // Matches the 8 GB fallback used by getPlayerSize when the text is not a number.
        playerSize.setText("8");
        playerSize.setMinimumSize(new Dimension(50, 21));

        fileMenu.setText("File");

        openMenuItem.setText("Open");
        fileMenu.add(openMenuItem);

        saveMenuItem.setText("Save");
        fileMenu.add(saveMenuItem);

        saveAsMenuItem.setText("Save As ...");
        fileMenu.add(saveAsMenuItem);

        exitMenuItem.setText("Exit");
        exitMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                exitMenuItemActionPerformed(evt);
            }
        });
        fileMenu.add(exitMenuItem);

        menuBar.add(fileMenu);

        editMenu.setText("Edit");

        cutMenuItem.setText("Cut");
        editMenu.add(cutMenuItem);

        copyMenuItem.setText("Copy");
        editMenu.add(copyMenuItem);

        pasteMenuItem.setText("Paste");
        editMenu.add(pasteMenuItem);

        deleteMenuItem.setText("Delete");
        editMenu.add(deleteMenuItem);

        menuBar.add(editMenu);

        helpMenu.setText("Help");

        contentsMenuItem.setText("Contents");
        contentsMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                contentsMenuItemActionPerformed(evt);
            }
        });
        helpMenu.add(contentsMenuItem);

        menuBar.add(helpMenu);

        setJMenuBar(menuBar);

        // Horizontally, every row shares one leading-aligned column. The two path fields and the
        // result area stretch with the window, and the flexible gap before the size label pushes
        // it and its field to the right edge.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(layout.createParallelGroup(GroupLayout.LEADING)
            .add(unlimited, GroupLayout.PREFERRED_SIZE, 146, GroupLayout.PREFERRED_SIZE)
            .add(jScrollPane1, GroupLayout.DEFAULT_SIZE, 774, Short.MAX_VALUE)
            .add(jLabel1)
            .add(layout.createSequentialGroup()
            .add(refFolder, GroupLayout.DEFAULT_SIZE, 722, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(chooseRefFolder))
            .add(jLabel2)
            .add(GroupLayout.TRAILING, layout.createSequentialGroup()
            .add(layout.createParallelGroup(GroupLayout.TRAILING)
            .add(GroupLayout.LEADING, layout.createSequentialGroup()
            .add(validate)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(synchronize)
            .add(cancel)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(statistics)
            .addPreferredGap(LayoutStyle.RELATED, 248, Short.MAX_VALUE)
            .add(jLabel3)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(playerSize, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE))
            .add(targetFolder, GroupLayout.DEFAULT_SIZE, 722, Short.MAX_VALUE))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(chooseTargetFolder)))
            .addContainerGap())
        );
        // Vertically, rows stack top to bottom, each field row baseline-aligned with its button.
        // The result area keeps a fixed preferred height of 318, and any spare height goes to the
        // gap above the checkbox.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.LEADING)
            .add(layout.createSequentialGroup()
            .addContainerGap()
            .add(jLabel1)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(refFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(chooseRefFolder))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jLabel2)
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(targetFolder, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(chooseTargetFolder))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(layout.createParallelGroup(GroupLayout.BASELINE)
            .add(validate)
            .add(synchronize)
            .add(cancel)
            .add(statistics)
            .add(playerSize, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            .add(jLabel3))
            .addPreferredGap(LayoutStyle.RELATED)
            .add(jScrollPane1, GroupLayout.PREFERRED_SIZE, 318, GroupLayout.PREFERRED_SIZE)
            .addPreferredGap(LayoutStyle.RELATED, 5, Short.MAX_VALUE)
            .add(unlimited)
            .addContainerGap())
        );

        // Sizes the frame to the layout's preferred dimensions, so readIniFile's later text
        // changes do not resize it.
        pack();
    }

    private void contentsMenuItemActionPerformed(ActionEvent evt) {
        // The Browser reference is not kept; whatever it shows is managed by that class.
        new Browser();
    }

    /**
     * Computes the reference tree stats first, then the player's. The builder accumulates, so the
     * final text holds both reports plus the progress lines between them. Both walks run inside
     * this handler, so the button returns only after both trees are read.
     */
    private void statisticsActionPerformed(ActionEvent evt) {
        result.setText("Computing ... May take a while...");
        StringBuilder sb = new StringBuilder();
        FileTreeStats refStats = new FileTreeStats();
        FileTreeStats.computeTreeStats(new File(refFolder.getText()), refStats);
        sb.append("Statistics on the reference folder are :\n");
        sb.append(refStats.toString());
        sb.append("Now computing on the player. Please wait\n");
        result.setText(sb.toString());
        FileTreeStats playerStats = new FileTreeStats();
        FileTreeStats.computeTreeStats(new File(targetFolder.getText()), playerStats);
        sb.append("Statistics on the player are :\n");
        sb.append(playerStats.toString());
        result.setText(sb.toString());
    }

    private void unlimitedActionPerformed(ActionEvent evt) {
        // do nothing
    }

    /**
     * Does nothing while a run is active. Passes true as the third process argument, where
     * Synchronize passes false. Otherwise the call mirrors synchronizeActionPerformed. The text
     * process returns is shown at once, then polling takes over. An exception replaces the output
     * with its message.
     */
    private void validateActionPerformed(ActionEvent evt) {
    	if (! mp4Sync.isRunning()) {
    		mp4Sync = new MP4Sync();
            result.setText("Computing ... May take a while...");
            try {
            	result.setText(mp4Sync.process(refFolder.getText(), targetFolder.getText(), true, unlimited.isSelected(),
            			lastSyncTimestamp, getPlayerSize()));
            	asyncShowResults();
            } catch (Exception e){
                result.setText("Validation errors : \n"+e.getMessage());
            }
    	}
}

    /**
     * Reads the field as gigabytes with 1024-based units. "8" gives 8 × 1024³ = 8589934592 bytes,
     * and "1.5" gives 1610612736. The double is truncated to a long. Text that is not a number,
     * including an empty field, resets the field to 8.
     */
    private long getPlayerSize() {
        long sizeBytes;
    	try {
            String sizeGb = playerSize.getText();
            sizeBytes = (long) (Double.parseDouble(sizeGb) * 1024 * 1024 * 1024);
        }
        catch (NumberFormatException e) {
            System.out.println("Invalid player size. Resetting it to 8 GB");
            playerSize.setText("8");
            // The L suffix keeps the multiplication in long; 8 × 1024³ is 2³³, beyond the int
            // range.
            sizeBytes = 8L * 1024 * 1024 * 1024;
        }
        return sizeBytes;
    }

    /**
     * Same flow as Validate but passes false as the third process argument, and errors are
     * labelled as synchronization errors.
     */
    private void synchronizeActionPerformed(ActionEvent evt) {
    	if (! mp4Sync.isRunning()) {
    		mp4Sync = new MP4Sync();
            result.setText("Computing ... May take a while...");
            try {
            	result.setText(mp4Sync.process(refFolder.getText(), targetFolder.getText(), false, unlimited.isSelected(),
            			lastSyncTimestamp, getPlayerSize()));
            	asyncShowResults();
            } catch (Exception e) {
                result.setText("Synchronization errors : \n"+e.getMessage());
            }
    	}
    }

    /**
     * Each pass of the task runs on the event thread. When the engine signals new output, the pass
     * shows it and marks it displayed, so the same text is not pushed again. When the engine has
     * stopped, the pass shows the final result, optionally refreshes lastSyncTimestamp, and saves
     * the settings.
     */
    private void asyncShowResults() {
   		SwingUtilities.invokeLater(new Runnable() {
   			public void run() {
   	    		if (mp4Sync.isTimeToShowResult()) {
   	            	result.setText(mp4Sync.getResult());
   	           		mp4Sync.markResultsAreDisplayed();
   	    		}
   	    		// poll
   	    		if (mp4Sync.isRunning()) {
   	    			// The sleep blocks the event thread for 100 ms per pass and sets the polling
   	    			// rate; an interrupt just ends that pause early.
   	    			try {
   						Thread.sleep(100);
   					} catch (InterruptedException e) {
   						// ignore
   					}
   	   		    	// Re-posting the same task instead of looping in place lets queued events,
   	   		    	// such as a Cancel click, run between polls.
   	   		    	SwingUtilities.invokeLater(this);
   	    		} else {
   	            	// The final text is set unconditionally, so output produced after the last
   	            	// interim display is not lost.
   	            	result.setText(mp4Sync.getResult());
   	    			// Only the engine decides whether the run moves the reference time; the new
   	    			// value goes to the ini file in the next line.
   	    			if (mp4Sync.isLastTimestampUpdateRequired()) {
   	    				lastSyncTimestamp = System.currentTimeMillis();
   	    			}
   	    			// Saves the current field values after every finished run, Validate and
   	    			// Synchronize alike.
   	    			writeIniFile();
   	    		}
   	    	}
   		});
    }	

	private void cancelActionPerformed(ActionEvent evt) {
    	// Ignored when no run is active; it takes effect only because the polling task leaves the
    	// event thread free between passes.
    	if (mp4Sync.isRunning()) mp4Sync.cancel();
    }

    private void chooseTargetFolderActionPerformed(ActionEvent evt) {
        // The chooser is limited to directories and opens at the reference folder path; only an
        // approved choice changes the target field.
        JFileChooser fileChooser = new JFileChooser(refFolder.getText());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        int returnVal = fileChooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            targetFolder.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void chooseRefFolderActionPerformed(ActionEvent evt) {
        // Same flow as the target chooser; cancelling the dialog leaves the field unchanged.
        JFileChooser fileChooser = new JFileChooser(refFolder.getText());
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        int returnVal = fileChooser.showOpenDialog(this);

        if (returnVal == JFileChooser.APPROVE_OPTION) {
            refFolder.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    private void targetFolderActionPerformed(ActionEvent evt) {
        // do nothing
    }

    private void refFolderActionPerformed(ActionEvent evt) {
        // do nothing
    }

    private void exitMenuItemActionPerformed(ActionEvent evt) {
        // Ends the JVM at once; unlike the end of a run, this path writes no ini file.
        System.exit(0);
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The window is created and shown on the event dispatch thread, which Swing requires for
        // component work.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new MP4SyncGUI().setVisible(true);
            }
        });
    }

}
