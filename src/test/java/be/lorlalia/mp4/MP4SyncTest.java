/*
 * Tests the MP4Sync engine directly, without a window: each case builds reference and player trees
 * in a temporary folder, starts process, and polls isRunning until the background run ends before
 * reading its result text. Validation runs must report planned copies, folder creations and
 * deletions while leaving the player untouched. Synchronization runs must make the player mirror
 * the reference, while a missing or nested folder, too much data or a breach of the limited
 * player's folder rules must cancel a run with an error message.
 */
package be.lorlalia.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MP4SyncTest {

    /**
     * Binary gigabyte, 1073741824 bytes, used for declared player sizes.
     */
    private static final long GB = 1024L * 1024 * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File write(File file, String content) throws IOException {
        // Parent folders are created first, so nested paths such as album/b.mp3 can be written in
        // one call.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * process returns before the work ends, so this polls every 10 ms; there is no timeout, so a
     * run that never stops hangs the test.
     */
    private static MP4Sync run(File ref, File player, boolean checkOnly, boolean unlimited, long lastSync, long playerSize)
            throws InterruptedException {
        MP4Sync mp4Sync = new MP4Sync();
        mp4Sync.process(ref.getPath(), player.getPath(), checkOnly, unlimited, lastSync, playerSize);
        while (mp4Sync.isRunning()) {
            Thread.sleep(10);
        }
        return mp4Sync;
    }

    private static String validate(File ref, File player, boolean unlimited) throws InterruptedException {
        // Uses the current time as last sync and an 8 GB player, far larger than these tiny files.
        return run(ref, player, true, unlimited, System.currentTimeMillis(), 8 * GB).getResult();
    }

    @Test
    public void validateListsWhatWouldChangeAndChangesNothing() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        write(new File(ref, "a.mp3"), "a");
        write(new File(ref, "album/b.mp3"), "b");
        File old = write(new File(player, "old.mp3"), "old");

        String result = validate(ref, player, false);

        assertTrue(result, result.contains("Copy of the file " + new File(player, "a.mp3") + " will be done at next sync"));
        assertTrue(result, result.contains("Creation of the folder " + new File(player, "album") + " will be done at next sync."));
        assertTrue(result, result.contains("Deletion of " + old + " will be done at next sync"));
        assertTrue(result, result.endsWith("Validation done\n"));
        // Only the old file remains, showing validation copied, created and deleted nothing.
        assertArrayEquals(new String[] {"old.mp3"}, player.list());
    }

    @Test
    public void synchronizeCopiesNewAndChangedFilesCreatesFoldersAndDeletesTheRest() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        // One minute ago, so files written now are newer and count as changed.
        long lastSync = System.currentTimeMillis() - 60000;
        write(new File(ref, "new.mp3"), "new");
        write(new File(ref, "changed.mp3"), "changed in ref");
        write(new File(ref, "album/b.mp3"), "b");
        // Dated a minute before lastSync, so although the contents differ the player's copy is
        // kept, as asserted below.
        write(new File(ref, "same.mp3"), "ref").setLastModified(lastSync - 60000);
        write(new File(player, "changed.mp3"), "old");
        write(new File(player, "same.mp3"), "player");
        write(new File(player, "gone/x.mp3"), "x");
        write(new File(player, "gone.mp3"), "gone");
        write(new File(ref, "clash/c.mp3"), "c");
        // A plain file stands where the reference has a folder; the run must replace it so
        // clash/c.mp3 can be copied.
        write(new File(player, "clash"), "a plain file");

        MP4Sync mp4Sync = run(ref, player, false, false, lastSync, 8 * GB);

        String result = mp4Sync.getResult();
        assertTrue(result, result.endsWith("Synchronization done\n"));
        // A complete run asks the caller to store a new last-sync time.
        assertTrue(mp4Sync.isLastTimestampUpdateRequired());
        assertEquals("new", read(new File(player, "new.mp3")));
        assertEquals("changed in ref", read(new File(player, "changed.mp3")));
        assertEquals("player", read(new File(player, "same.mp3")));
        assertEquals("b", read(new File(player, "album/b.mp3")));
        assertEquals("c", read(new File(player, "clash/c.mp3")));
        assertFalse(new File(player, "gone").exists());
        assertFalse(new File(player, "gone.mp3").exists());
    }

    @Test
    public void badFoldersAndTooMuchDataCancelTheRun() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        write(new File(ref, "a.mp3"), "a");

        // A missing reference folder fails validation, so the run is cancelled even though
        // checkOnly is false.
        String missing = run(new File(ref, "missing"), player, false, true, 0, 8 * GB).getResult();
        assertTrue(missing, missing.contains("!!! The reference folder does not exist"));
        assertTrue(missing, missing.endsWith("Some validation errors have been detected. Synchronization cancelled.\n"));

        File inside = new File(ref, "player");
        inside.mkdir();
        // A player inside the reference folder is rejected before anything is copied.
        String nested = run(ref, inside, false, true, 0, 8 * GB).getResult();
        assertTrue(nested, nested.contains("!!! The player root may not be a sub-folder of the reference folder"));
        // Removed so ref holds only a.mp3 for the next runs.
        inside.delete();

        // A one-byte file still exceeds a 1000-byte player, so the size check does not compare raw
        // lengths alone.
        String tooLarge = run(ref, player, false, true, 0, 1000).getResult();
        assertTrue(tooLarge, tooLarge.contains("!!! You are attempting to put more data on the player than the size you declared for it"));
        // Nothing is copied when the size check fails.
        assertEquals(0, player.list().length);

        File big = tmp.newFolder("big");
        try (RandomAccessFile file = new RandomAccessFile(new File(big, "big.mp4"), "rw")) {
            // Extends the file to 3 GB without writing its bytes, so a size past Integer.MAX_VALUE
            // is exercised cheaply.
            file.setLength(3 * GB);
        }
        String tooLargeFile = run(big, player, true, true, 0, 2 * GB).getResult();
        assertTrue(tooLargeFile, tooLargeFile.contains("!!! You are attempting to put more data on the player than the size you declared for it"));
    }

    @Test
    public void failedCopyIsNotCountedAsDone() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        write(new File(ref, "a.mp3"), "a");
        // A folder named a.mp3 on the player stands where the file must go, forcing the copy to
        // fail.
        write(new File(player, "a.mp3/x.mp3"), "a folder stands where the file goes");

        MP4Sync mp4Sync = run(ref, player, false, false, 0, 8 * GB);

        String result = mp4Sync.getResult();
        assertTrue(result, result.contains("Copy of the file " + new File(player, "a.mp3") + " failed : "));
        assertTrue(result, result.endsWith("Some files could not be copied. Synchronization not complete\n"));
        // A failed copy must not store a new last-sync time, otherwise a.mp3 would look older than
        // the last sync and be skipped next run.
        assertFalse(mp4Sync.isLastTimestampUpdateRequired());
    }

    @Test
    public void rootLimitComesBackAfterAnUnlimitedRun() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        for (int i = 0; i < 10; i++) {
            write(new File(ref, "album" + i + "/a.mp3"), "a");
        }
        // Ten album folders exceed the root limit of 9 entries.
        String rootError = "!!! " + ref + " contains more than 9 files or folder. Would break your limited player's file system !";

        String limited = validate(ref, player, false);
        assertTrue(limited, limited.contains(rootError));
        String unlimited = validate(ref, player, true);
        assertTrue(unlimited, unlimited.endsWith("Validation done\n"));
        // The third, limited run reports the error again, so the unlimited run leaves no relaxed
        // limit behind.
        String limitedAgain = validate(ref, player, false);
        assertTrue(limitedAgain, limitedAgain.contains(rootError));
    }

    @Test
    public void limitedPlayerRejectsFullAndNestedFolders() throws Exception {
        File ref = tmp.newFolder("ref");
        File player = tmp.newFolder("player");
        // 100 files exceed the 99-entry limit for a folder below the root.
        for (int i = 0; i < 100; i++) {
            write(new File(ref, "full/" + i + ".mp3"), "a");
        }
        // album/sub sits two levels deep, which the limited player rejects as nested.
        write(new File(ref, "album/sub/a.mp3"), "a");

        String limited = validate(ref, player, false);
        assertTrue(limited, limited.contains("!!! " + new File(ref, "full")
                + " contains more than 99 files or folders. Would break your limited player's file system !"));
        assertTrue(limited, limited.contains("!!! " + new File(ref, "album/sub")
                + " is a nested folder. Would break your limited player's file system !"));
        assertTrue(limited, limited.endsWith("Synchronization cancelled.\n"));
        String unlimited = validate(ref, player, true);
        assertTrue(unlimited, unlimited.endsWith("Validation done\n"));
    }
}
