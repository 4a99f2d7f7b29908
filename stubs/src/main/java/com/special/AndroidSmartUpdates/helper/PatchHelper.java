/*
 * Stand-in for AndroidSmartUpdates' com.special.AndroidSmartUpdates.helper.PatchHelper, which no registry
 * serves (the original applies the patch in native code). It keeps the one call the kit makes and applies
 * the bsdiff patch with io.sigpipe:jbsdiff.
 */
package com.special.AndroidSmartUpdates.helper;

import android.content.Context;

import io.sigpipe.jbsdiff.Patch;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

public class PatchHelper {

    /**
     * The patch is applied in Java, so nothing from the context is needed.
     */
    public PatchHelper(Context context) {
    }

    /**
     * Applies the bsdiff patch in patchFile to oldFile and writes the result to outFile.
     * Returns outFile when the new file was written, or null when the patch could not be applied
     * (a missing file, or a patch that is not a bsdiff patch of oldFile).
     */
    public String applyPatch(String patchFile, String outFile, String oldFile) {
        try {
            byte[] oldBytes = Files.readAllBytes(new File(oldFile).toPath());
            byte[] patchBytes = Files.readAllBytes(new File(patchFile).toPath());
            try (OutputStream out = new FileOutputStream(outFile)) {
                Patch.patch(oldBytes, patchBytes, out);
            }
            return outFile;
        } catch (Exception e) {
            e.printStackTrace();
            new File(outFile).delete();
            return null;
        }
    }
}
