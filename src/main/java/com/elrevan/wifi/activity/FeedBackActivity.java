/*
 * Feedback screen that collects a message and a contact string, checks that both are filled in,
 * and sends them as a "Feedback.add" request through CommonUtil.makeThreadRequest. initView must
 * run before initEvents, because the listeners are attached to the views it looks up. On a
 * non-null reply it shows a success toast and closes. On a null reply it stays open with the typed
 * text kept.
 */
package com.elrevan.wifi.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseActivity;
import com.elrevan.wifi.http.HttpCallBack;
import com.elrevan.wifi.utils.CommonUtil;

import org.json.JSONObject;

public class FeedBackActivity extends BaseActivity {
	private EditText et_feedback_content, et_feedback_contact;
	private Button btn_fb_submit;
	private LinearLayout linear_top_back;
	private TextView accounts_top_title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_feedback);

		initView();
		initEvents();
	}

	private void initView() {
		et_feedback_content = (EditText) findViewById(R.id.et_feedback_content);
		et_feedback_contact = (EditText) findViewById(R.id.et_feedback_contact);
		btn_fb_submit = (Button) findViewById(R.id.btn_fb_submit);
		accounts_top_title = (TextView) findViewById(R.id.accounts_top_title);
		accounts_top_title.setText(R.string.mine_feedback);
		linear_top_back = (LinearLayout) findViewById(R.id.linear_top_back);
	}

	private void initEvents() {

		linear_top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btn_fb_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Both fields are read at click time, so edits made after an earlier rejected
				// attempt are picked up.
				final String feedback_content = et_feedback_content.getText().toString();
				final String feedback_contact = et_feedback_contact.getText().toString();
				// Content is checked before contact, so when both are empty only the content
				// prompt is shown.
				if (TextUtils.isEmpty(feedback_content)) {
					CommonUtil.toastDefault(R.string.fb_submit_toast_content);
				} else if (TextUtils.isEmpty(feedback_contact)) {
					CommonUtil.toastDefault(R.string.fb_submit_toast_contact);
				} else {
					// Each value passes through CommonUtil.utf8Encode before being joined into a
					// key=value string for the request parameters.
					CommonUtil.makeThreadRequest(new HttpCallBack() {
						@Override
						public void back(JSONObject data, String method) {
							// Only a non-null reply counts as success.
							if (data != null) {
								CommonUtil.toastDefault(R.string.fb_submit_success);
								finish();
							}
						}
					}, true, 0L, "Feedback.add", new String[] {
							"content=" + CommonUtil.utf8Encode(feedback_content),
							"contact=" + CommonUtil.utf8Encode(feedback_contact) });
				}
			}
		});

	}

}
