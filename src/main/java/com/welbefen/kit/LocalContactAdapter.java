/*
 * Lists contacts as selectable rows with name, number, a check icon and an alphabetical section
 * label. The caller owns both the contact list and the map of selected contacts keyed by contact
 * id. The adapter only reads them, so a selection change shows once the rows are redrawn.
 * Search-result mode hides the section labels. getView stores the current row's holder in a field
 * that updateIndexLabel then writes to, so that helper works only when called from getView after
 * the holder is set.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.LocalContact;

import java.util.List;
import java.util.Map;

public class LocalContactAdapter extends BaseAdapter {

    private List<LocalContact> data = null;
    
    private Map<String, LocalContact> selectedContacts = null;

    private Context ctx;

    /**
     * Shared between getView and updateIndexLabel; it points at the holder of the row currently
     * being bound.
     */
    private LocalContactHolder holder;
    
    private boolean searchResultMode = false;
    
    public LocalContactAdapter(Context ctx, List<LocalContact> data,Map<String, LocalContact> selectedContacts) {
        super();
        this.ctx = ctx;
        this.data = data;
        this.selectedContacts = selectedContacts;
    }

    public void setSearchResult(boolean searchResult) {
        this.searchResultMode = searchResult;
    }
    
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int index) {
        return data.get(index);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        try {
            final LocalContact contact = data.get(position);
            if(view == null) {
                holder = new LocalContactHolder();
                
                view = LayoutInflater.from(ctx).inflate(R.layout.mx_local_contact_item, null);

                holder.checkIcon = (ImageView) view.findViewById(R.id.selectIcon);
                
                holder.phoneView = (TextView) view.findViewById(R.id.cell_num);
                
                holder.nameView = (TextView) view.findViewById(R.id.name);
                
                holder.indexLabel = (TextView) view.findViewById(R.id.index_label);
                
                view.setTag(holder);
            }else {
                holder = (LocalContactHolder)view.getTag();
            }
            
            holder.nameView.setText(contact.getName());
            
            // Cleared first, so a recycled row shows no number when this contact's phone is null
            // or blank.
            holder.phoneView.setText("");
            
            if(contact.getPhone() != null && !"".equals(contact.getPhone().trim())) {
                holder.phoneView.setText(contact.getPhone());
            }
            
            if(!searchResultMode) {
                updateIndexLabel(contact,position);
            }else {
                holder.indexLabel.setVisibility(View.GONE);
            }
            
            // A contact counts as selected when its id is a key in the shared map; the map's
            // values are not read.
            if(selectedContacts.containsKey(contact.getId())) {
                holder.checkIcon.setImageResource(R.drawable.mx_icon_checkbox_selected);
            }else {
                holder.checkIcon.setImageResource(R.drawable.mx_icon_checkbox_normal);
            }
            
        } catch (OutOfMemoryError e) {
            // Out-of-memory errors and other exceptions are swallowed, and the view is returned as
            // far as it was bound.
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            
            e.printStackTrace();
        }

        return view;
    }
    
    private void updateIndexLabel(LocalContact contact,int position) {
        String nowIndexLabel = null,preIndexLabel = null;
        String  nowLabelName  = NameFormatter.format(contact.getName());
        nowIndexLabel = StringUtils.getFirstLetter(nowLabelName);
        
        // The first row compares against a single space, so it shows its label unless that label
        // is itself a space; a null entry before this row fails the instanceof test and counts the
        // same way.
        if((position-1)>=0) {
            Object tempObj = data.get(position-1);
            if(tempObj instanceof LocalContact) {
                LocalContact tempPeople = (LocalContact)tempObj;
                String fullName = NameFormatter.format(tempPeople.getName());
                preIndexLabel = StringUtils.getFirstLetter(fullName);
            }else {
                preIndexLabel = " ";
            }
        }else {
            preIndexLabel = " ";
        }

        // A label is shown only where it differs from the previous row's; if getFirstLetter gives
        // A, A, B for three rows, labels appear on rows 0 and 2.
        if(preIndexLabel != null && preIndexLabel.equals(nowIndexLabel)) {
            holder.indexLabel.setVisibility(View.GONE);
        }else {
            holder.indexLabel.setVisibility(View.VISIBLE);
            holder.indexLabel.setText(nowIndexLabel);
        }
    }
    
    private class LocalContactHolder {
        TextView nameView;
        
        TextView indexLabel;
        
        TextView  phoneView;
             
        ImageView checkIcon;
    }
}
