/*
 * Small file helpers that never pass an IOException to the caller: each I/O failure is logged
 * under the TTPFileUtils tag and turned into a neutral result.
 */
package com.privotec.ttplugins.ttpcore.common;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class TTPFileUtils {
    private static final String TAG = "TTPFileUtils";

    /**
     * True when the directory already exists or could be created along with any missing parents;
     * false when a plain file holds the path or creation fails.
     */
    public boolean makeDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public void appendLine(String path, String line) {
        // Opens in append mode, so each call adds one line ending in \n to the end of the file and
        // creates the file if it is absent; the writer is closed even when a write fails.
        try (FileWriter writer = new FileWriter(path, StandardCharsets.UTF_8, true)) {
            writer.write(line);
            writer.write("\n");
        } catch (IOException e) {
            Log.e(TAG, "appendLine: " + e.getMessage());
        }
    }

    /**
     * Reads the whole file as UTF-8; a missing or unreadable file gives the empty string, which
     * callers can't tell from an empty file.
     */
    public String getStringFromFile(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "getStringFromFile: " + e.getMessage());
            return "";
        }
    }
}
