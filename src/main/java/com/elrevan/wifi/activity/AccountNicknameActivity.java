/*
 * Lets the logged-in user change their nickname: the field starts with the stored name, and submit
 * sends a User.update request with the UTF-8-encoded text. On a non-null reply it shows a toast,
 * refreshes the stored user info, sets RESULTCODE_NICKNAME, forces the next user-info read to
 * refetch, closes and records an analytics event. Back and cancel close without a request.
 */
package com.elrevan.wifi.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class AccountNicknameActivity extends BaseActivity{
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_nickname);
		initView();
	}

	private void initView() {
		TextView titleView = (TextView) findViewById(R.id.accounts_top_title);
		titleView.setText(R.string.title_change_nickname);
		LinearLayout linearBack = (LinearLayout) findViewById(R.id.linear_top_back);
		linearBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final EditText nickNameEdit = (EditText) findViewById(R.id.accounts_nickname_text);
		// Requires a stored user, since getUserInfo() is dereferenced directly here.
		nickNameEdit.setText(UserInfoManager.getInstance().getUserInfo().getUserName());
		Button submitBtn = ((Button)findViewById(R.id.profile_nickname_submit));
		submitBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				final String nickStr = nickNameEdit.getText().toString();
				// Only an empty field is rejected; a name made of spaces is still sent.
				if(nickStr.length() == 0){
					CommonUtil.toastDefault(R.string.accounts_login_error_empty_username);
				}else{
				HttpCallBack callbackData = new HttpCallBack() {

					@Override
					public void back(JSONObject data, String method) {
						if(data != null) {
							  CommonUtil.toastDefault(R.string.accounts_set_nickname_suss);
							  UserInfoManager.getInstance().refreshUserInfo(data);
							  setResult(AppConst.RESULTCODE_NICKNAME);
								//强制重新拉取一次用户信息
								UserInfoManager.getInstance().clearRequestUserInfo();
							  finish();
							  // finish() does not stop this method, so the analytics event is
							  // still recorded after the screen is asked to close.
							  MobclickAgent.onEvent(getApplicationContext(), "10038");
						}
					}
				};

				// The name is encoded before being put in the request parameter string, so
				// characters outside ASCII survive the request.
				CommonUtil.makeThreadRequest(callbackData, true, 0L,
						"User.update", new String[]{"name=" + CommonUtil.utf8Encode(nickStr)});
				}
				
			}
		});
		Button profile_nicknam_cancel = ((Button)findViewById(R.id.profile_nicknam_cancel));
		profile_nicknam_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
