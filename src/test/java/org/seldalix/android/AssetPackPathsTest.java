/*
 * Checks AssetPackPaths.resolve(extractedRoot, mainApk, patchApk). It returns the extracted folder
 * when that folder holds 00_pack.txt. Otherwise it returns the first of main and then patch whose
 * archive has a file entry assets/00_pack.txt. If neither qualifies, it returns null.
 */
package org.seldalix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The asset-pack root the engine asks for. */
public class AssetPackPathsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes a zip with the given name into the temp folder, holding one empty entry, so each case
     * controls both the file name and whether the marker entry exists.
     */
    private String archive(String name, String entry) throws Exception {
        File file = new File(tmp.getRoot(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.closeEntry();
        }
        return file.getAbsolutePath();
    }

    @Test
    public void extractedRootWinsThenMainBeforePatch() throws Exception {
        File root = tmp.newFolder("extracted");
        String main = archive("main.apk", "assets/00_pack.txt");
        String patch = archive("patch.apk", "assets/00_pack.txt");
        String empty = tmp.newFolder("empty").getPath();

        // The root has no marker yet and both archives qualify, so main is chosen over patch.
        assertEquals(main, AssetPackPaths.resolve(root.getPath(), main, patch));
        new File(root, "00_pack.txt").createNewFile();
        assertEquals(root.getAbsolutePath(), AssetPackPaths.resolve(root.getPath(), main, patch));
        // A null main is skipped, and a folder without the marker does not count.
        assertEquals(patch, AssetPackPaths.resolve(empty, null, patch));
    }

    @Test
    public void otherNamesAndMarkerDirectoriesDoNotCount() throws Exception {
        String zipName = archive("main.zip", "assets/00_pack.txt");
        String upperCase = archive("main.APK", "assets/00_pack.txt");
        // The trailing slash makes the entry a directory, which must not count as the marker.
        String markerDir = archive("patch.apk", "assets/00_pack.txt/");
        String noMarker = archive("other.apk", "assets/other.txt");

        // A .zip name and a directory entry both fail, so even with a null root nothing resolves.
        assertNull(AssetPackPaths.resolve(null, zipName, markerDir));
        // An upper-case .APK is rejected although its marker entry is real. The temp root itself
        // holds no 00_pack.txt.
        assertNull(AssetPackPaths.resolve(tmp.getRoot().getPath(), upperCase, noMarker));
    }
}
