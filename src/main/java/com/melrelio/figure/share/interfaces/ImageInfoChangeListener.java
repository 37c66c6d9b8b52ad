/*
 * Callback contract for handing a selected HomeFragmentAdapter.ChangeHolder to a listener.
 */
package com.melrelio.figure.share.interfaces;

import com.melrelio.figure.share.adapter.HomeFragmentAdapter;

public interface ImageInfoChangeListener {
    void setSelImageInfo(HomeFragmentAdapter.ChangeHolder holder);
}
