/*
 * Copies R.id values into constants at class initialisation. The widget classes bind root to the
 * tap intent and photo to the fetched bitmap through these names, so each field follows the R.id
 * value it copies.
 */
package res;

import com.calrilio.wanderpost.R;

// The view ids the widget code binds, as aapt assigns them.
public final class ViewIds {
    public static final int root = R.id.root;
    public static final int frame = R.id.frame;
    public static final int topLeftCorner = R.id.topLeftCorner;
    public static final int topRightCorner = R.id.topRightCorner;
    public static final int photo = R.id.photo;
    public static final int postcard = R.id.postcard;
    public static final int avatar = R.id.avatar;
    public static final int caption = R.id.caption;
    public static final int badges = R.id.badges;
    public static final int unseenCount = R.id.unseenCount;
    public static final int mailroom = R.id.mailroom;
}
