package com.welbefen.kit;

import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Text helpers. Message bodies arrive as HTML when they hold links (anchor tags) and as plain
 * text otherwise; the views show them through Html.fromHtml.
 */
public class StringUtils {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");

    /**
     * An 11-digit mainland China mobile number (1, then 3 to 9, then nine digits).
     */
    private static final Pattern CHINA_MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern LOGIN_NAME = Pattern.compile("^[A-Za-z0-9_.\\-]+$");

    private static final Pattern LINK = Pattern.compile("<a\\s[^>]*href", Pattern.CASE_INSENSITIVE);

    public static boolean isEmail(String text) {
        return text != null && EMAIL.matcher(text.trim()).matches();
    }

    public static boolean isChinaMobile(String number) {
        return number != null && CHINA_MOBILE.matcher(number.trim()).matches();
    }

    public static boolean isDigits(String text) {
        return text != null && text.length() > 0 && TextUtils.isDigitsOnly(text);
    }

    /**
     * Letters, digits, '_', '.' and '-' only.
     */
    public static boolean isValidLoginName(String text) {
        return text != null && LOGIN_NAME.matcher(text).matches();
    }

    /**
     * The upper-case first letter of a pinyin text, used as the index letter of sorted lists;
     * "#" for anything else.
     */
    public static String getFirstLetter(String pinyin) {
        if (pinyin == null || pinyin.length() == 0) {
            return "#";
        }
        char c = Character.toUpperCase(pinyin.charAt(0));
        if (c >= 'A' && c <= 'Z') {
            return String.valueOf(c);
        }
        return "#";
    }

    /**
     * Whether an HTML body holds a link.
     */
    public static boolean containsLink(String html) {
        return html != null && LINK.matcher(html).find();
    }

    /**
     * Plain text shown as HTML: the special characters escaped and line breaks kept.
     */
    public static String textToHtml(String text) {
        if (text == null) {
            return null;
        }
        return escapeHtml(text).replace("\r\n", "<br/>").replace("\n", "<br/>");
    }

    public static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        return TextUtils.htmlEncode(text);
    }

    /**
     * The text of an HTML body without its tags (links become their text).
     */
    public static String linkToPlainText(String html) {
        if (html == null) {
            return null;
        }
        return Html.fromHtml(html).toString();
    }

    public static String stripHtml(String html) {
        return linkToPlainText(html);
    }

    public static List<String> toList(String[] items) {
        return new ArrayList<String>(Arrays.asList(items));
    }

    /**
     * The items joined by commas, as the id lists are stored.
     */
    public static String joinList(List<?> items) {
        return TextUtils.join(",", items);
    }

    public static String joinJsonArray(JSONArray array, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < array.length(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(array.opt(i));
        }
        return sb.toString();
    }

    /**
     * A query parameter of a URL, or null.
     */
    public static String getQueryParam(String url, String name) {
        try {
            return Uri.parse(url).getQueryParameter(name);
        } catch (Exception e) {
            return null;
        }
    }
}
