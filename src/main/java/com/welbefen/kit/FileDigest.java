package com.welbefen.kit;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests of files, as lower-case hex, to check downloads against the digest the server
 * gives.
 */
public class FileDigest {

    public static String getFileMD5(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        } finally {
            in.close();
        }
        return ChecksumUtil.toHex(digest.digest());
    }

    /**
     * The same MD5 digest, under the name the upgrade helpers use.
     */
    public static String getDigest(File file) throws IOException {
        return getFileMD5(file);
    }
}
