/*
 * Shows a panel for the current WiFi with a status line and disconnect, close and login-or-verify
 * buttons. Every button forwards to the host activity as DisconnectListener. The name, net state
 * and monitor flag can be set before the view exists; the setters redraw only once onResume has
 * run, and onCreateView and onResume draw whatever was stored. Touches that reach the root view
 * are consumed, so they never pass to views behind the panel.
 */
package com.elrevan.wifi.fragments;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.utils.CommonUtil;

/**
 * 免费WiFi未连接控制页面
 */
@SuppressLint("ClickableViewAccessibility")
@SuppressWarnings("unused")
public class DisconnectFragment extends BaseFragment implements
		View.OnTouchListener {

	/**
	 * Status shown by refreshShow, in order of priority: monitor mode, then
	 * AppConst.EXTERNAL_NET_USE or EXTERNAL_NET_NOUSE, then the login or verify prompt.
	 */
	protected static final String TAG = "DisconnectFragment";
	public interface DisconnectListener {
		public void disconnectWifi();
		public void removeDisconnect();
		public void checkNetlink();
		public void loginActivity();
		public void verifyActivity();
	}

	private TextView textName;
	private String wifiName = "";
	private int netState = 0;
	private Button btnLogin;
	/**
	 * Set true at the first onResume; the setters only redraw once it is true, because textName
	 * and btnLogin are null before onCreateView.
	 */
	private boolean isResume = false;
	private boolean isMonitor = false;
	public void setWifiName(String name) {
		wifiName = CommonUtil.removeQuote(name);
		if (isResume) {
			refreshShow();
		}
	}
	
	public void setNetState(int state) {
		netState = state;
		if (isResume) {
			refreshShow();
		}
	}
	
	public void setMonitor(boolean monitor) {
		isMonitor = monitor;
		if (isResume) {
			refreshShow();
		}
	}
	
	// For the system's re-creation; the panel opens a new page, which replaces the restored one.
	public DisconnectFragment() {
	}

	public DisconnectFragment(String name, int state, boolean monitor) {
		// getSSID wraps the name in quotes; it is shown without them (setWifiName does the same).
		wifiName = CommonUtil.removeQuote(name);
		netState = state;
		isMonitor = monitor;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "===onCreate==");
    	super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
    	CommonUtil.debug(TAG, "===onCreateView==");
    	View view = inflater.inflate(R.layout.layout_disconnct_view,container,false);
    	view.setOnTouchListener(this);
    	
    	textName = (TextView)view.findViewById(R.id.text_disconnect_name);
    	Button btnDisconnect = (Button)view.findViewById(R.id.btn_disconnect);
    	ImageView closeImage = (ImageView)view.findViewById(R.id.image_close);
    	View viewEmpty = view.findViewById(R.id.view_empty);
    	btnLogin = (Button)view.findViewById(R.id.btn_login);
    	refreshShow();
    	
    	btnDisconnect.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// getActivity is null once detached, so the call is skipped. A host that does not
				// implement DisconnectListener makes this cast throw ClassCastException.
				DisconnectListener listener = (DisconnectListener)getActivity();
				if (listener != null) {
					listener.disconnectWifi();
				}
			}
		});
    	
    	closeImage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DisconnectListener listener = (DisconnectListener)getActivity();
				if (listener != null) {
					listener.removeDisconnect();
				}
			}
		});
    	
    	btnLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// isOffWifi decides the path: with user info the host checks the link, without it
				// the host opens login; for any other network the host opens verification.
				boolean isOff = CommonUtil.isOffWifi(wifiName);
				if (isOff) {
					if (CommonUtil.hasUserInfo()) {
						DisconnectListener listener = (DisconnectListener)getActivity();
						if (listener != null) {
							listener.checkNetlink();
						}
					} else {
						DisconnectListener listener = (DisconnectListener)getActivity();
						if (listener != null) {
							listener.loginActivity();
						}
					}
				} else {
					DisconnectListener listener = (DisconnectListener)getActivity();
					if (listener != null) {
						listener.verifyActivity();
					}
				}
			}
		});
    	
    	// A tap on the empty area closes the panel, the same as the close image.
    	viewEmpty.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				DisconnectListener listener = (DisconnectListener)getActivity();
				if (listener != null) {
					listener.removeDisconnect();
				}
			}
		});
        return view;
    }
    
    public void refreshShow() {
    	boolean isOff = CommonUtil.isOffWifi(wifiName);
    	// The label follows the click path above. With no user info and isOffWifi true, the button
    	// reads login and opens login; with user info, or when isOffWifi is false, it reads
    	// verify.
    	if (isMonitor) {
    		btnLogin.setVisibility(View.GONE);
    		textName.setText(R.string.wifi_monitor);
    	} else if (netState == AppConst.EXTERNAL_NET_USE) {
			btnLogin.setVisibility(View.GONE);
			textName.setText(getString(R.string.wifi_close_link, wifiName));
		} else if (netState == AppConst.EXTERNAL_NET_NOUSE) {
			btnLogin.setVisibility(View.GONE);
			textName.setText(getString(R.string.wifi_change_link, wifiName));
		} else {
			if (!CommonUtil.hasUserInfo() && isOff) {
				btnLogin.setText(R.string.wifi_login);
				textName.setText(getString(R.string.wifi_login_link, wifiName));
			} else {
				btnLogin.setText(R.string.notification_verify);
				textName.setText(getString(R.string.wifi_verify_link, wifiName));
			}
			btnLogin.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// Returning true consumes every touch that reaches the root, so empty areas of the panel
		// do not pass taps to views underneath.
		return true;
	}
	

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		view.setOnTouchListener(this);
	}

	@Override
	public void onStart() {
		CommonUtil.debug(TAG, "====onStart===");
		super.onStart();
	}

	@Override
	public void onDestroy() {
		CommonUtil.debug(TAG, "====onDestroy===");
		super.onDestroy();
	}

	@Override
	public void onPause() {
		CommonUtil.debug(TAG, "====onPause===");
		super.onPause();
	}

	@Override
	public void onResume() {
		CommonUtil.debug(TAG, "====onResume===");
		// Redrawn before isResume is set, so values stored while paused show when the page
		// returns.
		refreshShow();
		isResume = true;
		super.onResume();
	}

	@Override
	public void onStop() {
		CommonUtil.debug(TAG, "====onStop===");
		super.onStop();
	}
}
