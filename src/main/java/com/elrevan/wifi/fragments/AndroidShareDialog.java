/*
 * Builds a share dialog entirely in code. It is a white horizontal row with one equal-width cell
 * per target, and the dialog is anchored to the bottom of the screen at full width. ICONS, NAMES
 * and TARGETS are read by the same index. A tap calls share, which builds a text/plain ACTION_SEND
 * with the invitation and points it at the cell's target. If no activity handles it, share falls
 * back to the chooser, then closes the dialog.
 */
package com.elrevan.wifi.fragments;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;

/**
 * 邀请好友: a row of share targets (WeChat, Moments, QQ, Weibo, other). Each hands the invitation
 * to its app with ACTION_SEND; "other", or a target whose app is missing, opens the system chooser.
 */
public class AndroidShareDialog extends Dialog {
	/**
	 * ICONS, NAMES and TARGETS must keep the same length and order. The loop runs over
	 * ICONS.length and reads the other two arrays at the same index.
	 */
	private static final int[] ICONS = {R.drawable.share_wechat_icon, R.drawable.share_wxcircle_icon,
			R.drawable.share_qq_icon, R.drawable.share_sina_icon, R.drawable.share_other};
	private static final String[] NAMES = {"WeChat", "Moments", "QQ", "Weibo", "Other"};
	/** package and activity of each target; a null activity lets the package choose, a null package is the chooser */
	private static final String[][] TARGETS = {{"com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI"},
			{"com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI"}, {"com.tencent.mobileqq", null},
			{"com.sina.weibo", null}, {null, null}};

	public AndroidShareDialog(Context context) {
		super(context, R.style.shareDialogTheme);
		setCanceledOnTouchOutside(true);
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(0xFFFFFFFF);
		// Converts 16dp to pixels; for example, a density of 2.0 gives 32px.
		int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
		layout.setPadding(padding, padding, padding, padding);
		for (int i = 0; i < ICONS.length; i++) {
			final int target = i;
			TextView item = new TextView(context);
			item.setText(NAMES[i]);
			item.setGravity(Gravity.CENTER);
			item.setCompoundDrawablesWithIntrinsicBounds(0, ICONS[i], 0, 0);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share(target);
				}
			});
			// Each cell has width 0 and weight 1, so the cells split the row equally.
			layout.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		setContentView(layout);
		// The window is set after the content, pinned to the bottom and stretched to full width.
		getWindow().setGravity(Gravity.BOTTOM);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private void share(int target) {
		Context context = getContext();
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_title));
		// The content and the url are joined with no separator.
		send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.invite_content) + context.getString(R.string.invite_url));
		// The chooser is always built so that it is ready as the fallback.
		Intent chooser = Intent.createChooser(send, context.getString(R.string.my_invite));
		Intent intent = chooser;
		if (TARGETS[target][0] != null) {
			// A copy is aimed at the target, leaving the send intent inside the chooser unchanged.
			intent = new Intent(send);
			if (TARGETS[target][1] != null) {
				intent.setClassName(TARGETS[target][0], TARGETS[target][1]);
			} else {
				// With only a package given, that package's own activities decide how to handle
				// the send.
				intent.setPackage(TARGETS[target][0]);
			}
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			// Only a missing activity is caught, and the chooser is opened instead.
			context.startActivity(chooser);
		}
		// The dialog is closed whichever path started an activity.
		dismiss();
	}
}
