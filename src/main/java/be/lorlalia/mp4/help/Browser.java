/*
 * Shows the help.html resource, found next to this class, in a read-only scrollable pane in its
 * own window, which becomes visible as soon as it is built.
 */
package be.lorlalia.mp4.help;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

public class Browser extends JFrame {

    private static final long serialVersionUID = -6310349872364758412L;

    public Browser() {
        setTitle("mp4sync help");
        // Dispose rather than exit, so closing help leaves the main window open.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        JEditorPane page = new JEditorPane();
        page.setEditable(false);
        try {
            page.setPage(Browser.class.getResource("help.html"));
        } catch (IOException e) {
            page.setText("Help page could not be read : " + e);
        }
        getContentPane().add(new JScrollPane(page));
        setSize(640, 480);
        setVisible(true);
    }
}
