package com.elrevan.wifi.utils;

import android.content.Context;

/**
 * Unit conversion for layouts built in code.
 */
public class DisplayUtil {
	public static int dip2px(Context context, float dipValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}
}
