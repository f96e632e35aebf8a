/*
 * Copies, moves, recursively deletes and fully reads files through java.io. The File and path copy
 * overloads open the source and hand it to one of two stream-copy routines, which create the
 * target's directories and write in 1 KB chunks. Failures are printed and turned into a null or
 * false result instead of being thrown, so callers must check what comes back.
 */
package com.rallavio.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileHelper {

    /**
     * Works depth-first because File.delete fails on a non-empty directory; the delete inside the
     * loop only succeeds once the last child is gone.
     */
    public static void deleteWithSub(File dirOrFile) {
        if (dirOrFile.isDirectory()) {
            File[] files = dirOrFile.listFiles();
            // A null from listFiles (an I/O error) and an empty directory both fall through to a
            // single delete attempt.
            if (files != null && files.length > 0) {
                for (File subFile : files) {
                    deleteWithSub(subFile);
                    dirOrFile.delete();
                }

            } else {
                dirOrFile.delete();
            }
        } else {
            dirOrFile.delete();
        }
    }

    public static void deleteWithSub(String filepath) {
        deleteWithSub(new File(filepath));
    }

    /**
     * Returns null for a null or missing source, otherwise whatever the stream overload returns:
     * the target, or null on failure.
     */
    public static File doFileCopy(File source_file, File target_file) {
        if (source_file == null || !source_file.exists()) {
            return null;
        }

        File rv = null;
        try {
            File parent = target_file.getParentFile();
            // FileOutputStream does not create missing directories, so the parent chain is made
            // first.
            if (!parent.exists()) {
                parent.mkdirs();
            }
            FileInputStream in = new FileInputStream(source_file);
            rv = doFileCopy(in, target_file);
            in.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rv;
    }

    public static File doFileCopy(InputStream inputStream, File target_file) {
        if (inputStream == null || target_file == null)
            return null;

        try {
            File parent = target_file.getParentFile();
            if (!parent.exists()) {
                parent.mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(target_file);
            byte[] by = new byte[1024];
            int count = -1;
            // read returns -1 at end of stream, which stops the loop; a 2500-byte source is
            // written as 1024, 1024 and 452 bytes.
            while ((count = inputStream.read(by)) > 0) {
                fos.write(by, 0, count);
            }
            fos.flush();
            fos.close();
            return target_file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File doFileCopy(InputStream inputStream, String targetPath, String targetName) {
        try {
            FileOutputStream fos;
            File targetDir = new File(targetPath);
            // mkdirs returns false for an existing directory; that result is ignored, so an
            // existing directory is fine.
            targetDir.mkdirs();
            File target = new File(targetDir, targetName);

            fos = new FileOutputStream(target);
            byte[] by = new byte[1024];
            int count = -1;
            while ((count = inputStream.read(by)) > 0) {
                fos.write(by, 0, count);
            }
            fos.close();
            return target;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static File doFileCopy(String source, String target) {
        File source_file = new File(source);
        File target_file = new File(target);

        return doFileCopy(source_file, target_file);
    }

    /**
     * A missing source surfaces as FileNotFoundException and yields null; the source is closed
     * again after the copy.
     */
    public static File doFileCopy(String source, String targetPath, String targetName) {
        try (FileInputStream in = new FileInputStream(source)) {
            return doFileCopy(in, targetPath, targetName);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false when either file is null or the source is missing. Otherwise the target's
     * parent is created, and with create_new an existing target is deleted first, because renameTo
     * may refuse to overwrite. The result is renameTo's own boolean, which can be false, for
     * example across file systems.
     */
    public static boolean doFileMove(File source_file, File target_file, boolean create_new) {
        try {
            if (source_file == null || target_file == null
                    || source_file != null && !source_file.exists()) {
                return false;
            }

            File target_dir = target_file.getParentFile();
            if (target_dir != null && !target_dir.exists()) {
                target_dir.mkdirs();
            }

            if (create_new && target_file.exists()) {
                target_file.delete();
            }

            return source_file.renameTo(target_file);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Always replaces an existing target.
     */
    public static boolean doMoveFile(File source_file, File target_file) {
        return doFileMove(source_file, target_file, true);
    }

    public static byte[] readFile(File file) {
        byte[] data;
        if (!file.exists()) {
            return null;
        }

        // The buffer is sized from the file length cast to int and filled by a single read call.
        // If that read throws, the trace is printed and the buffer is still returned, zero-filled
        // where nothing was read.
        data = new byte[(int) file.length()];
        try (FileInputStream fis = new FileInputStream(file)) {
            fis.read(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }
}
