/*
 * Checked exception that carries only a message, passed to Exception.
 */
package be.lorlalia.mp4;

public class MP4SyncException extends Exception {
    public MP4SyncException(String message) {
        super(message);
    }

    private static final long serialVersionUID = -3491536291146179257L;

}
