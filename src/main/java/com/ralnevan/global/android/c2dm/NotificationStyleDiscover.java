/*
 * Finds the text colors the platform uses for notification titles and bodies, so a custom
 * notification layout can match them. It builds a throwaway notification with known marker texts
 * and inflates its standard content view. It then searches the view tree for the TextViews showing
 * those markers and reads their default colors. Any failure, or a marker that is never found,
 * leaves the getters returning black.
 */
package com.ralnevan.global.android.c2dm;

import android.app.Notification;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevan.annotations.proguard.PrivateAPI;
import com.ralnevan.global.android.support.Logger;

@PrivateAPI
public class NotificationStyleDiscover {
    private Context context;
    private Integer titleColor = null;
    private Integer textColor = null;

    NotificationStyleDiscover(Context context_) {
        this.context = context_;

        // textColor is still null from its initializer here, so the search always runs once per
        // instance.
        if (textColor == null) {
            findNotificationStyle();
        }
    }

    public int getTitleColor() {
        if (this.titleColor != null) {
            return this.titleColor.intValue();
        } else {
            //return the default black color, if no color is apparently supplied by the system.
            return Color.BLACK;
        }
    }

    public int getTextColor() {
        if (this.textColor != null) {
            return this.textColor.intValue();
        } else {
            //return the default black color in case system doesn't specify any color
            return Color.BLACK;
        }
    }


    @SuppressWarnings("deprecation")
    private void findNotificationStyle() {
        //using standard Notification API to create a temporary notification and then get its respective inflated view to detect its relevant styles.
        Notification n;
        String searchForTitle = "SearchForTitle", searchForText = "SearchForText";
        try {

            n = new Notification();
            // The marker strings are what findColors matches on, so the title and text views are
            // told apart by their content alone.
            n.setLatestEventInfo(this.context, searchForTitle, searchForText, null);
            LinearLayout group =
                    new LinearLayout(this.context);
            // Inflates the notification's RemoteViews into real views against this context so
            // their text colors can be read.
            View contentView = n.contentView.apply(this.context, group);

            findColors((ViewGroup) contentView);

            group.removeAllViews();

        } catch (Exception e) {
            //if any error occurs, use black color for notification messages as default
            Logger.warn("NotificationStyleDiscover", "Caught exception while detecting device's default color. Using black color instead.");
            // Black matches the getters' own fallback, so a failed search and a missing color look
            // the same to callers.
            this.textColor = Color.BLACK;
            this.titleColor = Color.BLACK;
        }
    }

    /**
     * Depth-first search that returns true as soon as both colors are set, which stops the
     * recursion at every level. Text equal to SearchForText sets textColor, and any other text
     * starting with SearchFor sets titleColor. Returns false when the subtree lacks one of them,
     * keeping whatever was found.
     */
    private boolean findColors(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof TextView) {
                TextView v = (TextView) parent.getChildAt(i);
                String t = v.getText().toString();
                if (t.startsWith("SearchFor")) {
                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                    if (t.equals("SearchForText")) {
                        textColor = v.getTextColors().getDefaultColor();
                    } else {
                        titleColor = v.getTextColors().getDefaultColor();
                    }

                    if (textColor != null && titleColor != null) {
                        return true;
                    }
                }
            } else if (parent.getChildAt(i) instanceof ViewGroup) {
                if (findColors((ViewGroup) parent.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }
}
