/*
 * Routes outgoing view and sendto intents for the kit's activities. startActivity inspects the
 * data URI and sends it to the kit's mail composer, to its in-app web view or to the system, or
 * shows a toast when nothing can handle it. finish hides the soft keyboard before closing. Intents
 * with other actions, or with the "direct" extra set, pass straight to the parent class.
 */
package com.welbefen.kit.internal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ModuleLicenseChecker;
import com.welbefen.kit.MailAccountManager;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.activity.MessageCompose;
import com.welbefen.kit.plugin.web.MXWebActivity;
import com.welbefen.kit.ui.RootActivity;

public class BaseActivity extends RootActivity {

    @Override
    public void startActivity(final Intent intent) {

        // View and sendto intents are routed to the kit's own mail composer or web view where possible.
        if (intent.getAction() != null
                && (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SENDTO.equals(intent.getAction()))) {
            // The "direct" extra bypasses the custom routing.
            boolean direct = intent.getBooleanExtra("direct", false);
            if (direct) {
                super.startActivity(intent);
                return;
            }

            // An empty or missing data string, and smsto: URIs, go to the system unchanged.
            String uri = intent.getDataString();
            if (TextUtils.isEmpty(uri))
                super.startActivity(intent);
            else if (uri.startsWith("smsto:"))
                super.startActivity(intent);
            else {
                // Resolved once up front. Only the mailto and file branches consult it, where a
                // null result means no installed app handles the intent, and routing stops with a
                // toast.
                ResolveInfo info = this.getPackageManager().resolveActivity(intent, 0);
                // Prefixes are matched anywhere in the string with indexOf, so the order of these
                // tests decides the route: a mailto URI whose body contains "tel:" still goes to
                // mail.
                if (uri.indexOf("mailto:") != -1) {
                    if (info == null) {
                        UiHelper.showToast(this, this.getString(R.string.mx_toast_please_install_mail_app),
                                Toast.LENGTH_SHORT);
                        return;
                    }

                    // The kit's composer is used only when mail is licensed and enabled. Otherwise
                    // the mail-enabled flag is cleared and the intent goes to the system.
                    if (ModuleLicenseChecker.getInstance(this).isMailLicensed() && MXMail.isMailAppEnable(this)) {
                        Account[] accounts = MailAccountManager.getInstance(this).getAccounts();
                        // One account opens the composer directly, and several accounts ask which
                        // one to send from. With no accounts or a null array, the composer opens and
                        // starts the mail set-up, as the other mailto routes do.
                        if (accounts != null && accounts.length == 1) {
                            intent.setClass(BaseActivity.this, MessageCompose.class);
                            super.startActivity(intent);
                        } else if (accounts != null && accounts.length > 1) {
                            // Account emails fill the chooser in account order, so the tapped
                            // index maps straight back to an address.
                            final String[] addresses = new String[accounts.length];
                            for (int i = 0; i < accounts.length; i++) {
                                addresses[i] = accounts[i].getEmail();
                            }

                            final String uriString = uri;
                            new AlertDialog.Builder(this).setTitle(BaseActivity.this.getString(R.string.mx_mail_select_out_box)).setItems(addresses, new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String selectedAddress = addresses[which];
                                    Uri mailUri = Uri.parse(uriString);
                                    // A new SENDTO intent is built from the saved URI string,
                                    // carrying the chosen sender address as an extra for the
                                    // composer.
                                    Intent i = new Intent(Intent.ACTION_SENDTO, mailUri);
                                    i.putExtra("extra_new_message_from", selectedAddress);
                                    i.setClass(BaseActivity.this, MessageCompose.class);
                                    // BaseActivity.super reaches the parent's startActivity from
                                    // inside the anonymous listener, skipping this routing.
                                    BaseActivity.super.startActivity(i);
                                }
                            }).show();
                        } else {
                            intent.setClass(BaseActivity.this, MessageCompose.class);
                            super.startActivity(intent);
                        }
                    } else {
                        MXMail.setMailAppEnable(this, false);
                        super.startActivity(intent);
                    }

                } else if (uri.indexOf("tel:") != -1 || uri.indexOf("sms:") != -1 || uri.indexOf("geo:") != -1
                        || uri.indexOf("market:") != -1 || uri.indexOf("content:") != -1 || uri.indexOf("data:") != -1) {
                    super.startActivity(intent);
                } else if (uri.indexOf("file://") != -1) {
                    if (info == null) {
                        UiHelper.showToast(this, this.getString(R.string.mx_toast_can_not_open_this_file), Toast.LENGTH_SHORT);
                        return;
                    }
                    super.startActivity(intent);
                } else {
                    // Any other URI, such as http, opens in the kit's web view. The new intent has
                    // no action, so the nested startActivity call hands it to the parent
                    // unchanged.
                    Intent browserIntent = new Intent(this, MXWebActivity.class);
                    browserIntent.putExtra("MXKIT_WEB_LAUNCH_URL", uri);
                    startActivity(browserIntent);
                }

            }
            // Returning here keeps the fallback below from starting the view or sendto intent a
            // second time.
            return;
        }

        super.startActivity(intent);
    }

    @Override
    public void finish() {
        // Hide the soft keyboard before closing.
        if (this.getCurrentFocus() != null) {
            // Only done when a view has focus, since that view's window token is what the input
            // method manager needs to hide the keyboard.
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
        super.finish();
    }
}
