// Stand-in for the page holder (Holder) of the ConvenientBanner library, which is not served.
package com.bigkoo.convenientbanner;

import android.content.Context;
import android.view.View;

public interface b<T> {
    /** Makes the page view. */
    View a(Context context);

    /** Binds the page view to the item at the position. */
    void a(Context context, int position, T data);
}
