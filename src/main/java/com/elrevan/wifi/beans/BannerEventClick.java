/*
 * Callback that receives the id and category strings of a clicked item.
 */
package com.elrevan.wifi.beans;

public interface BannerEventClick {
    void eventClick(String id,String category);

}
