/*
 * Logs a user in with a phone number and an SMS code. When the number reaches 11 characters the
 * server is asked whether an image captcha is needed; the reply arrives through mHandler, which
 * shows or hides the captcha row and loads the image. The send button requests the SMS code and
 * starts a 60-second countdown driven by countdownRunnable; a null reply resets it. A successful
 * login stores the user info and returns RESULTCODE_MINE to the caller.
 */
package com.elrevan.wifi.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.beans.UserInfoManager;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 *
 */
public class AccountLoginActivity extends BaseActivity{
	private  TextView titleView;
	private LinearLayout linearBack;
	private EditText phoneEdit;
	private EditText captchaEdit;
	private Button loginBtn;
	/**
	 * Mirrors the protocol checkbox; starts true, so the agreement counts as accepted until the
	 * user unticks it.
	 */
	private Boolean isCheck = true;
	private TextView tv_account_protocol;
	private CheckBox cb_account_protocol;
	private Button sendBtn;
	private EditText et_login_image_captcha;
	private ImageView iv_login_image_captcha;
	private LinearLayout ll_login_image_captcha;
	private ImageView iv_login_image_captcha_selected;
	/**
	 * Static, but reassigned in every onCreate before initView, so handler code always finds them
	 * set.
	 */
	private static ImageLoader mImageLoader;
	private static DisplayImageOptions options;
	private int result;  //如果result=1，需要显示图片验证码, 如果result=0，不需要图片验证码。

    /**
     * Seconds left on the send-button countdown; 0 means the button is enabled and idle.
     */
    private int totalTime=0;
    private Handler countdownHandler = new Handler();
    /**
     * Ticks once per second: message 1 sets totalTime to 60 before this first runs 1000 ms later,
     * so the button shows 59, 58 and so on; when the value reaches 0 (or below) it is clamped to
     * 0, the button is re-enabled and no further tick is posted.
     */
    private Runnable countdownRunnable = new Runnable() {
        public void run() {
            totalTime--;
            if (totalTime <= 0) {
            	totalTime = 0;
            	sendBtn.setText(R.string.accounts_register_captcha_send_click);
                sendBtn.setEnabled(true);
                sendBtn.setTextColor(getResources().getColor(R.color.white));
            } else {
            	sendBtn.setTextColor(getResources().getColor(R.color.line_color));
            	sendBtn.setEnabled(false);
            	sendBtn.setText(totalTime + getResources().getString(R.string.accounts_register_captcha_send_time_last));
                countdownHandler.postDelayed(this, 1000);
            }
        }
    };

