/*
 * Mirrors a reference folder onto a player's root folder on a background worker thread. The worker
 * first validates the paths, the declared capacity and the folder-count limits, then recursively
 * deletes extra entries, copies new or changed ones and descends into matching folders. A second
 * thread wakes every 500 ms to flush the shared PrintWriter and raise timeToShowResult. The caller
 * polls isTimeToShowResult and getResult, then calls markResultsAreDisplayed. The volatile running
 * flag is checked between steps, so cancel stops work at the next checkpoint and waits for the
 * worker.
 */
package be.lorlalia.mp4;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance drives one run at a time, because process resets only running, playerSize and the
 * result buffer; copyFailed and lastTimestampUpdateRequired are not cleared, so a fresh instance
 * gives a clean status.
 */
public class MP4Sync {


    /**
     * Static, so every instance shares these limits, and each run overwrites them with 9/99 or
     * Integer.MAX_VALUE depending on its unlimited flag.
     */
    public static int MAX_FOLDERS_AT_ROOT = 9;
    public static int MAX_FILES_PER_FOLDER = 99;

    private boolean allowNestedFolders = false;

    private long playerSize;
    private volatile boolean running = false;
    private Thread thread;
    private StringWriter resultWriter;

    /**
     * Set to true by the refresher and the worker, and cleared by the caller through
     * markResultsAreDisplayed, so it tells the caller whether new output may be waiting.
     */
    private volatile boolean timeToShowResult = true;
    private boolean lastTimestampUpdateRequired;
    /**
     * Raised by deepCopy when any single file copy throws; it makes the run report an incomplete
     * synchronization instead of setting lastTimestampUpdateRequired.
     */
    private boolean copyFailed = false;

