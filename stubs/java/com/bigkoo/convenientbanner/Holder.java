// Stand-in for the page holder (Holder) of the ConvenientBanner library, which is not served.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.view.View;

public interface Holder<T> {
    /** Makes the page view. */
    View createView(Context context);

    /** Binds the page view to the item at the position. */
    void UpdateUI(Context context, int position, T data);
}