	/**
	 * Message codes: 1 starts the 60 s countdown, 2 carries the image-captcha check (arg1 =
	 * result, obj = image URL), 3 means the code request returned nothing, and 4 means the
	 * image-captcha check failed, so the image is clickable again. Network callbacks
	 * post here so view changes run on the thread that created this handler.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg){
		    
			if(msg.what == 1){
			    totalTime = 60;
			}
		    
			if(msg.what == 2){
				result=msg.arg1;
				if(result==1){
					// The listener disables the captcha image and shows the spinner while loading,
					// then re-enables it on success or failure.
					mImageLoader.loadImage(msg.obj.toString(), options, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							iv_login_image_captcha.setClickable(true);
							iv_login_image_captcha.setImageBitmap(loadedImage);
							iv_login_image_captcha_selected.setVisibility(View.GONE);
						}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							iv_login_image_captcha.setClickable(true);
							iv_login_image_captcha_selected.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingStarted(String imageUri, View view) {
							iv_login_image_captcha.setClickable(false);
							iv_login_image_captcha_selected.setVisibility(View.VISIBLE);
						}
					});
					// The captcha row is shown at once, before the image finishes loading.
					ll_login_image_captcha.setVisibility(View.VISIBLE);
			   	}else if(result==0){
			   		ll_login_image_captcha.setVisibility(View.GONE);
				}
		    }
			if(msg.what == 3){
				// A failed code request re-asks whether an image captcha is now needed, and zeroes
				// the countdown so the user can retry immediately; a tick already posted sees 0 or
				// less and only resets the button again.
				getImageCaptcha();
			    totalTime = 0;
                sendBtn.setText(R.string.accounts_register_captcha_send_click);
                sendBtn.setEnabled(true);
                sendBtn.setTextColor(getResources().getColor(R.color.white));
			}
			if(msg.what == 4){
				iv_login_image_captcha.setClickable(true);
				iv_login_image_captcha_selected.setVisibility(View.GONE);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_login);
		// Loader and options are set before the views so that handler messages arriving later can
		// use them; initView must precede initEvents because the listeners use the fields it
		// fills.
		mImageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().build();
		initView();
		initEvents();
	}

	private void initView() {
		 titleView = (TextView) findViewById(R.id.accounts_top_title);
		titleView.setText(R.string.accounts_login_top_title);
		linearBack = (LinearLayout) findViewById(R.id.linear_top_back);
		phoneEdit = (EditText)findViewById(R.id.login_qaet_account);
		loginBtn = (Button)findViewById(R.id.login_click);
		tv_account_protocol = (TextView)findViewById(R.id.tv_account_protocol);
		cb_account_protocol = (CheckBox)findViewById(R.id.cb_account_protocol);
		captchaEdit =(EditText) findViewById(R.id.register_captcha_text);
		sendBtn = (Button) findViewById(R.id.register_captcha_send_click);
		et_login_image_captcha = (EditText)findViewById(R.id.et_login_image_captcha);
		iv_login_image_captcha = (ImageView)findViewById(R.id.iv_login_image_captcha);
		ll_login_image_captcha = (LinearLayout)findViewById(R.id.ll_login_image_captcha);
		iv_login_image_captcha_selected = (ImageView)findViewById(R.id.iv_login_image_captcha_selected);
		if (this.totalTime > 0) {
			sendBtn.setEnabled(false);
        }

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// 手机号输入完整后查询是否需要图片验证码
				if (s.length() == 11) {
					// Fires on every edit that leaves exactly 11 characters, so replacing one
					// digit of a full number queries again; 11 matches the length checks on send
					// and login.
					getImageCaptcha();
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};

		phoneEdit.addTextChangedListener(watcher);
	}

	private void initEvents() {

		sendBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: number present, exactly 11 digits, a 4-character image
				// captcha when result is 1, then the protocol box; only then is the code
				// requested.
				final String telStr = phoneEdit.getText().toString();
				String imageCaptcha = "";

				if (et_login_image_captcha != null) {
					imageCaptcha = et_login_image_captcha.getText().toString();
				}

				if (telStr != null && telStr.length() > 0) {
					if (telStr.length() != 11) {
						CommonUtil.toastDefault(R.string.accounts_phone_error_no_number);
					} else if(result == 1 && imageCaptcha.length()!= 4){
						CommonUtil.toastDefault(R.string.accounts_image_captcha_error);
						
					} else {
							if(isCheck == false){
								CommonUtil.toastDefault(R.string.accounts_protocol_error_chinese);
							}else{
								// Message 1 sets the counter to 60; removing pending ticks first
								// keeps repeated clicks from running two countdowns at once.
								mHandler.sendEmptyMessage(1);
								countdownHandler.removeCallbacks(countdownRunnable);
								countdownHandler.postDelayed(countdownRunnable, 1000);
						    // Only a null reply is acted on; any non-null reply lets the countdown
						    // run its full 60 seconds.
						    HttpCallBack callback = new HttpCallBack() {
						        @Override
						        public void back(JSONObject data, String method) {
						            if (data == null){
						                mHandler.sendEmptyMessage(3);
						            }
						        }
						    };
									// Sends the phone number, an MD5 of the device IMEI as UUID,
									// and the image captcha, which is empty when the captcha row
									// was never filled.
									CommonUtil.makeThreadRequest(callback,
										true, 0L, "login.loginCode", new String[]{
													"platformUserId=" + telStr, "UUID="+ CommonUtil.getMD5Password(CommonUtil.getImei()),
													"captcha=" + imageCaptcha });
							}
					}
				} else {
					CommonUtil.toastDefault(R.string.accounts_phone_error_no_number);
				}
			}
		});
		
		linearBack.setOnClickListener(new View.OnClickListener() {
			


			@Override
			public void onClick(View v) {
				
				finish();
			}
		});


		loginBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				final String telStr = phoneEdit.getText().toString();
				final String captchaStr = captchaEdit.getText().toString();
				// Uses less-than 11, so a number longer than 11 digits passes here even though the
				// send button rejects it.
				if (telStr.length() < 11) {
					CommonUtil.toastDefault(R.string.accounts_phone_error_no_number);
				} else if(isCheck == false){
					CommonUtil.toastDefault(R.string.accounts_protocol_error_chinese);
				} else if(captchaStr.length()==0){
					CommonUtil.toastDefault(R.string.accounts_dialog_error_empty_captcha);
				}else {
					HttpCallBack callbackData = new HttpCallBack() {
						@Override
						public void back(JSONObject data,
										 String method) {
							if (data != null) {
								// The phone number and code are stored with the returned data; the
								// screen closes only when a reply arrives.
								UserInfoManager.getInstance().saveUserInfo(data,telStr,captchaStr);
								closeActivity();
							}
						}
					};
					CommonUtil.makeThreadRequest(callbackData, true,
							0L, "login.login", new String[]{
							"platformUserId=" +telStr, "code=" +captchaStr });
				}
			}
		});
		tv_account_protocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the agreement page in WebViewActivity, passing its address as the "url"
				// extra.
				Intent intent = new Intent();
				intent.setClass(getApplication(),
						WebViewActivity.class);
				intent.putExtra("url",
						"http://app.example/?method=Page.agreement");
				startActivity(intent);
			}
		});

		cb_account_protocol.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					isCheck = true;
				}else{
					isCheck = false;
				}
			}
		});

		// A tap requests a fresh captcha; the image stays unclickable with the spinner shown until
		// message 2's load listener or message 4 restores it.
		iv_login_image_captcha.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getImageCaptcha();
				iv_login_image_captcha.setClickable(false);
				iv_login_image_captcha_selected.setVisibility(View.VISIBLE);
			}
		});


	}
	
	private void getImageCaptcha() {

		// Sends whatever is in the phone field, even when it is not 11 digits, as happens when the
		// image is tapped.
		final String telStr = phoneEdit.getText().toString();
			HttpCallBack callbackData = new HttpCallBack() {

				@Override
				public void back(JSONObject data, String method) {

					// The reply reaches the UI as message 2. If it is null or the result or url
					// field is missing, message 4 is sent and result keeps its previous value.
					if (data != null) {
						try {
							 String result = data.getString("result");
							 String url = data.getString("url");

							Message msg = mHandler.obtainMessage();
							msg.what = 2;
							// A result of 1 makes the captcha required by the send button's check;
							// 0 hides the row.
							msg.arg1 = Integer.valueOf(result);
							msg.obj = url;
							mHandler.sendMessage(msg);

						} catch (JSONException e) {
							e.printStackTrace();
							mHandler.sendEmptyMessage(4);
						}
					} else {
						mHandler.sendEmptyMessage(4);
					}
				}

			};
			CommonUtil.makeThreadRequest(callbackData, false,
					0L, "Login.needCaptcha", new String[] {
							"platformUserId=" + telStr, "UUID="+ CommonUtil.getMD5Password(CommonUtil.getImei()) });

	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A finished registration counts as logged in, so this screen closes with the same result
		// as a successful login.
		if(resultCode == AppConst.RESULTCODE_REGISTER_FINISH) {
			closeActivity();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void closeActivity(){
		// RESULTCODE_MINE tells the caller that a user is now stored.
		setResult(AppConst.RESULTCODE_MINE);
		finish();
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
		// Stops pending countdown ticks and queued handler messages, since both change views of
		// this activity after network callbacks or delays.
		countdownHandler.removeCallbacks(countdownRunnable);
		mHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
}
