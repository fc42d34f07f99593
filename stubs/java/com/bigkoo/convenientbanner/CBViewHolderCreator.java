// Stand-in for the page holder factory (CBViewHolderCreator) of the ConvenientBanner library, which is not served.
package com.bigkoo.convenientbanner;

public interface CBViewHolderCreator<T> {
    T createHolder();
}
