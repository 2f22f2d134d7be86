/*
 * Drives a list view of downloadable apps, one row per SpreadAppInfo, where an integer install
 * type chooses each row's status text, button label and progress bar. getView draws each row,
 * turning a pending state 3 into the active state 4 and posting a start message for it. Button
 * clicks reread the state and either call installApk or post numbered messages carrying the row
 * position to the Handler passed to the constructor. The adapter does no download or install work
 * itself; it only changes install types in place on the caller's list and leaves the rest to the
 * Handler.
 */
package com.elrevan.wifi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.utils.CommonUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class DownloadListAdaper extends BaseAdapter {
	private static final String TAG = "DownloadListAdaper";
	private Context mContext;
	private LayoutInflater inflater;
	private List<SpreadAppInfo> list;
	private Handler mHandler;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Resolved once when the adapter is built; installApk joins the saved file name onto this
	 * directory.
	 */
	private String loadPath = CommonUtil.getStorageApkDIR();
	
	
	/**
	 * The list is kept by reference, not copied, so install types changed here are seen by anyone
	 * else holding it, and every row action goes through this Handler.
	 */
	public DownloadListAdaper(Context context,List<SpreadAppInfo> list, Handler mHandler) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.mHandler = mHandler;
		this.mContext=context;
		this.imageLoader = ImageLoader.getInstance();
		this.options = CommonUtil.getDisplayImageOptions();
	}
	
	
	/**
	 * Only swaps the reference; rows redraw once notifyDataSetChanged is called on the adapter.
	 */
	public void setList(List<SpreadAppInfo> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		// A null list reports zero rows, so getView is never asked for one.
		return list!=null ? list.size() : 0;
	}

	@Override
	public SpreadAppInfo getItem(int position) {
		return list!=null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder viewHolder ;
		// Rows are recycled: a new row looks up its child views once and stores them in a
		// ViewHolder tag, while a reused row takes its holder back from that tag.
		if(convertView==null){
			viewHolder  = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_download_manager, null);
			
			viewHolder.download_icon = ((ImageView)convertView.findViewById(R.id.download_icon));
			viewHolder.app_title = ((TextView)convertView.findViewById(R.id.app_title));
			viewHolder.app_state = ((TextView)convertView.findViewById(R.id.app_state));
			viewHolder.pg_download = (ProgressBar) convertView.findViewById(R.id.pg_download);
			viewHolder.btn_state= (Button) convertView.findViewById(R.id.btn_state);
			
			convertView.setTag(viewHolder);
		}else{
			viewHolder  = (ViewHolder) convertView.getTag();
			convertView.setTag(viewHolder);
		}
		// Read without a null check, which holds because getCount returns 0 for a null list.
		final SpreadAppInfo appInfo=list.get(position);
		if(appInfo!=null){
			viewHolder.app_title.setText(appInfo.getAppName());
			// Progress is applied first, and later branches may hide the bar again: state 0 resets
			// it to 0 and state 2 sets it gone.
			viewHolder.setProgressBarPecent(appInfo.getLoadProgress());
			if(appInfo.getInstallType()==0){
				viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_open)));
				viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_installed)));
				viewHolder.setProgressBarPecent(0);
			}else if(appInfo.getInstallType()==2){
				viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_install)));
				viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_success)));
				viewHolder.pg_download.setVisibility(View.GONE);
			}else if(appInfo.getInstallType()==4){//下载 预下载 等待下载等情况
				viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_pause2)));
					// Progress 0 means the item is still queued, so the wait text shows; otherwise
					// a progress of 42 shows as "42%".
					if(appInfo.getLoadProgress()==0){//还没有进度  就说明还在等待下载中
						viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_wait2)));
					}else{//已有进度  显示下载百分比
						viewHolder.setTextState(appInfo.getLoadProgress()+"%");
					}
				}else if(appInfo.getInstallType()==3){//下载 预下载 等待下载等情况
					// Set to 4 before the message is posted, so later redraws of this row take the
					// state 4 branch and the what=4 start message goes out only once for this
					// item.
					appInfo.setInstallType(4);
					viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_pause2)));
						if(appInfo.getLoadProgress()==0){//还没有进度  就说明还在等待下载中
							//启动下载任务
							viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_wait2)));
							// arg1 carries the row position, an index into this same list.
							Message msg = mHandler.obtainMessage();
							msg.what = 4;
							msg.arg1=position;
							mHandler.sendMessage(msg);
						}else{//已有进度  显示下载百分比
							viewHolder.setProgressBarPecent(appInfo.getLoadProgress());
							viewHolder.setTextState(appInfo.getLoadProgress()+"%");
						}
				}
				else if(appInfo.getInstallType()==5){
					viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_continue)));
					viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_pause3)));
				}else if(appInfo.getInstallType()==6){//失败
					viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_continue)));
					viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_failed)));
				}else{
					viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_continue)));
					viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_pause3)));
					viewHolder.pg_download.setVisibility(View.GONE);
				}
			
			// Runs on every bind, recycled rows included, with the options built in the
			// constructor.
			imageLoader.displayImage(appInfo.getIconUrl(), viewHolder.download_icon, options);
			
			// A new listener replaces the old one on each bind, so a recycled button acts on the
			// item now at this position, and it reads the install type at click time rather than
			// the value seen when the row was drawn.
			viewHolder.btn_state.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// One key is put for whichever branch runs; a state outside these branches
					// posts nothing and logs the event with an empty map.
					HashMap<String, String> map=new HashMap<String, String>();
					//open
					if(appInfo.getInstallType()==0){
						//开启应用
						Message msg = mHandler.obtainMessage();
						msg.what = 6;
						msg.obj=appInfo.getPackageName();
						mHandler.sendMessage(msg);
						map.put("open", "open");
					}else if(appInfo.getInstallType()==2){
						// Installing goes through installApk, which posts its own message to the
						// Handler.
						installApk(appInfo.getSaveName(), position);
						map.put("install", "install");
					}else if(appInfo.getInstallType()==4){
						// States 4 and 3 both end as 4 and post the same what=3 message with the
						// position.
						appInfo.setInstallType(4);
						Message msg = mHandler.obtainMessage();
						msg.what = 3;
						msg.arg1=position;
						mHandler.sendMessage(msg);
						map.put("wait", "wait");
					} 
					else if(appInfo.getInstallType()==3){//下载
						appInfo.setInstallType(4);
						Message msg = mHandler.obtainMessage();
						msg.what = 3;
						msg.arg1=position;
						mHandler.sendMessage(msg);
						map.put("load", "load");
					}
					else if(appInfo.getInstallType()==6){//认为失败
						// Failed (6) and paused (5 or 1) items are marked active (4) at once and
						// post what=7.
						appInfo.setInstallType(4);
						Message msg = mHandler.obtainMessage();
						msg.what = 7;
						msg.arg1=position;
						mHandler.sendMessage(msg);
						map.put("failed", "failed");
					}
					else if(appInfo.getInstallType()==5||appInfo.getInstallType()==1){
						appInfo.setInstallType(4);
						Message msg = mHandler.obtainMessage();
						msg.what = 7;
						msg.arg1=position;
						mHandler.sendMessage(msg);
						map.put("pause", "pause");
					}
					// Logged on every click, whichever branch ran.
					MobclickAgent.onEvent(mContext, "10048",map);
				}
			});
		}
		return convertView;
	}
	
	/**
	 * 安装apk
	 */
	private void installApk(String saveName,int position) {
		// 通过Handler发送安装APK的Intent
		Message message = mHandler.obtainMessage();
		// The intent is built here but not started; it travels in obj with what=1, and arg1 still
		// gives the row position.
		message.what = 1;
		message.arg1=position;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The APK is looked up as loadPath/saveName and given a file URI with the package-archive
		// MIME type.
		intent.setDataAndType(Uri.fromFile(new File(loadPath, saveName)), "application/vnd.android.package-archive");
		message.obj = intent;
		mHandler.sendMessage(message);
	}
	
	/**
	 * Holds one row's child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	public static class ViewHolder{
		/**
		 * app 图片
		 */
		private ImageView download_icon;
		/**
		 * ap 标题
		 */
		private TextView app_title;
		/**
		 * app 状态
		 */
		private TextView app_state;
		/**
		 * 进度条
		 */
		private ProgressBar pg_download;
		/**
		 * 按钮
		 */
		private Button btn_state;
		
		public void setTextState(CharSequence str) {
			app_state.setText(str);
		}
		public void setBtnState(CharSequence str) {
			btn_state.setText(str);
		}
		/**
		 * Zero hides the bar and any other value shows it; the value goes to setProgress
		 * unchanged, so 37 shows the bar at 37.
		 */
		public void setProgressBarPecent(int precent){
			if(precent==0){
				pg_download.setVisibility(View.GONE);
			}else {
				pg_download.setVisibility(View.VISIBLE);
			}
			pg_download.setProgress(precent);
		}
		
	}
	
}
