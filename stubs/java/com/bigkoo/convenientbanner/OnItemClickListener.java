// Stand-in for the page click listener (OnItemClickListener) of the ConvenientBanner library, which is not served.
package com.bigkoo.convenientbanner;

public interface OnItemClickListener {
    void onItemClick(int position);
}
