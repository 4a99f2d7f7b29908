/*
 * Hosts a contact search view built by ContactViewFactory from ContactsParams and returns the
 * user's selection to the caller. Callers open it through start, which passes the params and a
 * parent department id as extras and waits for an activity result. selectConfirm sends back a
 * ContactsResult under result_for_choice with RESULT_OK, while cancelling just finishes.
 */
package com.welbefen.kit.internal.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.R;
import com.welbefen.kit.ContactViewFactory;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactsPO;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.ContactsResult;
import com.welbefen.kit.internal.contact.view.BaseContactView;
import com.welbefen.kit.internal.contact.view.MultiChoiceContactView;

public class ContactSearchActivity extends BaseActivity {
  public static final String PARENT_DEPT_ID_EXTRA = "parent_dept_id";

  private LinearLayout contentLayout;

  private ContactsParams params;
  private int parentDeptId;

  private BaseContactView contactView;

  private ImageButton leftButton;
  private TextView titleView;

  /**
   * Starts for a result, so the caller's onActivityResult receives requestCode and, after a
   * confirmed selection, the ContactsResult.
   */
  public static void start(Activity activity, ContactsParams params, int parentDeptId, int requestCode) {
    Intent intent = new Intent(activity, ContactSearchActivity.class);
    intent.putExtra("mxkit_contact_params", params);
    intent.putExtra(PARENT_DEPT_ID_EXTRA, parentDeptId);
    activity.startActivityForResult(intent, requestCode);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mx_contact_search);

    params = (ContactsParams) getIntent().getSerializableExtra("mxkit_contact_params");
    // With no params in the intent, falls back to normal mode, starting at the default department
    // and showing phone info.
    if (params == null) {
      params = new ContactsParams.Builder().setMode(ContactsParams.CONTACT_NORMAL_MODE)
          .setStartDeptID(ContactsParams.DEFLAUT_START_DEPT_ID).setPersonInfo(ContactsParams.CONTACT_PERSON_PHONE)
          .build(this);
    }
    // Defaults to 0 when the extra is absent.
    parentDeptId = getIntent().getIntExtra(PARENT_DEPT_ID_EXTRA, 0);

    leftButton = (ImageButton) findViewById(R.id.title_left_button);
    titleView = (TextView) findViewById(R.id.title_name);
    contentLayout = (LinearLayout) findViewById(R.id.mx_contact_search_content);

    titleView.setText(R.string.mx_common_search);
    leftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        ContactSearchActivity.this.finish();
      }
    });

    // Params and the parent id are set on the view before its initView runs.
    contactView = ContactViewFactory.getInstance().createContactView(this, params);
    contactView.setParams(params);
    contactView.setParent_id(parentDeptId);
    contactView.initView();
    // Clears the container before adding the single full-size contact view.
    contentLayout.removeAllViews();
    contentLayout.addView(contactView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    contactView.setOnContactViewStateChangeListener(new BaseContactView.OnContactViewStateChangeListener() {

      // Navigation events need no handling here; only confirmation and cancel change this
      // activity's state.
      @Override
      public void backToRoot(ContactsPO po) {

      }

      @Override
      public void backToParent(ContactsPO po) {

      }

      @Override
      public void goChildDept(ContactsPO po) {

      }

      @Override
      public void selectConfirm(ContactsResult result) {
        Intent intent = new Intent();
        intent.putExtra("result_for_choice", result);
        // Hands the result back to the caller of start and closes the search.
        setResult(RESULT_OK, intent);
        finish();
      }

      @Override
      public void searchCancel() {
        finish();
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    // In multi-choice mode the selected-items display is refreshed each time the page resumes. The
    // cast expects the factory to have built a MultiChoiceContactView for this mode.
    if (params.getMode() == ContactsParams.CONTACT_MULTI_COHICE_MODE) {
      ((MultiChoiceContactView) contactView).refreshSelectedViews();
    }
  }
}
