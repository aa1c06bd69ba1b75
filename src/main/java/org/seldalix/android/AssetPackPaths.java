/*
 * Finds the base content of a Play asset pack, checking candidates in a fixed order. An extracted
 * directory holding the marker file wins first. After that come the main and then the patch
 * archive path, each of which must be an existing .apk containing the marker. When no candidate
 * qualifies the result is null.
 */
package org.seldalix.android;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/* Helpers for locating the Play asset-pack base root */
final class AssetPackPaths {

    /* Selects either the extracted root or APK that contains `00_pack.txt` */
    public static String resolve(
        String extractedRoot, String mainObbName, String patchObbName)
    {
        // A null root or a directory without the marker file falls through to the archive checks
        // instead of failing.
        if (extractedRoot != null) {
            File root = new File(extractedRoot);
            if (root.isDirectory() && new File(root, "00_pack.txt").isFile()) {
                return root.getAbsolutePath();
            }
        }

        // Main comes before patch, so if both archives carry the marker, the main path is
        // returned.
        String[] archives = new String[] { mainObbName, patchObbName };
        for (String archivePath : archives) {
            // Null paths, names not ending in .apk and paths that are not regular files are
            // skipped without being opened.
            if (archivePath == null
                || !archivePath.endsWith(".apk")
                || !new File(archivePath).isFile())
            {
                continue;
            }

            // If an archive cannot be opened or read, the IOException is swallowed and the next
            // path is tried; try-with-resources closes the zip on every exit.
            try (ZipFile archive = new ZipFile(archivePath)) {
                ZipEntry marker = archive.getEntry("assets/00_pack.txt");
                if (marker != null && !marker.isDirectory()) {
                    return new File(archivePath).getAbsolutePath();
                }
            }
            catch (IOException ignored) {
            }
        }

        return null;
    }

    public AssetPackPaths() {}
}
