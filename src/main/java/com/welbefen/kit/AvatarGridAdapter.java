/*
 * Supplies a grid with one cell per person id, each showing an avatar and a name looked up from
 * the person cache. Tapping the avatar opens that person's detail page. The id list is read on
 * every count and bind, so changes to it appear only when the grid rebinds.
 */
package com.welbefen.kit;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.cache.CachePerson;

import java.util.List;

/**
 * Grid of person avatars with names, resolved from ids through PersonCache.getPersonById. setIds
 * must be called before the grid asks for its count.
 */
public class AvatarGridAdapter extends BaseAdapter {

  /**
   * Held by reference and not copied; each position indexes straight into this list.
   */
  List<String>        ids;

  private Context     context;

  public void setIds(List<String> ids) {
    this.ids = ids;
  }

  public AvatarGridAdapter(Context context) {
    this.context = context;
  }

  @Override
  public int getCount() {
    return ids.size();
  }

  @Override
  public Object getItem(int position) {
    // Returns the position itself, boxed, and not the person or the id.
    return position;
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = convertView;
    // A view is inflated only when none is recycled; either way it is bound to this position.
    if (view == null) {
      view = LayoutInflater.from(context).inflate(R.layout.mx_action_join_avatar, null);
    }
      ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
      TextView tv_avatar_name = (TextView) view.findViewById(R.id.avatar_name);
      // The placeholder is set first so that a recycled cell does not keep the previous person's
      // image when no person is found.
      avatar.setImageResource(R.drawable.mx_default_icon_attach);
      final CachePerson person = PersonCache.getInstance().getPersonById(context, ids.get(position));
      // An unknown id leaves a blank name and no click action. It also returns before the layout
      // size is set, so the cell keeps whatever layout params it already had.
      if (person == null) {
        tv_avatar_name.setText("");
        avatar.setOnClickListener(null);
        return view;
      }
      UiHelper.displayAvatar(person.getAvatar_url(), avatar);
      avatar.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          UiHelper.openPersonDetail(context, person.getPersonID());
        }
      });
      tv_avatar_name.setText(person.getName());
      // Each cell is the avatar width wide and the avatar width plus the extra height tall. For
      // example, 48 and 20 give a 48 by 68 cell, and the int cast truncates fractional pixels.
      int width = (int) context.getResources().getDimension(R.dimen.mx_circle_item_action_popup_avatar_size);
      int height = (int) context.getResources().getDimension(R.dimen.mx_circle_item_action_popup_gridview_height);
      AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width + height);
      view.setLayoutParams(params);
    return view;
  }
}
