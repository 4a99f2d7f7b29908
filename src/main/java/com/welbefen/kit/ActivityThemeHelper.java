package com.welbefen.kit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.welbefen.kit.mail.MXMail;

import java.util.Locale;

/**
 * Handles various per-{@link Activity} settings, setting of themes, etc.
 */
public class ActivityThemeHelper {

    private Activity activity;

    private GestureDetector mGestureDetector;

    /**
     * Creates an instance for the given {@link Activity}.
     */
    public static ActivityThemeHelper create(Activity activity) {

        return new ActivityThemeHelper(activity);
    }

    /**
     * Sets the language of the current context to the one forced by the user.
     *
     * @param context
     * @param language a valid locale string or an empty string if you wish to use the default language of the
     *                 device.
     */
    public static void applyLanguage(Context context, String language) {

        Locale locale;

        // An empty value uses the device default. A five-character value with "_" at index 2, such
        // as "pt_BR", becomes language "pt" and country "BR". Any other value is used whole as the
        // language.
        if (StringUtils2.isEmpty(language)) {
            locale = Locale.getDefault();
        } else if (language.length() == 5) {
            if (language.charAt(2) == '_') {
                locale = new Locale(language.substring(0, 2), language.substring(3));
            } else {
                locale = new Locale(language);
            }
        } else {
            locale = new Locale(language);
        }
        // A fresh Configuration carries only the locale, and it is applied to the given context's
        // resources.
        Configuration config = new Configuration();
        config.locale = locale;
        Resources res = context.getResources();
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private ActivityThemeHelper(Activity activity) {

        // The language is applied before the theme is set, and both come from MXMail settings.
        this.activity = activity;

        // Apply language
        applyLanguage(this.activity, MXMail.getK9Language());

        // Set the theme.
        this.activity.setTheme(MXMail.getK9ThemeResourceId());
    }

    /**
     * Passes the touch event to the gesture detector, if one is set.
     *
     * @param event
     */
    public void handleTouch(MotionEvent event) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent(event);
        }
    }

    /**
     * Obtains the background color (android.R.attr.colorBackground) from the current active theme.
     */
    public int getThemeColor() {

        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        // 0xFF00FF is returned when the theme does not define the attribute. The TypedArray must
        // be recycled after reading.
        int color = a.getColor(0, 0xFF00FF);
        a.recycle();

        return color;
    }

    public void setGestureListener(GestureHandler.Listener listener) {
        // Replaces any earlier detector. handleTouch ignores events until this has been called.
        this.mGestureDetector = new GestureDetector(activity, new GestureHandler(activity, listener));
    }

    public interface GestureCallback {

        void onGesture(GestureHandler.Listener gesture);
    }
}
