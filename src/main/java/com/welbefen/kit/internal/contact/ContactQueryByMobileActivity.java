/*
 * Lets the user type a mobile number, checks it locally, then asks ContactApi.searchContactsRemote
 * for matching contacts and opens ContactDetailActivity for the first match. The title-bar right
 * button drives the whole flow: it validates the input, shows a progress dialog, starts the remote
 * call, and the callback dismisses the dialog. The progressDialog field is shared between the
 * click handler and the callback, so it is assigned before the search starts. The back key and the
 * title back button both just finish the activity.
 */
package com.welbefen.kit.internal.contact;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContactQueryByMobileActivity extends BaseActivity {

  private EditText mobileEditText = null;
  private ImageButton leftbutton = null;
  private Button rightButton = null;
  private TextView system_titleName = null;
  private ProgressDialog progressDialog;
  /**
   * Created in onCreate after initView. This still works because the click listener registered in
   * initView only reads this field when tapped.
   */
  private ContactApi searchService = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView();
    searchService = new ContactApi();
  }

  private void initView() {
    RelativeLayout layout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.mx_contact_search_mobile, null);
    setContentView(layout);
    system_titleName = (TextView) findViewById(R.id.title_name);
    system_titleName.setText(R.string.mx_search_mobile);
    mobileEditText = (EditText) findViewById(R.id.contact_search_account_et);
    rightButton = (Button) findViewById(R.id.title_right_button);
    rightButton.setText(R.string.mx_search);
    rightButton.setVisibility(View.VISIBLE);
    rightButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String searchKey = mobileEditText.getText().toString();
        // Rejects blank input and anything containing a non-digit. For example "138 0000" fails
        // the digit check because of the space, while "13800000000" passes.
        if ("".equals(searchKey.trim()) || !isDigitsOnly(searchKey)) {
          UiHelper.showToast(ContactQueryByMobileActivity.this, getString(R.string.mx_toast_please_input_mobile_num), Toast.LENGTH_SHORT);
          return;
        }

        // The dialog is indeterminate and cancelable. It is stored in the field so both callback
        // branches can dismiss it.
        progressDialog = ProgressDialog.show(ContactQueryByMobileActivity.this, getString(R.string.mx_warning_dialog_title), getString(R.string.mx_dialog_search_in_progress_pls_wait), true, true);
        searchService.searchContactsRemote(searchKey, new ToastCallBack(ContactQueryByMobileActivity.this) {
          @Override
          public void success(Object result) {
            progressDialog.dismiss();
            List<ContactPeople> contractList = (List<ContactPeople>) result;
            // A null or empty result shows the user-not-exist toast. Otherwise only the first
            // contact is opened, even when several match.
            if ((contractList == null) || contractList.isEmpty()) {
              UiHelper.showToast(ContactQueryByMobileActivity.this, getString(R.string.mx_toast_user_not_exist), Toast.LENGTH_SHORT);
            } else {
              ContactPeople peopleVO = contractList.get(0);
              Intent contactDetailIntent = new Intent(ContactQueryByMobileActivity.this, ContactDetailActivity.class);
              contactDetailIntent.putExtra("person_id", peopleVO.getPerson_id());
              // Uses the same person_id and searched_person_detail=true extras that the name
              // search sends to ContactDetailActivity.
              contactDetailIntent.putExtra("searched_person_detail", true);
              startActivity(contactDetailIntent);
            }
          }

          @Override
          public void failure(MXError error) {
            // The base ToastCallBack reports the error first, then the dialog is dismissed.
            super.failure(error);
            progressDialog.dismiss();
          }
        });
      }
    });
    leftbutton = (ImageButton) findViewById(R.id.title_left_button);
    leftbutton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });
  }

  /**
   * Matches only digits from start to end. Because the pattern allows zero digits, an empty string
   * also returns true, which is why the caller checks for blank input first.
   */
  private boolean isDigitsOnly(String str) {
    Pattern compile = Pattern.compile("^[0-9]*$");
    Matcher matcher = compile.matcher(str);
    return matcher.find();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        finish();
        break;

      default:
        return super.onKeyDown(keyCode, event);

    }
    return true;
  }

}
