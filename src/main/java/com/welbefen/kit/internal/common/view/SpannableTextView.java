/*
 * Renders an HTML string as tappable text. setText(String) parses the HTML and turns each URLSpan,
 * whether it came from the markup or from LinkUtils.addLinks, into a colored, non-underlined
 * UrlClickableSpan, then applies scaled emoji. A shared ClickableMovementMethod handles touches: a
 * tap on a link runs that span, and any other tap runs the listener stored by setOnClickListener
 * instead of going through the normal View click path. UrlClickableSpan sends "#users", "#topics"
 * and "#groups" URLs to in-app screens and other URLs to mail or view intents. A static
 * suppressClick flag is set by long clicks and context menus and makes the next tap do nothing;
 * being static, it is shared by every instance.
 */
package com.welbefen.kit.internal.common.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Browser;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.MovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.UiHelper;
import com.welbefen.kit.EmojiFormatter;
import com.welbefen.kit.LinkUtils;
import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.ModuleLicenseChecker;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.internal.circle.TopicsDetailActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.ui.widget.MXVariableTextView;

public class SpannableTextView extends MXVariableTextView {

    /**
     * ARGB color given to every link span through ForegroundColorSpan.
     */
    private int linkColor = 0xFF576B95;

    private Context mContext;

    /**
     * Not handed to View; only ClickableMovementMethod calls it, through getUserClickListener.
     */
    private View.OnClickListener clickListener = null;

    private OnLayoutListener layoutListener;

    // Set by a long click or context menu so that the click that follows is ignored.
    private static boolean suppressClick = false;

    /**
     * strippedText is the HTML-free text of the last non-empty body, htmlText is the raw body last
     * passed (even an empty one), and plainText, when set, overrides getPlainText.
     */
    private String strippedText;
    private String htmlText;
    private String plainText;

    public SpannableTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void setRichText(String text) {
        // Newlines are removed rather than turned into spaces, so the text on both sides of a
        // break joins directly.
        this.setText(text.replaceAll("\n",""));
    }

    public void setUnRichText(String text) {
        // Newlines become <br/> so they survive HTML parsing as line breaks.
        this.setText(text.replaceAll("\n", "<br/>"));
    }

    public String getStrippedText() {
        return strippedText;
    }

    public void setPlainText(String text) {
        plainText = text;
    }

