/*
 * Shows a list of scanned Wi-Fi networks in a panel and forwards the user's choices to the hosting
 * activity, which must implement ConnectListListener. Tapping a row passes that row's ScanResult
 * to addLinkByScanResult. Tapping the close image or the empty area calls removeDisconnect. The
 * panel consumes every touch, so touches don't reach views behind it. A header row is added to the
 * list, so each click position is one higher than the adapter index.
 */
package com.elrevan.wifi.fragments;

import android.annotation.SuppressLint;
import android.net.wifi.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.adapters.WifiListAdapter;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.utils.CommonUtil;

import java.util.List;

public class WiFiListFragment extends BaseFragment implements View.OnTouchListener {
	protected static final String TAG = "WiFiListFragment";

	/**
	 * Taken as given by the constructor and handed to the adapter in onCreateView; it stays null
	 * when the no-argument constructor is used.
	 */
	private List<ScanResult> mList;
	private ListView mListView;
	private WifiListAdapter mListAdapter;

	/**
	 * Each callback casts getActivity() to this type, so a host activity that doesn't implement it
	 * makes those casts throw ClassCastException.
	 */
	public interface ConnectListListener {
		public void addLinkByScanResult(ScanResult mScanResult);

		public void removeDisconnect();
	}

	// For the system's re-creation; the panel opens a new list, which replaces the restored one.
	public WiFiListFragment() {
	}

	public WiFiListFragment(List<ScanResult> list) {
		this.mList = list;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "===onCreate==");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		CommonUtil.debug(TAG, "===onCreateView==");
		View layoutView = inflater.inflate(R.layout.layout_wifilist_view, container, false);
		// onTouch returns true, so touches that land between the child views are consumed here.
		layoutView.setOnTouchListener(this);

		mListView = (ListView) layoutView.findViewById(R.id.list_connect);
		ImageView imageClose = (ImageView) layoutView.findViewById(R.id.image_close);
		View emptyView = layoutView.findViewById(R.id.view_empty);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the header stub, so the first network arrives as position 1 and
				// maps to adapter item 0.
				ScanResult scanResult = mListAdapter.getItem(position - 1);
				if (scanResult != null) {
					ConnectListListener listener = (ConnectListListener) getActivity();
					// getActivity() is null once the fragment is detached, so a late click does
					// nothing.
					if (listener != null)
						listener.addLinkByScanResult(scanResult);
				}
			}
		});

		imageClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConnectListListener listener = (ConnectListListener) getActivity();
				if (listener != null)
					listener.removeDisconnect();
			}
		});

		// The empty area closes the panel the same way the close image does.
		emptyView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ConnectListListener listener = (ConnectListListener) getActivity();
				if (listener != null)
					listener.removeDisconnect();
			}
		});

		// One ViewStub serves as both header and footer. It takes no space, but it does take a
		// list position, which is why the click handler subtracts 1.
		final ViewStub viewStub = new ViewStub(getActivity());
		mListView.addHeaderView(viewStub);
		mListView.addFooterView(viewStub);

		mListAdapter = new WifiListAdapter(getActivity(), mList);

		mListView.setAdapter(mListAdapter);

		return layoutView;
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning true consumes every event, whatever its action.
		return true;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// This is the root view returned by onCreateView, so it sets the same listener again.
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
		super.onResume();
	}

	@Override
	public void onStop() {
		CommonUtil.debug(TAG, "====onStop===");
		super.onStop();
	}

}
