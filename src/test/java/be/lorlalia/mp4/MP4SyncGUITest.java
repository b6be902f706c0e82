/*
 * Drives the MP4SyncGUI window end to end: each test opens it on the Swing event thread and
 * reaches its private components by field name through reflection. It fills text fields and clicks
 * buttons on that thread, then polls the result area or the file system until background work
 * finishes. Windows and the mp4Sync.ini file in the working directory are cleared before and after
 * every test, so settings saved by one test do not carry into the next. Folders come from a JUnit
 * temporary folder rule.
 */
package be.lorlalia.mp4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import be.lorlalia.mp4.help.Browser;

/** Drives the real window; needs a display (xvfb-run). */
public class MP4SyncGUITest {

    /**
     * A relative path, so it names the ini file in the working directory; the first test expects
     * it to appear after a synchronization, and it is deleted around each test.
     */
    private final File iniFile = new File("mp4Sync.ini");
    private MP4SyncGUI gui;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Running both before and after clears windows left by an earlier failure as well as those
     * this test opened; disposal is done on the event thread.
     */
    @Before
    @After
    public void closeWindowsAndIni() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
        iniFile.delete();
    }

    /**
     * Builds a fresh window each time, so calling it again after a run checks what a new instance
     * loads at start-up; the gui field then points to the latest window.
     */
    private MP4SyncGUI open() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            gui = new MP4SyncGUI();
            gui.setVisible(true);
        });
        return gui;
    }

    /**
     * The unchecked cast means a field of the wrong type fails only where the caller uses the
     * value, with a ClassCastException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(MP4SyncGUI gui, String name) throws Exception {
        Field field = MP4SyncGUI.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(gui);
    }

    private void click(String button) throws Exception {
        AbstractButton b = field(gui, button);
        // doClick(0) presses without the visual delay; invokeAndWait lets the click's listener
        // finish on the event thread before the test goes on, though work it starts in the
        // background may still be running.
        SwingUtilities.invokeAndWait(() -> b.doClick(0));
    }

    private void set(String textField, String text) throws Exception {
        JTextField f = field(gui, textField);
        SwingUtilities.invokeAndWait(() -> f.setText(text));
    }

    private String text(String component) throws Exception {
        return ((javax.swing.text.JTextComponent) field(gui, component)).getText();
    }

    /**
     * Polls every 20 ms for up to 20 seconds and fails the test when time runs out; the final
     * empty invokeAndWait lets events already queued, such as text updates, be processed before
     * the caller asserts.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Background runs append to the result area, so its ending shows which final message the run
     * reached.
     */
    private void waitForResult(String end) throws Exception {
        JTextArea result = field(gui, "result");
        waitFor(() -> result.getText().endsWith(end));
    }

    @Test
    public void settingsAreKeptInTheIniFileAndABadPlayerSizeIsResetTo8() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        Files.write(new File(ref, "a.mp3").toPath(), new byte[10]);
        open();
        set("refFolder", ref.getPath());
        set("targetFolder", player.getPath());
        set("playerSize", "16");
        // The reopened window must show this box unselected, so its state is saved along with the
        // folders.
        click("unlimited");
        // Taken before the run, so the saved lastSyncTimestamp read back below can be checked as
        // not older than this moment.
        long before = System.currentTimeMillis();
        click("synchronize");
        waitForResult("Synchronization done\n");
        // Waited for separately, since the result ending does not by itself show that the file has
        // been written.
        waitFor(() -> iniFile.exists());

        open();
        assertEquals(ref.getPath(), text("refFolder"));
        assertEquals(player.getPath(), text("targetFolder"));
        assertEquals("16", text("playerSize"));
        assertFalse(((JCheckBox) field(gui, "unlimited")).isSelected());
        assertTrue((Long) field(gui, "lastSyncTimestamp") >= before);

        set("playerSize", "abc");
        // The non-numeric size is already replaced by 8 when the click returns, before the
        // background validation ends.
        click("validate");
        assertEquals("8", text("playerSize"));
        waitForResult("Validation done\n");
    }

    @Test
    public void cancelStopsTheRunAndSaysSo() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        // Ten 4 MB files make copying slow enough that cancel arrives after the first file appears
        // but before all ten are copied.
        for (int i = 0; i < 10; i++) {
            Files.write(new File(ref, i + ".mp3").toPath(), new byte[4000000]);
        }
        open();
        set("refFolder", ref.getPath());
        set("targetFolder", player.getPath());
        click("synchronize");
        waitFor(() -> player.list().length > 0);
        click("cancel");
        waitForResult("Process has been interrupted\n");
        // Fewer than ten files shows the run stopped copying instead of finishing.
        assertTrue(player.list().length < 10);
    }

    @Test
    public void statisticsCountBothTrees() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        Files.write(new File(ref, "a.mp3").toPath(), new byte[10]);
        new File(ref, "album").mkdir();
        Files.write(new File(ref, "album/b.mp3").toPath(), new byte[10]);
        // The player copy is 5000 bytes, so with 4096-byte blocks it needs two blocks, the 8192
        // bytes of disk usage expected below.
        Files.write(new File(player, "a.mp3").toPath(), new byte[5000]);
        open();
        set("refFolder", ref.getPath());
        set("targetFolder", player.getPath());
        // The result is read without waiting, so the statistics must already be written when the
        // click returns.
        click("statistics");
        String result = text("result");
        // The reference tree counts album as its one folder and both mp3 files, its root not being
        // counted as a folder.
        assertTrue(result, result.startsWith("Statistics on the reference folder are :\nThis folder tree contains :\n"
                + "1 folders\n2 common files\n"));
        assertTrue(result, result.contains("Statistics on the player are :\nThis folder tree contains :\n"
                + "0 folders\n1 common files\n5000 bytes of data (="));
        assertTrue(result, result.contains("GB)\n8192 bytes of disk usage considering blockSize is 4096"));
    }

    @Test
    public void chooseButtonsSetTheFolders() throws Exception {
        open();
        String[][] choices = {{"chooseRefFolder", "refFolder"}, {"chooseTargetFolder", "targetFolder"}};
        for (String[] choice : choices) {
            File folder = tmp.newFolder();
            AbstractButton button = field(gui, choice[0]);
            // invokeLater, not invokeAndWait: the modal file chooser keeps the click from
            // returning until it closes, so the test finds the dialog by polling instead.
            SwingUtilities.invokeLater(() -> button.doClick(0));
            JFileChooser[] chooser = new JFileChooser[1];
            waitFor(() -> {
                for (Window window : Window.getWindows()) {
                    if (window.isShowing() && window instanceof JDialog) {
                        // The chooser is taken to be the first component of the showing dialog's
                        // content pane.
                        chooser[0] = (JFileChooser) ((JDialog) window).getContentPane().getComponent(0);
                    }
                }
                return chooser[0] != null;
            });
            SwingUtilities.invokeAndWait(() -> {
                chooser[0].setSelectedFile(folder);
                chooser[0].approveSelection();
            });
            // The chosen folder must reach the text field as its absolute path.
            waitFor(() -> text(choice[1]).equals(folder.getAbsolutePath()));
        }
    }

    @Test
    public void helpContentsOpensTheHelpPageAndClosesAlone() throws Exception {
        open();
        // The Browser window is looked up right after the click without waiting, while the page
        // itself may still load asynchronously, hence the wait on its text.
        click("contentsMenuItem");
        Browser[] browser = new Browser[1];
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof Browser) {
                browser[0] = (Browser) window;
            }
        }
        JEditorPane page = (JEditorPane) ((JScrollPane) browser[0].getContentPane().getComponent(0)).getViewport().getView();
        waitFor(() -> page.getText().contains("Unlimited player"));
        assertTrue(page.getText().contains("mp4Sync.ini"));

        // A WINDOW_CLOSING event mimics the user closing help; with DISPOSE_ON_CLOSE it leaves
        // help undisplayable while the main window stays up.
        SwingUtilities.invokeAndWait(() -> browser[0].dispatchEvent(new WindowEvent(browser[0], WindowEvent.WINDOW_CLOSING)));
        assertFalse(browser[0].isDisplayable());
        assertTrue(gui.isShowing());
    }

    @Test
    public void fileExitEndsTheProgram() throws Exception {
        open();
        AbstractButton exit = field(gui, "exitMenuItem");
        // A security manager turning exit into an exception lets the test read the exit status
        // without stopping the JVM; the empty checkPermission allows everything else, including
        // removing this manager afterwards.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            exit.doClick(0);
            fail("File > Exit did not end the program");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Removed in finally so later tests run without the exit trap.
            System.setSecurityManager(null);
        }
    }
}
