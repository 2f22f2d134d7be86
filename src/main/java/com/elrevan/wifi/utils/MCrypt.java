package com.elrevan.wifi.utils;

/**
 * Request cipher of HttpUtil. HttpUtil keeps one but sends in the clear (isMcrypt is false), so
 * nothing of it is called.
 */
public class MCrypt {
}
