/*
 * Dialog for picking the user's gender, opened with the value stored in UserInfoManager already
 * checked. Picking a button reports 0 for man or 1 for female to the hosting activity through
 * sexSetListener, then closes the dialog. The close button dismisses it without reporting
 * anything.
 */
package com.elrevan.wifi.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.UserInfo;
import com.elrevan.wifi.beans.UserInfoManager;

public class SexSetDialog extends DialogFragment {

	// 选择完性别后回调
	public interface sexSetListener {
		/**
		 * id is 0 when the man button is picked and 1 when the female button is picked.
		 */
		public void onSexSetComplete(int id);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setCancelable(true);
		setStyle(STYLE_NO_FRAME, R.style.accounts_dialog_profile_style);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LinearLayout linearLayout = (LinearLayout) inflater.inflate(
				R.layout.dialog_profile_sexset, container, false);

		RadioGroup radioGroup = (RadioGroup) linearLayout
				.findViewById(R.id.sex_radioGroup);
		final RadioButton manBtn = (RadioButton) linearLayout
				.findViewById(R.id.sex_radioMan);
		final RadioButton femaleBtn = (RadioButton) linearLayout
				.findViewById(R.id.sex_radioFemale);

		// 判断显示性别：0男，1女
		UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
		// Gender 0 checks man, 1 checks female, and any other value leaves both unchecked. This
		// runs before the change listener is attached, so showing the stored value neither reports
		// it back nor dismisses the dialog.
		if (userInfo.getGender() == 0) {
			manBtn.setChecked(true);
		} else if (userInfo.getGender() == 1) {
			femaleBtn.setChecked(true);
		} else {
			femaleBtn.setChecked(false);
			manBtn.setChecked(false);
		}

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// The hosting activity must implement sexSetListener, or this cast fails.
						sexSetListener listener = (sexSetListener) getActivity();
						if (manBtn != null && manBtn.getId() == checkedId) {
							listener.onSexSetComplete(0);
						} else if (femaleBtn != null
								&& femaleBtn.getId() == checkedId) {
							listener.onSexSetComplete(1);
						}
						dismiss();
					}
				});

		Button closeBtn = (Button) linearLayout.findViewById(R.id.sex_close);
		closeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		return linearLayout;
	}
}
