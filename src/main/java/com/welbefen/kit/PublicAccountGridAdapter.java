/*
 * Lays out public-account owners as grid cells with an avatar, a nickname and an optional delete
 * badge. Placeholder owners keep their cell but hide its content. Delete mode, switched by
 * enterDeleteMode and exitDeleteMode, shows the badge on accounts whose cached info says they were
 * not auto-subscribed. Tapping the badge sends the account's public person id to the Handler given
 * through setHandler. The mode flag is read only inside getView, so cells already on screen change
 * only when they are rebound.
 */
package com.welbefen.kit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.mx.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class PublicAccountGridAdapter extends BaseAdapter {

    private List<ConversationOCUOwner> data = null;

    private Context ctx;

    private GridHolder holder;

    /**
     * Must be set before a delete badge can be tapped, because the click listener reads it at
     * click time.
     */
    private Handler handler;

    private boolean isDeleteStatus = false;

    public PublicAccountGridAdapter(Context ctx, List<ConversationOCUOwner> data) {
        super();
        this.ctx = ctx;
        this.data = data;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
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
            final ConversationOCUOwner owner = data.get(position);
            if(view == null) {
                holder = new GridHolder();
                
                view = LayoutInflater.from(ctx).inflate(R.layout.mx_cmcontact_public_grid_item, null);

                holder.avatarView = (ImageView) view.findViewById(R.id.app_avatar_iv);

                holder.deleteButton = (ImageView) view.findViewById(R.id.del_btn);

                holder.nicknameView = (TextView) view.findViewById(R.id.brand_service_nickname);

                holder.infoContainer = (RelativeLayout) view.findViewById(R.id.app_info_container);
                
                view.setTag(holder);
            }else {
                holder = (GridHolder)view.getTag();
            }
            
            if(owner.isPlaceHolder()) {
                // INVISIBLE rather than GONE keeps the cell's space, so the grid stays aligned
                // around placeholders.
                holder.infoContainer.setVisibility(View.INVISIBLE);
            }else {
                holder.infoContainer.setVisibility(View.VISIBLE);
                
                ImageLoader imageLoader = ImageLoader.getInstance();
                // A null URL shows the bundled default head directly; any non-null URL, even an
                // empty one, goes to the loader.
                if (owner.getAvatar_url() != null) {
                    imageLoader.displayImage(owner.getAvatar_url(), holder.avatarView,
                            MXKit.getInstance().getAvatarDisplayImageOptions(), ImageListeners.animateFirstListener);
                } else {
                    holder.avatarView.setImageResource(R.drawable.mx_brand_default_head);
                }

                holder.nicknameView.setText(owner.getPerson_name());

                // Info is looked up by the owner's current user id as a string plus the OCU id;
                // with no cached info there is no delete badge.
                ConversationOcuInfo info = CacheManager.getInstance().getOcuInfo(
                        String.valueOf(owner.getCurrent_user_id()), owner.getOcuID());
                
                if(isDeleteStatus && info != null && !info.isAuto_subscribed()) {
                    holder.deleteButton.setVisibility(View.VISIBLE);
                    holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            // The message's what is 0 and its obj is the public person id as a
                            // String; the receiving Handler must expect that shape.
                            Message msg = handler.obtainMessage(0,String.valueOf(owner.getPublic_person_id()));
                            handler.sendMessage(msg);
                        }
                    });
                }else {
                    // Outside delete mode the badge is hidden, but a listener set earlier stays on
                    // the recycled view.
                    holder.deleteButton.setVisibility(View.GONE);
                }
            }
            
        } catch (OutOfMemoryError e) {
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return view;
    }
    
    public void enterDeleteMode() {
        isDeleteStatus = true;
    }
    
    public void exitDeleteMode() {
        isDeleteStatus = false;
    }
    
    private class GridHolder {
        ImageView avatarView;
        ImageView deleteButton;
        TextView nicknameView;
        RelativeLayout infoContainer;
    }
}
