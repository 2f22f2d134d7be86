/*
 * Callback that receives the type string of a clicked event.
 */
package com.elrevan.wifi.beans;

public interface EventClick {
    void eventClick(String type);
}
