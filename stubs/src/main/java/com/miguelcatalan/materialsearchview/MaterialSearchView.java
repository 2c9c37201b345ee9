// Stand-in for the MaterialSearchView library's MaterialSearchView (not served by the registry).
package com.miguelcatalan.materialsearchview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The app only finds this view in a layout by id; nothing else of the widget is used.
 */
public class MaterialSearchView extends FrameLayout {
    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
