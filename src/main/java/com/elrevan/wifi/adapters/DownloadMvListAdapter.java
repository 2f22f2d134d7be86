/*
 * Drives a list view of MvInfo downloads using the same row layout as DownloadListAdaper, with an
 * integer download state choosing each row's button label, status text and progress bar. Drawing a
 * row turns a pending state 3 into 4 and posts a start message. Button clicks reread the state and
 * post numbered messages to the Handler passed to the constructor: finished items carry the MvInfo
 * itself, and all others carry the row position. States change in place on the caller's list, and
 * all further work is left to the Handler.
 */
package com.elrevan.wifi.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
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
import com.elrevan.wifi.beans.MvInfo;
import com.elrevan.wifi.utils.CommonUtil;

import java.util.List;

public class DownloadMvListAdapter  extends BaseAdapter {
	private static final String TAG = "DownloadMvListAdapter";
	private Context mContext;
	private LayoutInflater inflater;
	private List<MvInfo> list;
	private Handler mHandler;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private String loadPath = CommonUtil.getStorageApkDIR();
	
	
	/**
	 * The list is kept by reference, not copied, so state changes made here are seen by anyone
	 * else holding it.
	 */
	public DownloadMvListAdapter(Context context,List<MvInfo> list, Handler mHandler) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.mHandler = mHandler;
		this.mContext=context;
		this.imageLoader = ImageLoader.getInstance();
		this.options = CommonUtil.getDisplayImageOptions();
	}
	
	/**
	 * Only swaps the reference; rows redraw once notifyDataSetChanged is called.
	 */
	public void setList(List<MvInfo> list) {
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list!=null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return list!=null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The row id is simply the position.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		final ViewHolder viewHolder ;
		// Recycled rows reuse the ViewHolder stored in their tag, and only new rows look up their
		// child views.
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
		final MvInfo  mvInfo =list.get(position);
		if(mvInfo!=null){
			viewHolder.app_title.setText(mvInfo.getTitle());
			// Progress is set first; the finished branch and the catch-all branch hide the bar
			// afterwards.
			viewHolder.setProgressBarPecent(mvInfo.getLoadProgress());
			CommonUtil.debug(TAG, mvInfo.getDownloadState()+"========"+mvInfo.getTitle());
			if(mvInfo.getDownloadState()==2){//下载完成
				viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.paly_mv)));
				viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_success)));
				viewHolder.pg_download.setVisibility(View.GONE);
			}
			else if(mvInfo.getDownloadState()==4){//下载 预下载 等待下载等情况
				viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_pause2)));
					// Progress 0 means the item is still queued and shows the wait text; a
					// progress of 42 shows as "42%".
					if(mvInfo.getLoadProgress()==0){//还没有进度  就说明还在等待下载中
						viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_wait2)));
					}else{//已有进度  显示下载百分比
						viewHolder.setTextState(mvInfo.getLoadProgress()+"%");
					}
				}else if(mvInfo.getDownloadState()==3){
					viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_pause2)));
					// Marked 4 before the message is posted, so later redraws take the state 4
					// branch and the what=4 start message is sent once for this item.
					mvInfo.setDownloadState(4);
					if(mvInfo.getLoadProgress()==0){//还没有进度  就说明还在等待下载中
						//启动下载任务
						Message msg = mHandler.obtainMessage();
						msg.what = 4;
						msg.arg1=position;
						mHandler.sendMessage(msg);
						viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_wait2)));
					}else{//已有进度  显示下载百分比
						viewHolder.setTextState(mvInfo.getLoadProgress()+"%");
						viewHolder.setProgressBarPecent(mvInfo.getLoadProgress());
					}
				}else if(mvInfo.getDownloadState()==5){
					viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_continue)));
					viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_pause3)));
				}else if(mvInfo.getDownloadState()==6){//失败
					viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_continue)));
					viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_failed)));
				}else{
					viewHolder.setBtnState(String.format(mContext.getResources().getString(R.string.download_continue)));
					viewHolder.setTextState(String.format(mContext.getResources().getString(R.string.download_wait2)));
					viewHolder.pg_download.setVisibility(View.GONE);
				}
			
			// Runs on every bind so recycled rows get this item's icon request, using the options
			// built in the constructor.
			imageLoader.displayImage(mvInfo.getIcon(), viewHolder.download_icon, options);
			
			// Replaced on each bind, so the button acts on the item now at this position and reads
			// its state at click time.
			viewHolder.btn_state.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//open
					if(mvInfo.getDownloadState()==2){//下载完成
						// Finished items send the whole MvInfo as obj rather than a position.
						Message msg = mHandler.obtainMessage();
						msg.what = 6;
						msg.obj=mvInfo;
						Log.i("events",""+msg.what);
						mHandler.sendMessage(msg);
					}
					else if(mvInfo.getDownloadState()==4){
						// States 4 and 3 both end as 4 and post what=3 with the row position in
						// arg1.
						mvInfo.setDownloadState(4);
						Message msg = mHandler.obtainMessage();
						msg.what = 3;
						msg.arg1=position;
						Log.i("events",""+msg.what);
						mHandler.sendMessage(msg);
					} 
					else if(mvInfo.getDownloadState()==3){
						mvInfo.setDownloadState(4);
						Message msg = mHandler.obtainMessage();
						msg.what = 3;
						msg.arg1=position;
						Log.i("events",""+msg.what);
						mHandler.sendMessage(msg);
					}
					else if(mvInfo.getDownloadState()==6){//认为失败
						// Failed (6) and paused (5 or 1) items become 4 at once and post what=7;
						// any other state does nothing on click.
						mvInfo.setDownloadState(4);
						Message msg = mHandler.obtainMessage();
						msg.what = 7;
						msg.arg1=position;
						mHandler.sendMessage(msg);
					}
					else if(mvInfo.getDownloadState()==5||mvInfo.getDownloadState()==1){
						mvInfo.setDownloadState(4);
						Message msg = mHandler.obtainMessage();
						msg.what = 7;
						msg.arg1=position;
						Log.i("events",""+msg.what);
						mHandler.sendMessage(msg);
					}
				}
			});
		}
		return convertView;
	}
	
	/**
	 * Has the same fields and setters as the app list's holder, but is kept as its own class.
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
		 * Zero hides the bar and any other value shows it; the value is passed to setProgress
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
