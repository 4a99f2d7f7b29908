/*
 * Feeds a mail-address autocomplete dropdown from the contact database and turns a picked row back
 * into text for the field. getFilter hands the widget a ContactFilter whose performFiltering
 * queries contacts for the identity id read at construction. Its publishResults rewrites the
 * shared contacts list, appends a placeholder row with id -1001 and notifies the adapter. getView
 * and getItemViewType then render real contacts and that placeholder with two layouts, and
 * touching any row hides the soft keyboard of the autocomplete view.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.view.MailAddressAutoComplete;
import com.welbefen.kit.internal.mail.entity.MailContact;

import java.util.ArrayList;
import java.util.List;

public class ContactAutoCompleteAdapter extends BaseAdapter implements
    Filterable {

  private Context context = null;

  /**
   * Kept by reference, so every filter pass clears and refills the same list object the caller
   * passed in.
   */
  private List<MailContact> contacts = null;

  private ContactFilter contactFilter = null;
  
  /**
   * Read once from the current identity in the constructor; a later identity switch does not
   * change which contacts the filter queries.
   */
  private int currentUserID;
  
  private MailAddressAutoComplete autoCompleteView = null;

  public ContactAutoCompleteAdapter(Context _context,
      List<MailContact> contacts, MailAddressAutoComplete autoCompleteView) {
    super();
    this.context = _context;
    this.contacts = contacts;
    this.autoCompleteView = autoCompleteView;
    this.currentUserID = CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
  }

  @Override
  public int getCount() {
    return this.contacts.size();
  }

  @Override
  public Object getItem(int position) {
    return this.contacts.get(position);
  }

  @Override
  public long getItemId(int id) {
    return id;
  }
  
  /**
   * Rows with id -1001 get their own view type, so a view recycled for a row always has the layout
   * that row needs.
   */
  public int getItemViewType(int position) {

	    if(this.contacts.get(position).getId() == -1001){
	    	return 1;
	    }
	    return 0;
	}

  /**
   * Must stay in step with getItemViewType, which returns only 0 or 1.
   */
  public int getViewTypeCount() {
    return 2;
  }

  static class ViewHolder {

    public TextView nameView;

    public TextView addressView;

  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    ViewHolder viewHolder = null;
    MailContact aContact = this.contacts.get(position);
    View _view = null;

    // A view is inflated only when nothing is recycled; because of the view types, a recycled
    // convertView already matches this row's kind.
    if (convertView == null) {
      viewHolder = new ViewHolder();
      // The placeholder layout leaves both holder fields null, and the null checks below use that
      // to skip filling text.
      if(aContact.getId() == -1001){
    	  _view = View.inflate(this.context, R.layout.mx_mail_autocomplete_select_contact,
    	          null);
      }else{
    	  _view = View.inflate(this.context, R.layout.mx_mail_contact_dropdown_item,
    	          null);
    	  viewHolder.nameView = (TextView) _view.findViewById(R.id.contact_name);
          viewHolder.addressView = (TextView) _view
              .findViewById(R.id.contact_address);	  
      }
      
      // Only left and right padding come from the resource; top and bottom are set to 0 whatever
      // the layout declared.
      int padding = context.getResources().getDimensionPixelSize(R.dimen.mx_mail_auto_contact_list_padding); 
      _view.setPadding(padding, 0, padding, 0);

      _view.setTag(viewHolder);
      
      // Attached once per inflated view; on touch-down it hides the keyboard tied to the
      // autocomplete view's window, and returning false lets the touch go on to the list's normal
      // click handling.
      _view.setOnTouchListener(new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent arg1) {
			switch(arg1.getAction())
		    {
		         case MotionEvent.ACTION_DOWN:			         
		         {
		        	 InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);   
				     imm.hideSoftInputFromWindow(autoCompleteView.getWindowToken(), 0);
		            break;
		         }
		    }
			return false;
		}
	  });
      
    } else {
      _view = convertView;
      viewHolder = (ViewHolder) _view.getTag();
    }

    if (null != viewHolder.nameView) {
    	// For "user" contacts the cached person's name wins over the stored contact name; with no
    	// cache entry the contact's own name is shown.
    	if("user".equals(aContact.getType())){
    		CachePerson person = PersonCache.getInstance().getPerson(context, aContact.getUser_id());
        	if(person != null){
        		viewHolder.nameView.setText(person.getName());
        	}else{
        		viewHolder.nameView.setText(aContact.getName());
        	}
    	}else{
    		viewHolder.nameView.setText(aContact.getName());
    	}
    }

    if (null != viewHolder.addressView) {
    	List<MailContact> currentIdentityContacts = loadCurrentIdentityContacts();
    	
    	viewHolder.addressView.setText(aContact.getEmail());
    }
    return _view;
  }
  
  /**
   * Queries all mail contacts of the current identity; returns an empty list when there is no user
   * account or when the query throws.
   */
  private List<MailContact> loadCurrentIdentityContacts() {
	  List<MailContact> currentIdentityContacts = new ArrayList<MailContact>();

	    UserAccount currentUserAccount = CacheManager.getInstance()
	        .getUserAccount();
	    if (currentUserAccount != null) {
	      try {
	        currentIdentityContacts = DBStoreHelper.getInstance(this.context).getMailContacts(
	        				currentUserAccount.getCurrentIdentity().getId(), null);
	      } catch (Exception e) {
	        e.printStackTrace();
	      }
	    }
	    
	    return currentIdentityContacts;
  }

  public Filter getFilter() {
    if (contactFilter == null) {
      contactFilter = new ContactFilter();
    }
    return contactFilter;
  }
  
  class ContactFilter extends Filter {

	    /**
	     * Runs on the Filter's worker thread; a null or empty constraint asks for all contacts of
	     * the identity, otherwise the text is passed on as the search term.
	     */
	    protected FilterResults performFiltering(CharSequence constraint) {
	      FilterResults results = new FilterResults();

	      DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
	      List<MailContact> contacts = null;
	      if (constraint != null && !"".equals(constraint)) {
	        contacts = dbHelper.getMailContacts(currentUserID,constraint.toString());
	      } else {
		    contacts = dbHelper.getMailContacts(currentUserID,null);
	      }

	      // A null or empty query result is reported as count 0 with null values, which
	      // publishResults treats as no matches.
	      if (null != contacts && !contacts.isEmpty()) {
	        results.values = contacts;
	        results.count = contacts.size();
	      } else {
	        results.values = null;
	        results.count = 0;
	      }

	      return results;
	    }

	    protected void publishResults(CharSequence constraint,
	        FilterResults results) {
	      // Runs on the UI thread; clearing first keeps an earlier pass's rows from lingering, and
	      // the placeholder is appended last so it always ends the dropdown, even with no matches.
	      contacts.clear();
	      if (results.count > 0) {
	        contacts.addAll((List<MailContact>) results.values);
	      }
	      // Placeholder entry shown as the "select contact" row
	      MailContact nullContact = new MailContact();
	      nullContact.setId(-1001);
	      contacts.add(nullContact);
	      ContactAutoCompleteAdapter.this.notifyDataSetChanged();
	    }

	    @Override
	    public CharSequence convertResultToString(Object resultValue) {
	    	
	      MailContact aContact = (MailContact) resultValue;
	      
	      // Picking the placeholder returns the field's current text instead of an address string.
	      if(aContact.getId() == -1001){
	    	  return autoCompleteView.getText();
	      }
  	      // A cached user contact gives "personName|email|personId," and an uncached one
  	      // "contactName|email|userId,"; other contacts give "name|email,"; the trailing comma
  	      // separates this address from the next.
  	      StringBuilder address = new StringBuilder();
          if("user".equals(aContact.getType())){
          	CachePerson person =  PersonCache.getInstance().getPerson(context, aContact.getUser_id());
          	if(person != null){
          		address.append(person.getName());
          		address.append("|").append(aContact.getEmail());
          		address.append("|").append(String.valueOf(person.getPersonID()));
          	}else{
          		address.append(aContact.getName());
          		address.append("|").append(aContact.getEmail());
          		address.append("|").append(String.valueOf(aContact.getUser_id()));
          	}
          }else{
            address.append(aContact.getName());
          	address.append("|").append(aContact.getEmail());
          }
          address.append(",");
	      return address.toString();
	    }
  }

}