    public void setText(String body) {
        htmlText = body;
        // A null or empty body returns early: the view keeps its previous text and strippedText
        // keeps its previous value, while htmlText is already updated.
        if (body == null || "".equals(body)) {
            return;
        }

        CharSequence stripped = Html.fromHtml(body);
        strippedText = stripped.toString();
        int length = stripped.length();

        if (stripped instanceof Spannable) {
            Spannable spannable = (Spannable) stripped;
            URLSpan[] spans = spannable.getSpans(0, length, URLSpan.class);

            // Calls the CharSequence overload; the buffer is then built from the text the view now
            // holds, not from stripped.
            setText(stripped);
            SpannableString buffer = new SpannableString(this.getText());

            for (URLSpan span : spans) {
                UrlClickableSpan clickSpan = new UrlClickableSpan(span.getURL());
                // Offsets come from the parsed spannable and are applied to the buffer, which
                // relies on both holding the same text.
                buffer.setSpan(clickSpan, spannable.getSpanStart(span), spannable.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                buffer.setSpan(new ForegroundColorSpan(linkColor), spannable
                                .getSpanStart(span), spannable.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // linkText keeps the visible text of the link; the "#topics" branch of onClick
                // takes the topic name from it.
                clickSpan.setLinkText(stripped.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString());

                // Removing the original URLSpan keeps the second pass from wrapping this link a
                // second time.
                buffer.removeSpan(span);

            }

            // LinkUtils finds plain-text links with the Linkify.ALL flags and adds URLSpans, which
            // the next loop converts the same way.
            LinkUtils.addLinks(buffer, Linkify.ALL);

            // length still comes from stripped, which assumes the buffer has the same length.
            spans = buffer.getSpans(0, length, URLSpan.class);

            for (URLSpan span : spans) {
                UrlClickableSpan clickSpan = new UrlClickableSpan(span.getURL());
                buffer.setSpan(clickSpan, buffer.getSpanStart(span), buffer
                                .getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                buffer.setSpan(new ForegroundColorSpan(linkColor), buffer
                                .getSpanStart(span), buffer.getSpanEnd(span),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                clickSpan.setLinkText(stripped.subSequence(buffer.getSpanStart(span), buffer.getSpanEnd(span)).toString());

                buffer.removeSpan(span);

            }

            // Emoji are sized by the scale that MXVariableTextView reports.
            float scale = getScale();

            setText(EmojiFormatter.getInstance(mContext)
                    .formatEmojiScaled(mContext, buffer, scale));
        } else {
            setText(stripped);
        }

        // The movement method is installed on both paths, so every tap goes through
        // ClickableMovementMethod.
        this.setMovementMethod(ClickableMovementMethod.getInstance());

    }

    public void setOnLongClickListener(final View.OnLongClickListener longClickListener) {

        // The wrapper is installed even for a null listener. It sets suppressClick before
        // delegating, so the ACTION_UP that ends the long press does not fire a link or the click
        // listener.
        super.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                SpannableTextView.suppressClick = true;
                if (longClickListener != null)
                    return longClickListener.onLongClick(v);

                return false;
            }
        });
    }

    public void setOnCreateContextMenuListener(final View.OnCreateContextMenuListener contextMenuListener) {

        super.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // A context menu sets the same flag, so the release that opened it is not treated
                // as a tap.
                SpannableTextView.suppressClick = true;
                if (contextMenuListener != null) {
                    contextMenuListener.onCreateContextMenu(menu, v, menuInfo);
                }
            }
        });
    }

    public boolean hasFocusable() {
        return false;
    }

    public void setOnClickListener(OnClickListener listener) {

        // super is not called, so the view is not made clickable here, and ClickableMovementMethod
        // ignores touches while isClickable() is false.
        this.clickListener = listener;
    }

    public View.OnClickListener getUserClickListener() {
        return this.clickListener;
    }

    public void setOnLayoutListener(OnLayoutListener listener) {
        this.layoutListener = listener;
    }

    public void removeOnLayoutListener(OnLayoutListener listener) {

        // Removes the listener only when it is the same instance that is registered.
        if (this.layoutListener == listener)
            this.layoutListener = null;
    }

    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Notified after each layout pass, once the text has been measured and placed.
        if (this.layoutListener != null)
            this.layoutListener.onLayout(this);
    }

    protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
        // Handlers of the context menu reach this view through the textView field of the info.
        return new SpannableTextView.TextContextMenuInfo(this);
    }

    public String getPlainText() {
        // An explicit plain text wins; otherwise it is derived from the last HTML body.
        if (plainText != null) {
            return plainText;
        }
        return StringUtils.linkToPlainText(this.htmlText);
    }

    public static class TextContextMenuInfo implements
            ContextMenu.ContextMenuInfo {
        public SpannableTextView textView;

        public TextContextMenuInfo(View view) {
            // The cast requires the view to be a SpannableTextView.
            this.textView = ((SpannableTextView) view);
        }
    }

    public static interface OnLayoutListener {
        public void onLayout(TextView textView);
    }

    /**
     * One shared instance serves every SpannableTextView. onTouchEvent never calls the scrolling
     * superclass, so touches handled here do not scroll the text.
     */
    static class ClickableMovementMethod extends
            ScrollingMovementMethod {
        private static ClickableMovementMethod instance;

        private ClickableMovementMethod() {

        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer,
                                    MotionEvent event) {

            // Touches on a non-clickable view are not consumed here.
            if (!widget.isClickable()) {
                return false;
            }
            int action = event.getAction();
            if (action == MotionEvent.ACTION_UP ||
                    action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();
                // Turns the touch point into text coordinates by removing the padding and adding
                // the scroll, then finds the line and the character offset under it.
                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();
                x += widget.getScrollX();
                y += widget.getScrollY();
                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                // A zero-length query returns every clickable span that covers or touches that
                // character offset.
                ClickableSpan[] links = buffer.getSpans(off, off,
                        ClickableSpan.class);

                // ACTION_DOWN on a link is consumed so that the matching ACTION_UP arrives here;
                // only the first span found runs, and only on release.
                if (links.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        links[0].onClick(widget);
                    }
                    return true;
                } else if (action == MotionEvent.ACTION_UP) {

                    // A pending suppression eats exactly one non-link tap and is then cleared. The
                    // cast assumes the widget is a SpannableTextView.
                    if (SpannableTextView.suppressClick) {
                        suppressClick = false;
                    } else if (((SpannableTextView) widget).getUserClickListener() != null) {
                        ((SpannableTextView) widget).getUserClickListener()
                                .onClick(widget);

                    }
                }
                // Clears any selection left on the text after a press or release.
                Selection.removeSelection(buffer);
            }
            // Both branches give true, so every touch that reaches this point is consumed.
            return widget.isClickable() ? true : true;
        }

        public static MovementMethod getInstance() {
            // Created lazily on first use and then reused.
            if (instance == null)
                instance = new ClickableMovementMethod();
            return instance;
        }

    }

    /**
     * Holds the target URL plus the visible link text, and routes a tap according to the URL
     * prefix.
     */
    static class UrlClickableSpan extends ClickableSpan {

        private String url;
        private String linkText;

        UrlClickableSpan(String _url) {
            url = _url;
        }

        public void setLinkText(String text) {
            this.linkText = text;
        }

        @Override
        public void onClick(View widget) {

            // The link path in ClickableMovementMethod does not check the flag, so the span checks
            // and clears it itself.
            if (suppressClick) {
                suppressClick = false;
                return;
            }

            if (url.startsWith("#users")) {

                // For "#users/42", split gives ["#users", "42"] and the person detail for id 42
                // opens; a non-numeric id makes parseInt throw.
                String[] parts = url.split("/");
                UiHelper.openPersonDetail(widget.getContext(), Integer.parseInt(parts[1]));
            } else if (url.startsWith("#topics")) {
                // For "#topics/7" the id is 7. The topic name drops the first and last characters
                // of the link text, so "#abc#" becomes "abc".
                int id = Integer.valueOf(url.replaceFirst("#topics/", ""));
                Intent intent = new Intent(widget.getContext(), TopicsDetailActivity.class);
                intent.putExtra("topic_id", id);
                intent.putExtra("topic_name", this.linkText.substring(1, this.linkText.length() - 1));
                // CLEAR_TOP brings an existing TopicsDetailActivity in the task back to the top
                // instead of stacking another one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                widget.getContext().startActivity(intent);
            } else if (url.startsWith("#groups")) {

                String[] parts = url.split("/");
                // For "#groups/<id>" the numeric id after the slash selects the circle to switch
                // to.
                MXUIEngine.getInstance().switchToCircle(widget.getContext(), Integer.parseInt(parts[1]));
            } else {
                Uri uri = Uri.parse(url);
                if (uri != null && "mailto".equals(uri.getScheme())) {
                    Context context = widget.getContext();
                    PackageManager pm = context.getPackageManager();
                    Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                    // The mailto intent is resolved before sending; with no mail handler
                    // installed, a toast is shown and nothing starts.
                    ResolveInfo info = pm.resolveActivity(intent, 0);
                    if (info == null) {
                        UiHelper.showToast(context, context.getString(R.string.mx_toast_please_install_mail_app), Toast.LENGTH_SHORT);
                        return;
                    } else {
                        // The in-app composer is used only when the mail module is licensed and
                        // enabled; otherwise the resolved system handler gets the intent.
                        if (ModuleLicenseChecker.getInstance(context).isMailLicensed() && MXMail.isMailAppEnable(context)) {
                            intent.setClass(context, MessageCompose.class);
                        }
                        context.startActivity(intent);
                    }
                } else {
                    Context context = widget.getContext();
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
                    try {
                        // Any other URI goes out as ACTION_VIEW; a missing handler is caught so
                        // the tap does nothing instead of crashing.
                        context.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; nothing opens.
                    }
                }
            }
        }

        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Links are drawn without underline; their color comes only from the
            // ForegroundColorSpan added in setText.
            ds.setUnderlineText(false);
        }


    }
}
