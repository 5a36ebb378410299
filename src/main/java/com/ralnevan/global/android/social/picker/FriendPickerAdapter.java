/*
 * Lists users as rows with a thumbnail, nickname, checkbox and email icon, on two alternating
 * background colours. Each row's checked state is kept in checkedStates, keyed by user id, rather
 * than in the recycled checkbox, so getView restores the box from the map every time a row is
 * bound. Checkbox changes go to an optional SelectionListener, and the checkbox is tagged with its
 * current user so the listener can tell whose row changed. The listener is cleared for a moment
 * while getView sets the box itself.
 */
package com.ralnevan.global.android.social.picker;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevan.global.android.Ralnevan;
import com.ralnevan.global.android.image.ImageOptions;
import com.ralnevan.global.android.support.Logger;
import com.ralnevan.global.android.data.User;
import com.ralnevan.ww.android.network.util.ImageLoader;

import java.util.HashMap;
import java.util.List;

public final class FriendPickerAdapter extends ArrayAdapter<User>
{
    private List<User>    users;
    LayoutInflater        inflater;
    /**
     * Row backgrounds as ARGB values, chosen by position modulo the array length.
     */
    private int[]         rowColors   = { 0xFFFFFFFF, 0xFFe6edf5 };
    private SelectionListener  selectionListener;
    private final String itemLayout      = "ralnevan_friend_picker_list_item";
    /**
     * Checked state per user id. The adapter itself only ever adds false defaults here, and
     * getCheckedStates returns this same map, so entries set through it are what getView applies.
     */
    private HashMap<String, Boolean> checkedStates;

    public interface SelectionListener
    {
        public void onSelectionChanged(CompoundButton checkbox, boolean ischecked);
    }

    public FriendPickerAdapter(Context context, int textViewId, List<User> items)
    {
        super(context, textViewId, items);
        this.users = items;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.checkedStates = new HashMap<String, Boolean>();
    }

    static final class FriendViewHolder
    {
        protected ImageView    icon         = null;
        protected TextView     nameView     = null;
        protected User         user         = null;
        protected CheckBox     checkBox     = null;
        protected ImageView    emailIcon    = null;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        final User user = this.users.get(position);

        View v = null;
        FriendViewHolder holder;

        if (convertView == null) {
            v = inflater.inflate(Ralnevan.__private.getLayoutResourceId(itemLayout), null);

            // Set holder object
            holder = new FriendViewHolder();

            Logger.debug("PeopleAdapter", "currentPosition=" + position);
            Logger.debug("PeopleAdapter", "userId=" + user.getId());

            if (user != null) {
                holder.nameView = (TextView) v.findViewById(Ralnevan.__private.getViewResourceId("friend_picker_list_item_name"));
                holder.icon = (ImageView) v.findViewById(Ralnevan.__private.getViewResourceId("friend_picker_list_item_user_icon"));
                holder.emailIcon = (ImageView) v.findViewById(Ralnevan.__private.getViewResourceId("friend_picker_email_icon"));
                holder.checkBox = (CheckBox) v.findViewById(Ralnevan.__private.getViewResourceId("friend_picker_list_item_checkbox"));
                // Reads the listener through the getter at each change instead of capturing it,
                // which is what lets getView mute it by nulling the field.
                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        if (getSelectionListener() != null) {
                            getSelectionListener().onSelectionChanged(buttonView, isChecked);
                        }
                    }
                });
                // The SelectionListener receives only the CompoundButton, so tagging the checkbox
                // with its user lets it find the user the row belongs to.
                holder.checkBox.setTag(user);
                v.setTag(holder);
            }
        } else {
            v = convertView;
            holder = (FriendViewHolder) v.getTag();
            // A recycled row now shows another user, so the tag is moved to keep listener
            // callbacks pointing at the right one.
            holder.checkBox.setTag(user);
        }

        // A user seen for the first time starts unchecked, which also keeps the get below from
        // returning null and failing on unboxing.
        if (!checkedStates.containsKey(user.getId())) {
            checkedStates.put(user.getId(), false);
        }

        // With two colours, position 0 gets the first, 1 the second, 2 the first again, and so on.
        int colorPos = position % rowColors.length;

        String iconUrl = this.users.get(position).getThumbnailUrl();
        if (iconUrl != null) {
            (new ImageLoader()).load(iconUrl, holder.icon,
                    BitmapFactory.decodeResource(getContext().getResources(), Ralnevan.__private.getDrawableResourceId("no_user_icon")),
                    new ImageOptions(128, 0));
        }

        if (holder.nameView != null) {
            holder.nameView.setText(this.users.get(position).getNickname());
        }

        holder.user = this.users.get(position);

        SelectionListener currentListener = selectionListener;
        selectionListener = null; // suppress listener notification when checking state is set
        // Without the muting above, setChecked on a recycled box whose old state differs would
        // fire onCheckedChanged and report a change the user never made.
        holder.checkBox.setChecked(checkedStates.get(user.getId()));
        selectionListener = currentListener;

        // The email icon shows only for users who do not have the app, and INVISIBLE keeps its
        // space in the row.
        holder.emailIcon.setVisibility(user.isHasApp() ? View.INVISIBLE : View.VISIBLE);

        v.setBackgroundColor(rowColors[colorPos]);

        return v;
    }

    public SelectionListener getSelectionListener()
    {
        return selectionListener;
    }

    public void setSelectionListener(SelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    public HashMap<String, Boolean> getCheckedStates()
    {
        return checkedStates;
    }

}
