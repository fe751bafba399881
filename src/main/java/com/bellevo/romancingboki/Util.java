/*
 * Helpers for RelativeLayout parameters on views built in code.
 */
package com.bellevo.romancingboki;

import android.view.View;
import android.widget.RelativeLayout;

public class Util {

    public static RelativeLayout.LayoutParams CreateLP() {
        return new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
        );
    }

    /**
     * The cast throws ClassCastException unless the view's parameters are
     * RelativeLayout.LayoutParams.
     */
    public static RelativeLayout.LayoutParams GetLP(View view){
        return (RelativeLayout.LayoutParams) view.getLayoutParams();
    }
}
