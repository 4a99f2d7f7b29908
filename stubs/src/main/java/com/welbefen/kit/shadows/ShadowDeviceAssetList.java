/*
 * Stands for a device's AssetManager.list under Robolectric (the tests' and the start's device).
 * Robolectric 4.18.1 lists every file below a folder ("handbook/plugin.properties",
 * "handbook/www/index.html"); a device lists the folder's children ("handbook"), each once.
 * Registered in the tests' robolectric.properties and in the example host's HostRun.
 */
package com.welbefen.kit.shadows;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowDeviceAssetList extends ShadowArscAssetManager14 {

    @Implementation(minSdk = 28)
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] files = ShadowArscAssetManager10.nativeList(ptr, path);
        if (files == null) {
            return null;
        }
        Set<String> children = new LinkedHashSet<>();
        for (String file : files) {
            children.add(file.split("/", 2)[0]);
        }
        return children.toArray(new String[0]);
    }
}
