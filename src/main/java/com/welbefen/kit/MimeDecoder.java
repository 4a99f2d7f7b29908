package com.welbefen.kit;

import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MIME helpers: the content type of a file name (by its extension), and the decoding of
 * RFC 2047 encoded words ("=?charset?B|Q?text?=") in mail header values such as attachment
 * names.
 */
public class MimeDecoder {

    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=");

    /**
     * The content type for the file name's extension; "application/octet-stream" when unknown.
     */
    public static String getMimeType(String fileName) {
        String type = getMimeTypeFromName(fileName);
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * The content type for the file name's extension, or null when unknown.
     */
    public static String getMimeTypeFromName(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        String extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * The text with its encoded words decoded; whitespace between two encoded words is dropped.
     * Null stays null; a word in an unknown charset stays as it is.
     */
    public static String decode(String text) {
        if (text == null || text.indexOf("=?") < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        Matcher matcher = ENCODED_WORD.matcher(text);
        int last = 0;
        boolean lastWasWord = false;
        while (matcher.find()) {
            String between = text.substring(last, matcher.start());
            if (!(lastWasWord && between.trim().length() == 0)) {
                sb.append(between);
            }
            String decoded = decodeWord(matcher.group(1), matcher.group(2), matcher.group(3));
            sb.append(decoded != null ? decoded : matcher.group());
            last = matcher.end();
            lastWasWord = true;
        }
        sb.append(text.substring(last));
        return sb.toString();
    }

    private static String decodeWord(String charset, String encoding, String encoded) {
        try {
            byte[] bytes;
            if ("B".equalsIgnoreCase(encoding)) {
                bytes = Base64.decode(encoded, Base64.DEFAULT);
            } else {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int i = 0; i < encoded.length(); i++) {
                    char c = encoded.charAt(i);
                    if (c == '_') {
                        out.write(' ');
                    } else if (c == '=' && i + 2 < encoded.length()) {
                        out.write(Integer.parseInt(encoded.substring(i + 1, i + 3), 16));
                        i += 2;
                    } else {
                        out.write(c);
                    }
                }
                bytes = out.toByteArray();
            }
            return new String(bytes, charset);
        } catch (UnsupportedEncodingException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
