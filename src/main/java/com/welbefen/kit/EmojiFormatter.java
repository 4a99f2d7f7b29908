package com.welbefen.kit;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.welbefen.kit.internal.common.bean.im.ConversationSmiley;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Smileys in message text. A smiley travels as its key, a readable name in brackets such as
 * "[smile]"; on screen the key is drawn as the drawable "mx_smiley_&lt;name&gt;" of this package
 * (looked up by name, so a smiley without a drawable stays plain text). smileyPages holds the
 * smiley panel: pages of 20 smileys, each ending with the delete entry (mx_del_btn).
 */
public class EmojiFormatter {

    private static final String[] SMILEY_NAMES = {
            "smile", "laugh", "grin", "wink", "blush", "cool", "kiss", "love",
            "surprised", "thinking", "sad", "cry", "angry", "sleepy", "sick", "shy",
            "proud", "awkward", "sweat", "bye", "ok", "thumbs_up", "thumbs_down", "clap",
            "handshake", "pray", "strong", "victory", "heart", "broken_heart", "rose", "gift",
            "cake", "coffee", "beer", "sun", "moon", "star", "bomb", "pig"
    };

    private static final int SMILEYS_PER_PAGE = 20;

    private static final Pattern KEY_PATTERN = Pattern.compile("\\[[a-z_]+\\]");

    private static EmojiFormatter instance;

    /**
     * Key to drawable id, in panel order; only smileys whose drawable exists.
     */
    private final Map<String, Integer> smileys = new LinkedHashMap<String, Integer>();

    public List<List<ConversationSmiley>> smileyPages = new ArrayList<List<ConversationSmiley>>();

    private EmojiFormatter(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        for (String name : SMILEY_NAMES) {
            int id = appContext.getResources().getIdentifier("mx_smiley_" + name, "drawable", appContext.getPackageName());
            if (id != 0) {
                smileys.put("[" + name + "]", id);
            }
        }
        List<ConversationSmiley> page = null;
        for (Map.Entry<String, Integer> entry : smileys.entrySet()) {
            if (page == null) {
                page = new ArrayList<ConversationSmiley>();
            }
            page.add(new ConversationSmiley(entry.getValue(), entry.getKey()));
            if (page.size() == SMILEYS_PER_PAGE) {
                page.add(new ConversationSmiley(R.drawable.mx_del_btn, ""));
                smileyPages.add(page);
                page = null;
            }
        }
        if (page != null) {
            page.add(new ConversationSmiley(R.drawable.mx_del_btn, ""));
            smileyPages.add(page);
        }
    }

    /**
     * Builds the smiley table; MXKit.init calls it once.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null) {
            instance = new EmojiFormatter(context);
        }
    }

    public static synchronized EmojiFormatter getInstance(Context context) {
        initialize(context);
        return instance;
    }

    /**
     * Start of the smiley key that ends the text, or -1 when the text does not end with one.
     */
    public int findSmileyStart(String text) {
        if (text == null || !text.endsWith("]")) {
            return -1;
        }
        int start = text.lastIndexOf('[');
        if (start == -1) {
            return -1;
        }
        return smileys.containsKey(text.substring(start)) ? start : -1;
    }

    /**
     * The key drawn as its smiley, to insert into an input field.
     */
    public SpannableString buildSmileySpan(Context context, int imageId, String key) {
        SpannableString spannable = new SpannableString(key);
        Drawable drawable = context.getResources().getDrawable(imageId);
        int size = (int) (20 * context.getResources().getDisplayMetrics().density);
        drawable.setBounds(0, 0, size, size);
        spannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), 0, key.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    public SpannableString createSmileySpan(Context context, int imageId, String key) {
        return buildSmileySpan(context, imageId, key);
    }

    /**
     * Draws every smiley key of the text as its smiley (in place) and returns the text.
     */
    public SpannableStringBuilder formatEmoji(Context context, SpannableStringBuilder text) {
        return formatEmojiScaled(context, text, 1f);
    }

    public SpannableStringBuilder format(Context context, SpannableStringBuilder text) {
        return formatEmoji(context, text);
    }

    /**
     * As formatEmoji, with the smileys drawn at the given scale of the normal size.
     */
    public SpannableStringBuilder formatEmojiScaled(Context context, Spannable text, float scale) {
        SpannableStringBuilder builder = text instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
        Matcher matcher = KEY_PATTERN.matcher(builder.toString());
        int size = (int) (20 * scale * context.getResources().getDisplayMetrics().density);
        while (matcher.find()) {
            Integer imageId = smileys.get(matcher.group());
            if (imageId == null) {
                continue;
            }
            Drawable drawable = context.getResources().getDrawable(imageId);
            drawable.setBounds(0, 0, size, size);
            builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), matcher.start(), matcher.end(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }

    /**
     * The text for places that cannot draw smileys (share descriptions, HTML): the keys are
     * readable names, so it is the text itself.
     */
    public String toDisplayText(String text) {
        return text;
    }

    public String format(String text) {
        return toDisplayText(text);
    }

    /**
     * Pastes the text at the cursor (over a selection) with its smileys drawn.
     */
    public void pasteText(Context context, EditText editText, String text) {
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        editText.getText().replace(start, end, formatEmoji(context, new SpannableStringBuilder(text)));
    }
}
