package com.bravetro.android.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {
    /**
     * The result keeps the last separator, e.g. "/a/b.txt" gives "/b.txt", so the single-file
     * entry name starts with a separator.
     */
    public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf(File.separator));
    }

    /**
     * Zip file or directory.
     *
     * @param path    source complete path
     * @param zipPath output zip complete path
     * @return true if zip successful
     */
    public static boolean zipFile(String path, String zipPath) {
        // Source path to zip
        File sourceFile = new File(path);
        try {
            // Output name
            FileOutputStream fos = new FileOutputStream(zipPath);
            ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fos));

            if (sourceFile.isDirectory()) {
                // Zip a directory
                zipDirectory(zipOut, sourceFile, sourceFile.getParent().length());
            } else {
                zipFile(zipOut, path, getFileName(path));
            }
            // Closing the zip stream finishes the archive and closes the file stream under it.
            zipOut.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Zip directory.
     *
     * @param zipOut         stream to zip
     * @param sourceFile     file
     * @param cutEnd         length of the path prefix cut from each entry name
     * @throws IOException on zip failure
     */
    private static void zipDirectory(ZipOutputStream zipOut, File sourceFile, int cutEnd) throws IOException {
        // Walks subfolders depth-first; only files get entries, so empty directories leave nothing
        // in the archive.
        File[] files = sourceFile.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {

                // Zip the subfolder
                zipDirectory(zipOut, file, cutEnd);

            } else {

                String unmodifiedFilePath = file.getPath();
                // The same cutEnd is passed at every level, so names keep the full path below the
                // top directory's parent.
                String relativePath = unmodifiedFilePath.substring(cutEnd);
                zipFile(zipOut, unmodifiedFilePath, relativePath);
            }
        }
    }

    /**
     * Writes one file into the archive under the given entry name.
     */
    private static void zipFile(ZipOutputStream zipOut, String filePath, String entryName) throws IOException {
        byte data[] = new byte[2048];
        FileInputStream fi = new FileInputStream(filePath);
        BufferedInputStream origin = new BufferedInputStream(fi, 2048);
        try {
            ZipEntry entry = new ZipEntry(entryName);
            zipOut.putNextEntry(entry);
            int count;
            // read returns -1 at end of file; the last chunk may be shorter than 2048, so only
            // count bytes are written.
            while ((count = origin.read(data, 0, 2048)) != -1) {
                zipOut.write(data, 0, count);
            }
        } finally {
            origin.close();
        }
    }
}
