/*
 * Shows a list of avatar image URLs as clickable icon rows, and leaves both the image loading and
 * the click action to an AvatarCallback given at construction. getView inflates a new row or
 * reuses a recycled one through its AvatarHolder tag. It then asks the callback for a click
 * listener and to bind the icon for that row's URL.
 */
package com.ralnevan.global.android.social.picker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.support.Logger;

import java.util.List;

public final class AvatarAdapter extends ArrayAdapter<String> {

    private List<String>      items;
    LayoutInflater            inflater;
    private AvatarCallback callback;

    /**
     * Gives each row its behaviour: bindIcon is called for every row shown, and
     * createClickListener is called on each bind so the listener refers to the row's current URL.
     */
    public interface AvatarCallback
    {
        public abstract void bindIcon(ImageView icon, String imageUrl);
        public abstract View.OnClickListener createClickListener(String imageUrl);
    }

    public AvatarAdapter(Context context, List<String> items, AvatarCallback callback) {
        // Passes 0 as the resource id because getView inflates its own layout rather than using
        // the base adapter's.
        super(context, 0, items);
        this.items = items;

        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        this.callback = callback;
    }

    static final class AvatarHolder
    {
        protected ImageView icon = null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        final String avatar = this.items.get(position);

        View v = null;
        ImageView icon = null;
        AvatarHolder holder = null;

        if (convertView == null) {
            v = inflater.inflate(Ralnevan.__private.getLayoutResourceId("ralnevan_avatar_picker_item"), null);

            // Set holder object
            icon = (ImageView) v.findViewById(Ralnevan.__private.getViewResourceId("icon"));
            holder = new AvatarHolder();

            Logger.debug("AvatarAdapter", "currentPosition=" + position);
            Logger.debug("AvatarAdapter", "icon=" + avatar);
            
            if (avatar != null) {
                icon.setOnClickListener(callback.createClickListener(avatar));
                
                holder.icon = icon;
                v.setTag(holder);
            }
        } else {
            v = convertView;
            holder = (AvatarHolder) v.getTag();
            
            icon = holder.icon;
            // A recycled row's old listener still refers to its previous URL, so a new one is set
            // for the URL now in this row.
            icon.setOnClickListener(callback.createClickListener(avatar));
        }

        callback.bindIcon(icon, avatar);
        
        return v;
    }
}
