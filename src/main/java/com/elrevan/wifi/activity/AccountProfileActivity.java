/*
 * Lets the user view and edit their profile. onCreate wires the rows and then fills them through
 * refreshShow, which reads UserInfoManager's current user each time it runs. The avatar choice
 * from ChangeHeadDialog arrives in onSelectComplete, which starts the camera or gallery; the
 * picture comes back in onActivityResult and is only shown on screen. A sex choice from
 * SexSetDialog is sent as User.update, and the reply replaces the stored user. Log-out sends
 * User.logout, clears the stored user and finishes with RESULTCODE_CLEAR.
 */
package com.elrevan.wifi.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.beans.UserInfo;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.fragments.ChangeHeadDialog;
import com.elrevan.wifi.fragments.SexSetDialog;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.ProfileItemView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

/**
 * 个人资料: the logged-in user's avatar, phone, nickname and sex, and log-out. Opened from the left
 * menu's header with request 100; hands back 101 after a log-out and 103 on back.
 */
public class AccountProfileActivity extends BaseActivity implements ChangeHeadDialog.SelectButtonListener,
		SexSetDialog.sexSetListener {
	/**
	 * This is the request code for the nickname screen. onActivityResult, however, recognises the
	 * nickname result by its result code alone.
	 */
	private static final int REQUEST_NICKNAME = 100;
	/**
	 * This value and REQUEST_PICTURE are both the choice ids that ChangeHeadDialog passes in and
	 * the request codes used to start the picker. That lets onActivityResult tell a photo from a
	 * picked picture.
	 */
	private static final int REQUEST_CAMERA = 1;
	private static final int REQUEST_PICTURE = 2;

	private ProfileItemView avatarItem, phoneItem, nicknameItem, sexItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_profile);
		((TextView) findViewById(R.id.accounts_top_title)).setText(R.string.account_profile);
		findViewById(R.id.linear_top_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		avatarItem = (ProfileItemView) findViewById(R.id.profile_avatar);
		avatarItem.setTitleText(R.string.profile_phote_profile);
		// The avatar row only displays the picture; changing it goes through the separate row
		// below.
		avatarItem.setArrowVisibility(View.INVISIBLE);
		ProfileItemView changeAvatarItem = (ProfileItemView) findViewById(R.id.rl_change_avatar);
		changeAvatarItem.setTitleText(R.string.profile_phote_new_head);
		changeAvatarItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new ChangeHeadDialog().show(getFragmentManager(), "ChangeHeadDialog");
			}
		});

		phoneItem = (ProfileItemView) findViewById(R.id.profile_phone);
		phoneItem.setTitleText(R.string.profile_account);
		phoneItem.setArrowVisibility(View.INVISIBLE);
		nicknameItem = (ProfileItemView) findViewById(R.id.profile_nickname);
		nicknameItem.setTitleText(R.string.profile_nickname);
		nicknameItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(AccountProfileActivity.this, AccountNicknameActivity.class),
						REQUEST_NICKNAME);
			}
		});
		sexItem = (ProfileItemView) findViewById(R.id.profile_sex);
		sexItem.setTitleText(R.string.profile_sex);
		sexItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new SexSetDialog().show(getFragmentManager(), "SexSetDialog");
			}
		});

		ProfileItemView logoutItem = (ProfileItemView) findViewById(R.id.profile_logout);
		logoutItem.setTitleText(R.string.account_logout);
		logoutItem.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
		// This call must come after every row has been found, because refreshShow writes into
		// them.
		refreshShow();
	}

	/** Fills the rows from the stored user; without one (cleared meanwhile) they stay as they are. */
	private void refreshShow() {
		UserInfo userInfo = UserInfoManager.getInstance().getUserInfo();
		if (userInfo == null) {
			return;
		}
		phoneItem.setConText(userInfo.getPhoneNumStr());
		nicknameItem.setConText(userInfo.getUserName());
		// 0男，1女
		if (userInfo.getGender() == 0) {
			sexItem.setConImageResource(R.drawable.icon_profile_sex_man);
		} else if (userInfo.getGender() == 1) {
			sexItem.setConImageResource(R.drawable.icon_profile_sex_female);
		} else {
			// Any gender other than 0 or 1 shows the neutral icon.
			sexItem.setConImageResource(R.drawable.icon_profile_sex_all);
		}
		// The default avatar is set first, and it stays when the user has no picture url.
		avatarItem.setConImageResource(R.drawable.default_avatar);
		if (!TextUtils.isEmpty(userInfo.getPic())) {
			ImageLoader.getInstance().displayImage(userInfo.getPic(), getAvatarImage(),
					CommonUtil.getDisplayImageOptions());
		}
	}

	private ImageView getAvatarImage() {
		// This is the image view inside the avatar row, looked up on each call.
		return (ImageView) avatarItem.findViewById(R.id.profile_item_content_image);
	}

	private void logout() {
		MobclickAgent.onEvent(this, "10040");
		CommonUtil.makeThreadRequest(new HttpCallBack() {
			@Override
			public void back(JSONObject data, String method) {
				// If data is null, nothing changes: the user stays stored and the screen stays
				// open.
				if (data != null) {
					UserInfoManager.getInstance().clearUserInfo();
					// This result code lets the opener see that the user logged out.
					setResult(AppConst.RESULTCODE_CLEAR);
					finish();
				}
			}
		}, true, 0L, "User.logout");
	}

	@Override
	public void onSexSetComplete(final int id) {
		CommonUtil.makeThreadRequest(new HttpCallBack() {
			@Override
			public void back(JSONObject data, String method) {
				if (data != null) {
					UserInfoManager.getInstance().refreshUserInfo(data);
					UserInfoManager.getInstance().clearRequestUserInfo();
					CommonUtil.toastDefault(R.string.accounts_set_sex_suss);
					// refreshShow writes to views, so the callback posts it to the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							refreshShow();
						}
					});
				}
			}
		}, true, 0L, "User.update", "gender=" + id);
	}

	/** 1 takes a photo, 2 picks a picture; the new avatar is shown here (the server takes no picture). */
	@Override
	public void onSelectComplete(int id) {
		Intent intent;
		if (id == REQUEST_CAMERA) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		} else if (id == REQUEST_PICTURE) {
			intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		} else {
			// Any other choice id starts nothing.
			return;
		}
		try {
			startActivityForResult(intent, id);
		} catch (ActivityNotFoundException e) {
			// When no app can handle the intent, the error is only logged.
			CommonUtil.debug(TAG, "==onSelectComplete== " + e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// refreshShow re-reads the stored user to pick up the new nickname.
		if (resultCode == AppConst.RESULTCODE_NICKNAME) {
			refreshShow();
		} else if (resultCode == RESULT_OK && data != null) {
			// The camera hands back its picture as a Bitmap in the "data" extra.
			if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
				// As in refreshShow, the row's image is reset first and then replaced by the new
				// picture.
				avatarItem.setConImageResource(R.drawable.default_avatar);
				getAvatarImage().setImageBitmap((Bitmap) data.getExtras().get("data"));
			} else if (requestCode == REQUEST_PICTURE && data.getData() != null) {
				avatarItem.setConImageResource(R.drawable.default_avatar);
				getAvatarImage().setImageURI(data.getData());
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set before super finishes the activity. The top bar's back button also
		// comes through here, so the caller gets this code either way.
		setResult(AppConst.RESULTCODE_BACK);
		super.onBackPressed();
	}
}