    /**
     * Returns right after starting both threads, so the returned string holds only what was
     * written by then; the full log is read later through getResult. lastSyncTimestamp is compared
     * with reference files' lastModified values, so it uses the same millisecond scale.
     */
    public String process(final String refFolder, final String targetFolder, final boolean checkOnly, final boolean unlimited, final long lastSyncTimestamp, long playerSize)   {
        this.playerSize = playerSize;
        running = true;
        resultWriter = new StringWriter();
        final PrintWriter pw = new PrintWriter(resultWriter);

        // This loop ends on its next wake-up after running turns false, which the worker's finally
        // block always does.
        Thread refresher = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRunning()) {
                        Thread.sleep(500);
                        pw.flush();
                        timeToShowResult = true;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }
        });
        refresher.start();

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Unlimited mode lifts both count limits and also allows folders below the
                    // first level, which checkFolderContent otherwise rejects.
                    if (unlimited) {
                        MAX_FILES_PER_FOLDER = Integer.MAX_VALUE;
                        MAX_FOLDERS_AT_ROOT = Integer.MAX_VALUE;
                    } else {
                        MAX_FILES_PER_FOLDER = 99;
                        MAX_FOLDERS_AT_ROOT = 9;
                    }
                    allowNestedFolders = unlimited;
                    File refFile = new File(refFolder);
                    File targetFile = new File(targetFolder);
                    if (validate(refFile, targetFile, pw)) {
                        if (!checkOnly) {
                            pw.println("Everything is alright. Synchronization");
                        }
                        // Even with checkOnly true, synchronize walks the whole tree and prints
                        // what it would delete, create or copy, without touching the player.
                        synchronize(refFile, targetFile, pw, checkOnly, lastSyncTimestamp);
                        if (running) {
                            if (!checkOnly && copyFailed) {
                                pw.println("Some files could not be copied. Synchronization not complete");
                            } else if (!checkOnly) {
                                pw.println("Synchronization done");
                                lastTimestampUpdateRequired = true;
                            } else {
                                pw.println("Validation done");
                            }
                        } else {
                            pw.println("Process was interrupted");
                        }
                        timeToShowResult = true;
                        pw.flush();
                    } else {

                        pw.println("Some validation errors have been detected. Synchronization cancelled.");
                        pw.flush();
                    }
                } finally {
                    // running is still true here unless cancel cleared it, so this message appears
                    // only for a user cancellation.
                    if (!running) {
                        pw.println("Process has been interrupted");
                    }
                    timeToShowResult = true;
                    running = false;
                }
            }
        });
        thread.start();
        return resultWriter.toString();
    }

    /**
     * Entries are matched by lower-cased name. For example, "Song.mp3" in the reference pairs with
     * "song.MP3" on the player. Any player entry left unmatched is deleted. Reference entries with
     * no match, or that are folders facing a plain file, are copied. Matching folder pairs are
     * synchronized recursively after all deletions and copies at this level.
     */
    private void synchronize(File refFile, File targetFile, PrintWriter pw, boolean checkOnly, long lastSyncTimestamp) {

        if (!running) {
            return;
        }
        HashMap<String, File> targetFiles = new HashMap<>();
        for(File file : targetFile.listFiles()) {
            targetFiles.put(file.getName().toLowerCase(), file);
        }

        if (!running) {
            return;
        }
        ArrayList<File> toBeAdded = new ArrayList<>();
        HashMap<File, File> toBeSynchronized = new HashMap<>();
        for(File file: refFile.listFiles()) {
            if (!running) {
                return;
            }
            // Removing the match leaves targetFiles holding only the player entries that have no
            // reference counterpart, which the deletion loop below then removes.
            File targetSubFile = targetFiles.remove(file.getName().toLowerCase());
            if (targetSubFile == null) {
                toBeAdded.add(file);
            } else {
                if (file.isDirectory() && targetSubFile.isDirectory()) {
                    toBeSynchronized.put(file, targetSubFile);
                } else if (file.isDirectory()) {
                    toBeAdded.add(file);
                } else {
                    // A plain file that already exists on the player is recopied only if it
                    // changed after the last sync; with lastSyncTimestamp 0, every such file is
                    // recopied.
                    if (file.lastModified() > lastSyncTimestamp) {
                        pw.println(file.getAbsolutePath() + " has changed since latest sync. Will be updated.");
                        toBeAdded.add(file);
                    }
                }
            }
        }
        if (!running) {
            return;
        }
        for(File file: targetFiles.values()) {
            deleteTree(file, pw, checkOnly);
        }

        if (!running) {
            return;
        }
        for(File file : toBeAdded) {
            // The copy is named with the reference entry's case, not the case of any player entry
            // it replaced.
            deepCopy(file, new File(targetFile, file.getName()), pw, checkOnly);
        }

        if (!running) {
            return;
        }
        for (Map.Entry<File, File> entry : toBeSynchronized.entrySet()) {
            synchronize(entry.getKey(), entry.getValue(), pw, checkOnly, lastSyncTimestamp);
        }
    }

    /**
     * Recursively recreates a reference entry on the player. A plain file in the way of a folder
     * is deleted first, missing folders are created with mkdirs, and files are copied one by one.
     * A failed copy is logged and flagged in copyFailed without stopping the rest.
     */
    private void deepCopy(File inputFile, File outputFile, PrintWriter pw, boolean checkOnly) {
        if (!running) {
            return;
        }
        // Hidden entries are never copied, matching the way FileTreeStats and checkFolderContent
        // leave them out of size and count checks.
        if (inputFile.isHidden()) {
            return;
        }
        if (inputFile.isDirectory()) {
            if (outputFile.exists() && !outputFile.isDirectory()) {
                pw.print(outputFile + " exist but is not a folder. ");
                if (!checkOnly) {
                    outputFile.delete();
                    pw.println("Deleted.");
                } else {
                    pw.println("Will be deleted. at next sync");
                }
            }
            if (!outputFile.exists()) {
                pw.print("Creation of the folder " + outputFile + " ");
                if (!checkOnly) {
                    outputFile.mkdirs();
                    pw.println("done.");
                } else {
                    pw.println("will be done at next sync.");
                }
            }
            for (File file : inputFile.listFiles()) {
                deepCopy(file, new File(outputFile, file.getName()), pw, checkOnly);
            }
        } else {
            pw.print("Copy of the file " + outputFile);
            if (!checkOnly) {
                try {
                    copyFile(inputFile, outputFile);
                    pw.println(" succeded");
                } catch (Throwable t) {
                    pw.println(" failed : " + t);
                    copyFailed = true;
                }
            } else {
                pw.println(" will be done at next sync");
            }
        }
    }

    /**
     * Copies byte by byte through 4096-byte buffered streams. The nested finally blocks close the
     * output stream before the input stream, and still close both when reading or writing throws.
     */
    private void copyFile(File sourceFile, File targetFile) throws IOException {
        if (sourceFile.isHidden()) {
            return;
        }
        BufferedInputStream bis  = new BufferedInputStream(new FileInputStream(sourceFile), 4096);
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFile), 4096);
            try {
                int theChar;
                while((theChar = bis.read()) != -1) {
                    bos.write(theChar);
                }
            } finally {
                bos.close();
            }
        } finally {
            bis.close();
        }
    }

    /**
     * Children are deleted before their folder because File.delete fails on a non-empty directory.
     * In check-only mode the same walk only prints what would be deleted.
     */
    private void deleteTree(File file, PrintWriter pw, boolean checkOnly) {
        if (file.isDirectory()) {
            for(File subFile : file.listFiles()) {
                deleteTree(subFile, pw, checkOnly);
            }
        }
        pw.print("Deletion of " + file);
        if (!checkOnly) {
            if (file.delete()) {
                pw.println(" succeeded");
            } else {
                pw.println(" failed");
            }
        } else {
            pw.println(" will be done at next sync");
        }
    }

    /**
     * Runs the checks in order and adds up their error counts, printing "Interrupted by user" and
     * returning false at any checkpoint where running has gone false. Any error blocks
     * synchronization.
     */
    private boolean validate(File refFile, File targetFile, PrintWriter pw) {
        if (!running) {
            pw.println("Interrupted by user");
            return false;
        }
        pw.println("Validation");
        int errors = 0;
        if (!running) {
            pw.println("Interrupted by user");
            return false;
        }
        errors += checkFolders(refFile, targetFile, pw);
        if (!running) {
            pw.println("Interrupted by user");
            return false;
        }
        errors += checkFolderDependencies(refFile, targetFile, pw);
        if (!running) {
            pw.println("Interrupted by user");
            return false;
        }
        // Sizes are measured on the reference tree only, with hidden entries left out, as an
        // estimate of what the player will hold after the sync.
        FileTreeStats stats = new FileTreeStats();
        FileTreeStats.computeTreeStats(refFile, stats);
        if (!running) {
            pw.println("Interrupted by user");
            return false;
        }
        pw.println("Statistics of the reference folder follow :");
        pw.println(stats.toString());
        // The tree must fit in 95% of the declared size; for playerSize 1,000,000,000, more than
        // 950,000,000 bytes of block-rounded usage counts as one error.
        if (stats.getSizeOnDisk() > 0.95 * playerSize) {
            ++errors;
            pw.println("!!! You are attempting to put more data on the player than the size you declared for it");
        } else {
            pw.println("The size you declared for the player is large enough to hold the data in the reference folder");
        }

        if (!running) {
            pw.println("Interrupted by user");
            return false;
        }
        pw.println();

        // The per-folder count checks run only when the path, nesting and size checks all passed.
        if (errors == 0) {
            errors += checkFolderContent(refFile, true, pw);
        }
        if (!running) {
            pw.println("Interrupted by user");
            return false;
        }
        if (errors != 0) {
            pw.println(errors + " vallidation error(s) found. Synchronization cancelled. Please fix the errors first.");
        }
        return errors == 0;
    }

    /**
     * Counts the visible entries of a folder, both files and subfolders. The root may hold up to
     * MAX_FOLDERS_AT_ROOT entries and any other folder up to MAX_FILES_PER_FOLDER. For example, a
     * root with 10 visible entries adds one error in limited mode. A folder found below the first
     * level is an error unless allowNestedFolders is set.
     */
    private int checkFolderContent(File file, boolean isRoot, PrintWriter pw) {
        int errors = 0;
        int size = 0;
        for(File subFile : file.listFiles()) {
            if (!subFile.isHidden()) {
                ++size;
                if (subFile.isDirectory()) {
                    if (isRoot || allowNestedFolders) {
                        errors += checkFolderContent(subFile, false, pw);
                    } else {
                        ++errors;
                        pw.println("!!! " + subFile.getAbsoluteFile() + " is a nested folder. Would break your limited player's file system !");
                    }
                }
            }
        }
        if (isRoot) {
            if (size > MAX_FOLDERS_AT_ROOT) {
                ++errors;
                pw.println("!!! " + file.getAbsoluteFile() + " contains more than " + MAX_FOLDERS_AT_ROOT + " files or folder. Would break your limited player's file system !");
            }
        } else {
            if (size > MAX_FILES_PER_FOLDER) {
                ++errors;
                pw.println("!!! " + file.getAbsoluteFile() + " contains more than " + MAX_FILES_PER_FOLDER + " files or folders. Would break your limited player's file system !");
            }
        }
        return errors;
    }

    /**
     * Walks up f2's parent chain until it equals f1 or runs out. For example, f1 "/a" and f2
     * "/a/b/c" go through "/a/b" to "/a" and return true. The comparison uses the paths exactly as
     * given, and equal paths count as inside.
     */
    private boolean isFile2InsideFile1(File f1, File f2) {
        if (f2.equals(f1)) {
            return true;
        }
        f2 = f2.getParentFile();
        if (f2 == null) {
            return false;
        }
        return isFile2InsideFile1(f1, f2);
    }

    private int checkFolderDependencies(File refFile, File targetFile, PrintWriter pw) {
        int errors = 0;
        if (isFile2InsideFile1(refFile, targetFile)) {
            ++errors;
            pw.println("!!! The player root may not be a sub-folder of the reference folder");
        }
        // Both directions are checked, so identical reference and player paths produce two errors.
        if (isFile2InsideFile1(targetFile, refFile)) {
            ++errors;
            pw.println("!!! The reference folder may not be a sub-folder of the player root");
        }
        return errors;
    }

    private int checkFolders(File refFile, File targetFile, PrintWriter pw) {
        int errors = 0;
        if (!refFile.exists()) {
            ++errors;
            pw.println("!!! The reference folder does not exist");
        } else if (!refFile.isDirectory()) {
            ++errors;
            pw.println("!!! The path you mentionned for reference folder is not a folder");
        }
        if (!targetFile.exists()) {
            ++errors;
            pw.println("!!! The player root does not exist. Is it connected and mounted. Can you see its content in an explorer ?");
        } else if (!targetFile.isDirectory()) {
            ++errors;
            pw.println("!!! The path you mentionned for player root is not a folder");
        }
        return errors;
    }

    /**
     * Blocks the calling thread until the worker has passed its next running check and finished
     * its finally block.
     */
    public void cancel() {
        running = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isTimeToShowResult() {
        return timeToShowResult;
    }

    public String getResult() {
        return resultWriter.toString();
    }

    public boolean isLastTimestampUpdateRequired() {
        return lastTimestampUpdateRequired;
    }

    /**
     * Clears the flag until the refresher or the worker next sets it, so the caller can skip
     * redisplaying output it has already shown.
     */
    public void markResultsAreDisplayed() {
        this.timeToShowResult = false;
    }
}
