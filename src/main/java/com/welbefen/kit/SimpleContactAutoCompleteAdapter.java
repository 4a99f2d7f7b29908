/*
 * Supplies the rows of a simple mail-address autocomplete dropdown. Its SimpleContactFilter looks
 * up mail contacts for the identity id captured in the constructor on the filter's background
 * thread. Then, on the UI thread, it replaces the shared contacts list with the matches plus a
 * trailing placeholder entry whose id is -1001. getView picks each row's layout by that id, fills
 * name and email for real contacts, and hides the keyboard when a row is touched;
 * convertResultToString turns a chosen contact into the text inserted in the field.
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

import com.welbefen.kit.internal.common.bean.cache.CachePerson;
import com.welbefen.kit.internal.common.view.MailAddressAutoCompleteSimple;
import com.welbefen.kit.internal.mail.entity.MailContact;

import java.util.List;

public class SimpleContactAutoCompleteAdapter extends BaseAdapter implements
    Filterable {

  private Context context = null;

  /**
   * Not copied: filtering clears and refills the same list object the caller passed in.
   */
  private List<MailContact> contacts = null;

  private SimpleContactFilter contactFilter = null;
  
  private MailAddressAutoCompleteSimple autoCompleteView = null;
  
  /**
   * Fixed at construction; every later query uses this identity id.
   */
  private int currentUserID;

  public SimpleContactAutoCompleteAdapter(Context context,
      List<MailContact> contacts, MailAddressAutoCompleteSimple autoCompleteView) {
    super();
    this.context = context;
    this.contacts = contacts;
    this.autoCompleteView = autoCompleteView;
    
    this.currentUserID =  CacheManager.getInstance().getUserAccount().getCurrentIdentity().getId();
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
   * Gives the placeholder row view type 1 and all others 0, so a view recycled for a row always
   * has the layout that row needs.
   */
  public int getItemViewType(int position) {

	    if(this.contacts.get(position).getId() == -1001){
	    	return 1;
	    }
	    return 0;
	}

  /**
   * Two types, matching the two values getItemViewType can return.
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
    View rowView = null;

    if (convertView == null) {
      viewHolder = new ViewHolder();
      // For the placeholder row nameView and addressView stay null, so the text filling below is
      // skipped.
      if(aContact.getId() == -1001){
    	  rowView = View.inflate(this.context, R.layout.mx_mail_autocomplete_select_contact,
    	          null);
      }else{
    	  rowView = View.inflate(this.context, R.layout.mx_mail_contact_dropdown_item,
    	          null);
    	  viewHolder.nameView = (TextView) rowView.findViewById(R.id.contact_name);
          viewHolder.addressView = (TextView) rowView
              .findViewById(R.id.contact_address);	  
      }
      
      // Horizontal padding comes from a dimension resource; top and bottom are forced to 0.
      int padding = context.getResources().getDimensionPixelSize(R.dimen.mx_mail_auto_contact_list_padding); 
      rowView.setPadding(padding, 0, padding, 0);

      rowView.setTag(viewHolder);
      
      // Only ACTION_DOWN is handled, hiding the keyboard of the autocomplete view's window; false
      // is returned so the list still receives the touch.
      rowView.setOnTouchListener(new View.OnTouchListener() {
		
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
      rowView = convertView;
      // Reuses the holder stored with setTag at inflation, so findViewById is not repeated on
      // every bind.
      viewHolder = (ViewHolder) rowView.getTag();
    }

    if (null != viewHolder.nameView) {
    	// A "user" contact shows the cached person's name when the cache has one, and otherwise
    	// falls back to the contact's own name.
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
    	viewHolder.addressView.setText(aContact.getEmail());
    }
    return rowView;
  }

  public Filter getFilter() {
    if (contactFilter == null) {
      contactFilter = new SimpleContactFilter();
    }
    return contactFilter;
  }

  
  class SimpleContactFilter extends Filter {

	    protected FilterResults performFiltering(CharSequence constraint) {
	      FilterResults results = new FilterResults();

	      DBStoreHelper dbHelper = DBStoreHelper.getInstance(context);
	      
	      List<MailContact> contacts = null;
	      
	      // A null or empty constraint loads every contact of the identity; any other text is
	      // passed on as the search term.
	      if (constraint != null && !"".equals(constraint)) {
	    	  contacts = dbHelper.getMailContacts(currentUserID,constraint.toString());
	      } else {
	    	  contacts = dbHelper.getMailContacts(currentUserID,null);
	      }

	      // Null or empty matches become count 0 with null values.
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
	      // Clears before adding so only this pass's matches remain; the placeholder goes in last
	      // and is present even when nothing matched.
	      contacts.clear();
	      if (results.count > 0) {
	        contacts.addAll((List<MailContact>) results.values);
	      }
	      
	      // Placeholder entry shown as the "select contact" row
	      MailContact nullContact = new MailContact();
	      nullContact.setId(-1001);
	      contacts.add(nullContact);
	      SimpleContactAutoCompleteAdapter.this.notifyDataSetChanged();
	    }

	    @Override
	    public CharSequence convertResultToString(Object resultValue) {
	      MailContact aContact = (MailContact) resultValue;
	      
	      // For the placeholder the field's current text is returned instead of an address.
	      if(aContact.getId() == -1001){
	    	  return autoCompleteView.getText();
	      }
	      
	      // A cached user gives "personName|email|personId,", an uncached user
	      // "contactName|email|userId,", and any other contact "name|email,"; the trailing comma
	      // separates addresses.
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
