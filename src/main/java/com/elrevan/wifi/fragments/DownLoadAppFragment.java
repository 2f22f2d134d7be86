/*
 * Shows the download tasks of one category in a swipeable list and drives them through start,
 * progress, pause, failure, install, open and delete. On every resume, refreshAllData rebuilds two
 * parallel lists from DownloadTaskManager: mTaskList holds the tasks and mAppInfoList holds one
 * row model per task. Row buttons in the adapter and the download callbacks both post numbered
 * messages to mHandler, with the row index in arg1, and the handler updates the models and visible
 * rows. Download callbacks look up their row by download URL at the moment they fire, because rows
 * can shift after deletes or a rebuild.
 */
package com.elrevan.wifi.fragments;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.elrevan.wifi.R;
import com.elrevan.wifi.adapters.DownloadListAdaper;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.download.DownloadListener;
import com.elrevan.wifi.download.DownloadTask;
import com.elrevan.wifi.download.DownloadTaskManager;
import com.elrevan.wifi.mconst.AppConst;
import com.elrevan.wifi.swipemenu.SwipeMenu;
import com.elrevan.wifi.swipemenu.SwipeMenuCreator;
import com.elrevan.wifi.swipemenu.SwipeMenuItem;
import com.elrevan.wifi.swipemenu.SwipeMenuLayout;
import com.elrevan.wifi.swipemenu.SwipeMenuListView;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.utils.LoadFileUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownLoadAppFragment extends BaseFragment{
	private int appType;
	
	public DownLoadAppFragment() {
	}

	/**
	 * Stores appType in the arguments as well as the field, because onCreate always reads it back
	 * from there, including when the system recreates the fragment through the no-argument
	 * constructor.
	 */
	public DownLoadAppFragment(int appType) {
		super();
		this.appType = appType;
		Bundle args = new Bundle();
		args.putInt("appType", appType);
		setArguments(args);
	}
	
	private static String TAG = "DownLoadAppFragment";

	private SwipeMenuListView mListView;

	private DownloadListAdaper mAdaper;
	/**
	 * Index i in mTaskList and in mAppInfoList refers to the same download, so every add or remove
	 * must touch both lists at the same index.
	 */
	private List<DownloadTask> mTaskList = new ArrayList<DownloadTask>();
	private List<SpreadAppInfo> mAppInfoList = new ArrayList<SpreadAppInfo>();
	private List<MvInfo> mMvInfos = new ArrayList<MvInfo>();
	
	private boolean mHasLoadedOnce = false; // 是否已被加载过一次
	private LinearLayout ll_blank;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Throws if the fragment was built without arguments, since getArguments() then returns
		// null.
		appType = getArguments().getInt("appType");

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_download_list_layout, container, false);
		mListView = (SwipeMenuListView) rootView
				.findViewById(R.id.lv_download_list);
		ll_blank=(LinearLayout)rootView
				.findViewById(R.id.ll_blank);
		
		// The adapter shares mAppInfoList and receives mHandler, so its row controls report back
		// through the message codes handled below.
		mAdaper = new DownloadListAdaper(getActivity()
				.getApplicationContext(), mAppInfoList, mHandler);
		mListView.setAdapter(mAdaper);

		// create a MenuCreator
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {
				// create "delete" item
				SwipeMenuItem deleteItem = new SwipeMenuItem(getActivity()
						.getApplicationContext());
				// set item background
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F,
						0x25)));
				// set item width
				deleteItem.setWidth(CommonUtil.dp2px(90,getActivity().getApplicationContext()));
				// set a icon
				deleteItem.setIcon(R.drawable.icon_delete_download);
				// add to menu
				menu.addMenuItem(deleteItem);
			}
		};
		// set creator
		mListView.setMenuCreator(creator);

		// a tap on the delete item removes the task and its file
		mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public void onMenuItemClick(int position, SwipeMenu menu, int index) {

				// Removes the same position from both lists so they stay aligned, then redraws;
				// the task's record and its downloaded file are deleted first.
				DownloadTask task=mTaskList.get(position);
				if(task!=null){
					DownloadTaskManager.getInstance().deleteDownloadTask(task);
					DownloadTaskManager.getInstance().deleteDownloadTaskFile(task);
					
					mAppInfoList.remove(position);
					mTaskList.remove(position);
					// Records an analytics event for the swipe delete.
					MobclickAgent.onEvent(getActivity().getApplicationContext(),
							"10047");
				}
				refreshAdaperData();// 刷新界面
			}
		});
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				Toast.makeText(getActivity().getApplicationContext(), position+" long click",
						Toast.LENGTH_SHORT).show();
				
				new Dialog(getActivity().getApplicationContext());
				
				// Returning false leaves the long press unconsumed, so the only visible effect is
				// the toast with the row index.
				return false;
			}
		});
		

		return rootView;
	}
	
	
	/**
	 * Redraws the status text and progress bar of one row only if it is on screen; off-screen rows
	 * show their state from the model when they are next bound. The list position is turned into a
	 * child index by subtracting the first visible position, for example row 5 with first visible
	 * 3 gives child 2.
	 */
	private void updateLoadInfo(int queryPostion,String state,int percent){
		int first = mListView.getFirstVisiblePosition();
		
		int lastVis = mListView.getLastVisiblePosition();
		
		if(queryPostion>=first&&queryPostion<=lastVis){	
			View view=mListView.getChildAt(queryPostion-first);
			

			if (view instanceof SwipeMenuLayout) {
				// Rows are wrapped in SwipeMenuLayout, and the adapter's ViewHolder sits on the
				// wrapped content view's tag.
				if(((SwipeMenuLayout)view).getContentView().getTag() instanceof DownloadListAdaper.ViewHolder){
					final DownloadListAdaper.ViewHolder viewHolder=(DownloadListAdaper.ViewHolder)((SwipeMenuLayout)view).getContentView().getTag();
					
						viewHolder.setTextState(state);
						viewHolder.setProgressBarPecent(percent);
				}
			}
		}
	}
	
	
	private void updateAppInfoType(int queryPostion,int curInstallType,int loadProgress){
		// Writes the state into the row model so that a later redraw or rebind shows the same
		// thing as updateLoadInfo.
		SpreadAppInfo item=mAdaper.getItem(queryPostion);
		if(item!=null){
			item.setInstallType(curInstallType);
			item.setLoadProgress(loadProgress);
		}
	}
	
	private void refreshAdaperData(){
		mAdaper.setList(mAppInfoList);
		mAdaper.notifyDataSetChanged();
		// An empty list hides the ListView and shows the blank placeholder instead.
		if(mAppInfoList.size() == 0){
			mListView.setVisibility(View.GONE);
			ll_blank.setVisibility(View.VISIBLE);
		} else {
			mListView.setVisibility(View.VISIBLE);
			ll_blank.setVisibility(View.GONE);
		}
	}

	/** The row of the download at this address in the list as it is now (rebuilt on each resume), or -1. */
	private int findRow(String loadUrl) {
		// Takes the first row whose download URL matches.
		for (int i = 0; i < mAppInfoList.size(); i++) {
			if (loadUrl.equals(mAppInfoList.get(i).getDoadApk())) {
				return i;
			}
		}
		return -1;
	}

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A negative arg1 is the -1 that findRow returns, so every code is dropped for a row
			// that has gone.
			if (msg.arg1 < 0) {
				return; // the download's row is no longer in the list
			}
			switch (msg.what) {
			// Marks the row as saved locally and launches the install intent carried in msg.obj.
			case 1:
				// 结束
				
				if (getActivity() != null) {
					
					updateLoadInfo(msg.arg1,getActivity().getResources().getString(R.string.download_wait_to_install),0);
					mAppInfoList.get(msg.arg1).setInstallType(AppConst.SPREAD_TYPE_SAVELOCAL);
					
					Intent intent=(Intent) msg.obj;
					CommonUtil.installApk(intent);
					

					refreshAdaperData();// 刷新界面
					
				}

				break;
			// Same deletion as the swipe menu, triggered from the adapter.
			case 2:
				// 删除任务
				
				
				int position=msg.arg1;
				DownloadTask task=mTaskList.get(position);
				if(task!=null){
					DownloadTaskManager.getInstance().deleteDownloadTask(task);
					DownloadTaskManager.getInstance().deleteDownloadTaskFile(task);
					
					mAppInfoList.remove(position);
					mTaskList.remove(position);
				}
				refreshAdaperData();// 刷新界面
				
				break;
			// Pauses the task in the manager and marks the row paused so its control redraws.
			case 3:

				int curPos=msg.arg1;
				DownloadTask downloadTask=mTaskList.get(curPos);
				if(downloadTask!=null){
					
					DownloadTaskManager.getInstance().pauseDownload(downloadTask);
				}
				
				mAppInfoList.get(msg.arg1).setInstallType(AppConst.SPREAD_TYPE_PAUSE);
				refreshAdaperData();// 刷新界面
				CommonUtil.debug("DownloadListAdaper", "=====暂停========");
				break;
			// Starts the download without changing the row's state or redrawing.
			case 4:
				addDownload(msg.arg1);
				CommonUtil.debug("DownloadListAdaper", "=====添加下载4========");
				break;
			// Updates only the model and the visible row, without rebuilding the adapter on each
			// percent.
			case 5:
				// 更新进度
				
				if (getActivity() != null) {
					
					updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_LOADING, msg.arg2);
					updateLoadInfo(msg.arg1, getActivity().getResources()
							.getString(R.string.download_progress, msg.arg2),
							msg.arg2);
					
				}

				
				break;
			// msg.obj holds a package name; if the package is found, its launch intent is started.
			case 6:
				// 打开应用
				String packageName = msg.obj.toString();

				PackageManager manager = getActivity().getApplicationContext()
						.getPackageManager();
				PackageInfo info;
				try {
					info = manager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
					if (info != null) {

						Intent resolveIntent = manager
								.getLaunchIntentForPackage(info.applicationInfo.packageName);

						startActivity(resolveIntent);

					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				break;
			// Starts the download and marks the row as initial, with arg2 as its progress, before
			// redrawing.
			case 7:
				// 添加下载
				addDownload(msg.arg1);
				updateAppInfoType(msg.arg1, AppConst.SPREAD_TYPE_INIT, msg.arg2);
				refreshAdaperData();// 刷新界面
				CommonUtil.debug("DownloadListAdaper", "=====添加下载7========");
				break;
			// Shows a toast naming the app, then sets both the row text and the model to failed,
			// keeping the progress passed in arg2.
			case 8:
				// 失败
				if (getActivity() == null) {
					break;
				}
				SpreadAppInfo appinfo=mAdaper.getItem(msg.arg1);
				if(appinfo!=null){
					CommonUtil.toastDefault(appinfo.getAppName()+getString(R.string.download_failed));
					
				}
				updateLoadInfo(msg.arg1,getActivity().getResources()
						.getString(R.string.download_failed),msg.arg2);
				updateAppInfoType(msg.arg1,AppConst.SPREAD_TYPE_FAILED,msg.arg2);
				refreshAdaperData();// 刷新界面
				
				break;
			}
		}
	};

	/**
	 * Last percent posted; one field serves every download started from this fragment and is reset
	 * when any of them starts.
	 */
	private int curProgress=0;
	/**
	 * 添加下载
	 */
	private void addDownload(int position) {
		// The row model is captured so each callback can find the current row again by its URL.
		final SpreadAppInfo spreadAppInfo = mAppInfoList.get(position);
		CommonUtil.debug(TAG, "==============addDownload=============");
		LoadFileUtil.downLoadFile(spreadAppInfo, AppConst.DOWNLOAD_TYPE_SHOW,
				new DownloadListener() {

					@Override
					public void onDownloadStop() {
					}

					@Override
					public void onDownloadStart() {
						curProgress=0;
					}

					@Override
					public void onDownloadProgress(int loadedSize,int totalSize,int percent,int speed) {

							// Posts only when the percent rises, for example 40 then 40 sends
							// nothing and 41 sends one message.
							if (percent-curProgress > 0) {

								curProgress=percent;

								// Callbacks post messages instead of touching views, so the UI
								// work runs on mHandler's thread.
								Message msg = mHandler.obtainMessage();
								msg.what = 5;
								msg.arg1 = findRow(spreadAppInfo.getDoadApk());
								msg.arg2 = percent;
								msg.obj = spreadAppInfo.getPackageName();
								mHandler.sendMessage(msg);
							}

					}

					@Override
					public void onDownloadPause() {
					}

					@Override
					public void onDownloadFinish(String filepath) {
						Message msg = mHandler.obtainMessage();
						msg.what = 1;
						msg.arg1 = findRow(spreadAppInfo.getDoadApk());
						
						// Builds an install intent for the downloaded file, using its file URI and
						// the APK MIME type.
						Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setDataAndType(Uri.fromFile(new File(filepath)),
				                "application/vnd.android.package-archive");
						msg.obj=intent;
						mHandler.sendMessage(msg);
					}

					@Override
					public void onDownloadFail() {
						Message msg = mHandler.obtainMessage();
						msg.what = 8;
						msg.arg1 = findRow(spreadAppInfo.getDoadApk());
						// Passes the stored progress so the failed row keeps its bar position.
						msg.arg2 = spreadAppInfo.getLoadProgress();
						msg.obj = spreadAppInfo.getPackageName();
						mHandler.sendMessage(msg);
					}

				});
	}

	/**
	 * 
	 * 刷新列表
	 */
	private void refreshAllData(int position) {
		// Both lists are cleared and refilled together; null tasks are skipped in both, which
		// keeps them aligned.
		mTaskList.clear();
		mAppInfoList.clear();
		
		List<DownloadTask> taskList=DownloadTaskManager.getInstance().getShowDownloadTaskByCategory(position);
		if(taskList.size()>0){
			for(int i=0;i<taskList.size();i++){
				DownloadTask task=taskList.get(i);
				if(task!=null){
					mTaskList.add(task);
					SpreadAppInfo info=new SpreadAppInfo();
					info.setAppName(task.getTitle());
					info.setDoadApk(task.getUrl());
					info.setIconUrl(task.getIconUrl());
					info.setPackageName(task.getPackageName());
					info.setSize(task.getTotalSize());
					info.setCategory(task.getCategory());
					SpreadAppInfo.checkInstallType(info, true);
					try {
						// If the package is installed the row is marked installed;
						// NameNotFoundException means it is not installed.
						getActivity().getApplicationContext().getPackageManager().getPackageInfo(info.getPackageName(), PackageManager.GET_UNINSTALLED_PACKAGES);
						info.setInstallType(AppConst.SPREAD_TYPE_INSTALLED);
					} catch (PackageManager.NameNotFoundException e) {
						// A row marked as saved locally whose APK in the storage directory cannot
						// be parsed as an archive is marked uninstalled.
						if(info.getInstallType()==AppConst.SPREAD_TYPE_SAVELOCAL){
							PackageManager manager = getActivity().getApplicationContext()
									.getPackageManager();
							String path = CommonUtil.getStorageApkDIR()+info.getSaveName();
							PackageInfo packageInfo = manager.getPackageArchiveInfo(
									path, PackageManager.GET_ACTIVITIES);
							if(packageInfo== null){
								info.setInstallType(AppConst.SPREAD_TYPE_UNINSTALL);	
							}
						}
					}
					
					mAppInfoList.add(info);
				}
			}
		}
		
		refreshAdaperData();
		
	}
	@Override
	public void onResume() {
		// The rows are rebuilt on every resume, so the row index in an earlier message may no
		// longer match; findRow re-resolves it by URL when a callback fires.
		refreshAllData(appType);
		CommonUtil.debug("download", appType+"=========appType==========");
		super.onResume();
		
		
	}

	
	

}
