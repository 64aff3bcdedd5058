/*
 * Copies R.layout.widget into a constant under the res package.
 */
package res;

import com.calrilio.wanderpost.R;

// The layout ids the widget code uses, as aapt assigns them.
public final class LayoutIds {
    public static final int widget = R.layout.widget;
}
