/*
 * Unpacks every entry of a zip file into the directory that contains it, creating folders as
 * needed, and then deletes the zip. The constructor only records the file, and extract does all
 * the work in one pass over a ZipInputStream, copying each file entry through an 8 KB buffer.
 */
package com.garralia.cuteandpaste.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** Extracts a content-pack zip into the folder that holds it, then deletes the zip. */
public class ZipExtractor {
    private final File zipFile;

    public ZipExtractor(Context context, File zipFile) {
        this.zipFile = zipFile;
    }

    public void extract() {
        File target = zipFile.getParentFile();
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buf = new byte[8192];
            while ((entry = zin.getNextEntry()) != null) {
                File out = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // A file entry can come before any entry for its folder, so the parent folders are
                // made here as well.
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    int len;
                    // read stops at the end of the current entry and returns -1 there, which ends
                    // the copy for that entry.
                    while ((len = zin.read(buf)) > 0) {
                        os.write(buf, 0, len);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs after the stream is closed, even when extraction failed, because the catch
        // above swallows the exception.
        zipFile.delete();
    }
}
