/*
 * Walks a folder tree depth-first and adds, into one shared stats object, the number of files and
 * folders, their summed byte lengths, and each entry's length rounded up to whole 4096-byte
 * blocks. It then renders the totals as a text report. Hidden entries, and everything under a
 * hidden folder, are skipped.
 */
package be.lorlalia.mp4;

import java.io.File;

public class FileTreeStats {
    private int fileCount = 0;
    private int folderCount = 0;
    private long size = 0;
    private long sizeOnDisk = 0;
    private final int blockSize = 4096;
    private final boolean includeHiddenFiles = false;


    public static void computeTreeStats(File folder, FileTreeStats folderStats) {
        if (!folder.isDirectory()) {
            return;
        }
        int blockSize = folderStats.blockSize;
        File[] files = folder.listFiles();
        for (File file : files) {
            if (!folderStats.includeHiddenFiles && file.isHidden()) {
                continue;
            }
            long fileSize = file.length();
            folderStats.size += fileSize;
            // Integer ceiling division: a 5000-byte file gives (5000 + 4095) / 4096 = 2 blocks, so
            // 8192 bytes on disk, while an empty file gives 0 blocks.
            long blockCount = (fileSize + blockSize - 1) / blockSize;
            folderStats.sizeOnDisk += blockCount * blockSize;
            if (file.isDirectory()) {
                folderStats.folderCount++;
                computeTreeStats(file, folderStats);
            } else {
                folderStats.fileCount++;
            }
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("This folder tree contains :\n");
        sb.append(folderCount + " folders\n");
        sb.append(fileCount + " common files\n");
        sb.append(size + " bytes of data (=" + (size / (1024.0 * 1024.0 * 1024.0)) + " GB)\n");
        sb.append(sizeOnDisk + " bytes of disk usage considering blockSize is " + blockSize + " (=" + (sizeOnDisk / (1024.0 * 1024.0 * 1024.0)) + " GB)\n");
        return sb.toString();
    }

    public long getSizeOnDisk() {
        return sizeOnDisk;
    }
}
