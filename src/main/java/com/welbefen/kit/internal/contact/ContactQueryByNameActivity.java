/*
 * Searches contacts by name. The title-bar search button runs doSearch, which validates the
 * keyword and calls searchByName, which queries ContactApi.searchContactsRemote and fills
 * contactList. prepareViewData then builds a ContactListAdapter over that same list, and tapping a
 * row opens ContactDetailActivity for the ContactPeople at that position. The remove icon clears
 * both the text and the list, and the text watcher swaps the icon's image depending on whether the
 * field holds any text. DialHandler reads the same contactList to dial a listed person's numbers,
 * either directly or through a ContactCallMenu popup.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.StringUtils;
import com.welbefen.kit.UiHelper;
import com.welbefen.kit.ContactCallMenu;
import com.welbefen.kit.ContactListAdapter;
import com.welbefen.kit.ContactApi;
import com.welbefen.kit.ToastCallBack;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.bean.contact.ContactPeople;
import com.welbefen.kit.internal.common.bean.contact.ContactsParams;
import com.welbefen.kit.internal.common.bean.contact.IContact;
import com.welbefen.kit.ui.contacts.ContactManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ContactQueryByNameActivity extends BaseActivity {

  private ListView listView = null;
  private EditText nameEditText = null;
  private ImageButton leftbutton = null;
  private Button rightButton = null;
  private ImageView removeIcon = null;
  private TextView system_titleName = null;
  private LinearLayout nodata = null;
  private ProgressBar firstloading = null;
  /**
   * Shared backing list for the adapter, the item click handler and DialHandler. It is cleared and
   * refilled in place rather than replaced, so ListView positions index straight into it.
   */
  private List<IContact> contactList = new ArrayList<IContact>();
  private Map<String, IContact> contactMap = new LinkedHashMap<String, IContact>();
  private ContactListAdapter adapter = null;
  private ContactApi searchService = null;
  private ContactCallMenu dialPopup = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initView();
    searchService = new ContactApi();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each item is cast to ContactPeople, so the list is expected to hold only that IContact
        // type.
        openPersonDetail((ContactPeople) contactList.get(position));
      }
    });
  }

  private void initView() {
    setContentView(R.layout.mx_contact_search_name);
    nodata = (LinearLayout) findViewById(R.id.nodata);
    firstloading = (ProgressBar) findViewById(R.id.firstloading);
    listView = (ListView) findViewById(R.id.contact_list);
    nameEditText = (EditText) findViewById(R.id.searchName);
    // onTextChanged reads removeIcon, which is assigned a few lines further down in initView,
    // before any typing can occur.
    nameEditText.addTextChangedListener(new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Whitespace-only text counts as empty and gets the up image.
        if (s.toString().trim().length() == 0) {
          removeIcon.setImageResource(R.drawable.mx_comm_delete_up);
        } else {
          removeIcon.setImageResource(R.drawable.mx_comm_delete_down);
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    });

    removeIcon = (ImageView) findViewById(R.id.remove_icon);
    removeIcon.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        if ((contactList != null) && (contactList.size() > 0)) {
          contactList.clear();
        }
        // adapter stays null until the first prepareViewData call, so this guard skips notifying
        // before any search has run.
        if (adapter != null) adapter.notifyDataSetChanged();
        nameEditText.setText("");
        removeIcon.setImageResource(R.drawable.mx_comm_delete_up);
      }
    });
    leftbutton = (ImageButton) findViewById(R.id.title_left_button);
    leftbutton.setVisibility(View.VISIBLE);
    leftbutton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }

    });

    rightButton = (Button) findViewById(R.id.title_right_button);
    rightButton.setVisibility(View.VISIBLE);
    rightButton.setText(R.string.mx_search);
    rightButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        doSearch();
      }
    });

    system_titleName = (TextView) findViewById(R.id.title_name);
    system_titleName.setText(R.string.mx_search_name);
  }

  private void openPersonDetail(ContactPeople contact) {
    Intent intent = new Intent(this, ContactDetailActivity.class);
    intent.putExtra("person_id", contact.getPerson_id());
    intent.putExtra("searched_person_detail", true);
    // With FLAG_ACTIVITY_CLEAR_TOP, if a ContactDetailActivity is already in the task, the
    // activities above it are cleared and that instance receives the intent.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  private void searchByName(String name) {
    // Clears the old results and refreshes the view before the request, so stale rows are not
    // shown while waiting.
    contactList.clear();
    if (adapter != null) adapter.notifyDataSetChanged();
    // Disabled until a callback arrives, which keeps two searches from both appending to
    // contactList. Both success and failure re-enable it.
    rightButton.setEnabled(false);
    searchService.searchContactsRemote(name, new ToastCallBack(this) {

      @Override
      public void success(Object result) {
        firstloading.setVisibility(View.GONE);
        List<IContact> list = (List<IContact>) result;
        // The result is cast and appended. The list was emptied at the start of searchByName, so
        // afterwards it holds only this search's contacts.
        contactList.addAll(list);
        if (contactList.isEmpty()) {
          nodata.setVisibility(View.VISIBLE);
        } else {
          nodata.setVisibility(View.GONE);
        }
        // The adapter is rebuilt only on success. On failure the list stays cleared as
        // searchByName left it.
        prepareViewData();
        rightButton.setEnabled(true);
      }

      @Override
      public void failure(MXError error) {
        super.failure(error);
        rightButton.setEnabled(true);
      }
    });
  }

  private void doSearch() {
    String keyword = nameEditText.getText().toString();
    // A blank keyword clears the list, shows it empty and hides the no-data view, without
    // contacting the server. An all-digit keyword such as "13800000000" gets a toast asking for a
    // name instead.
    if ((keyword == null) || (keyword.trim().length() == 0)) {
      contactList.clear();
      prepareViewData();
      nodata.setVisibility(View.GONE);
    } else if (StringUtils.isDigits(keyword)) {

      UiHelper.showToast(ContactQueryByNameActivity.this, getString(R.string.mx_toast_please_input_name_to_search), Toast.LENGTH_SHORT);
    } else {
      searchByName(keyword);
    }
  }

  private void prepareViewData() {
    // A new adapter is built on every call over the same contactList, in normal mode with person
    // phones and the company start department id.
    adapter = new ContactListAdapter(contactList, this, ContactsParams.CONTACT_NORMAL_MODE,
        ContactsParams.CONTACT_PERSON_PHONE, false, ContactsParams.COMPANY_START_DEPT_ID, null);
    listView.setAdapter(adapter);
    adapter.notifyDataSetChanged();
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

  /**
   * Handles message 0 by dialing the contact at the index carried in msg.obj as a decimal string.
   * For example, obj "2" picks contactList.get(2).
   */
  class DialHandler extends Handler {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
      // 拨打
        case 0:
          ContactPeople people = (ContactPeople) contactList.get(Integer.parseInt((String) msg.obj));
          String tel_phone = people.getCall_phones();
          if (tel_phone != null && !"".equals(tel_phone)) {
            // Several numbers are stored in one string separated by ';'. For example "111;222"
            // gives two entries and takes the popup branch below.
            String[] tels = tel_phone.split(";");
            if (tels.length == 1) {
              String config = getString(R.string.mx_config_dial_plus);
              // With one number, the popup is used only when the mx_config_dial_plus string is
              // non-empty and StringUtils.isChinaMobile accepts the number. Otherwise a
              // ContactDialListener registered with the ContactManager handles the call, falling
              // back to UiHelper.dialPhone when none is set.
              if (config != null && !"".equals(config) && StringUtils.isChinaMobile(tels[0])) {
                dialPopup = new ContactCallMenu(ContactQueryByNameActivity.this, people.getPerson_name(), people.getAvatar_url(), tels);
                if (!dialPopup.isShowing()) {
                  // Anchored at the bottom of the search layout and lifted by the navigation bar
                  // height so it sits above the navigation bar.
                  dialPopup.showAtLocation((View) ContactQueryByNameActivity.this.findViewById(R.id.searchbar_and_contact_list), Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(ContactQueryByNameActivity.this));
                }
              } else {
                ContactManager.ContactDialListener dialListener = MXUIEngine.getInstance().getContactManager().getDialListener();
                if (dialListener != null) {
                  dialListener.onDial(ContactQueryByNameActivity.this, people.getPerson_name(), people.getAvatar_url(), tels[0]);
                } else {
                  UiHelper.dialPhone(ContactQueryByNameActivity.this, tels[0]);
                }
              }
            } else if (tels.length > 1) {
              dialPopup = new ContactCallMenu(ContactQueryByNameActivity.this, people.getPerson_name(), people.getAvatar_url(), tels);
              if (!dialPopup.isShowing()) {
                dialPopup.showAtLocation((View) ContactQueryByNameActivity.this.findViewById(R.id.searchbar_and_contact_list), Gravity.BOTTOM, 0, UiHelper.getNavigationBarHeight(ContactQueryByNameActivity.this));
              }
            }
          }
          break;

        default:
          break;
      }
    }

  }
}
