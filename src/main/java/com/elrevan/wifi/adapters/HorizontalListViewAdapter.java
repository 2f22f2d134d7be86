/*
 * Binds a list of SpreadAppInfo entries into rows with an icon, a name, a load-time badge and a
 * download progress button, and turns taps on them into Handler messages and Umeng analytics
 * events. getView picks each row's label and progress from the entry's install type, may move an
 * entry from type 3 to 4 and post a message, and gives each row two GestureDetectors. Each
 * detector feeds a MyOnGestureListener whose onSingleTapUp reads the entry's install type at tap
 * time and posts the matching message. installApk packs an APK view Intent into a message instead
 * of starting it. The loader and display options are static because the static HorizontalHolder
 * reads them, and each new adapter replaces them.
 */
package com.elrevan.wifi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.DownLoadProgressBarView;
import com.elrevan.wifi.views.TiltedTextView;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class HorizontalListViewAdapter extends BaseAdapter
{

	protected static final String TAG = "HorizontalListViewAdapter";
	private Context mContext;
	private LayoutInflater mInflater;
	private List<SpreadAppInfo> list;
	private Handler mHandler;
	private static ImageLoader imageLoader;
	private static DisplayImageOptions options;
	private String loadPath=CommonUtil.getStorageApkDIR();
	private int appType;
	
	public HorizontalListViewAdapter(Context context, List<SpreadAppInfo> list,Handler mHandler,int appType)
	{
		mContext = context;
		this.list = list;
		mInflater = LayoutInflater.from(mContext);
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.spread_app_icon).
		showImageForEmptyUri(R.drawable.spread_app_icon).cacheOnDisc(true)
		.cacheInMemory(true).build();
		this.mHandler = mHandler;
		this.appType=appType;
	}
	
	
	/**
	 * Only the reference is swapped, so notifyDataSetChanged must still be called for rows to
	 * redraw.
	 */
	public void setList(List<SpreadAppInfo> list)
	{
		this.list = list;
	}

	@Override
	public int getCount()
	{
		return list != null ? list.size() : 0;
	}

	@Override
	public Object getItem(int position)
	{
		return (list != null && position < list.size()) ? list.get(position)
				: null;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		
		SpreadAppInfo item = null;
		try
		{
			// A position beyond the list leaves item null, and the recycled view is returned as it
			// is.
			item = list.get(position);
		} catch (IndexOutOfBoundsException e)
		{
		}
		final SpreadAppInfo appInfo=item;
		if(item==null)return convertView;

		HorizontalHolder holder = null;
		if (convertView == null)
		{
			holder = new HorizontalHolder();
			convertView = mInflater.inflate(R.layout.item_findapps, null);

			holder.iv_appicon = (ImageView) convertView
					.findViewById(R.id.iv_appicon);
			holder.tv_appname = (TextView) convertView
					.findViewById(R.id.tv_appname);
			holder.btn_download = (DownLoadProgressBarView) convertView
					.findViewById(R.id.pb_download);
			holder.tv_isOfficial=(TiltedTextView)convertView
					.findViewById(R.id.tv_isOfficial);
			convertView.setTag(holder);
			
		} else
		{
			holder = (HorizontalHolder) convertView.getTag();
			convertView.setTag(holder);
		}
		
		/**显示加载时间**/
		if(appInfo.getLoadTime()>30){
			// Above 30 seconds the badge is hidden, so 31 hides it and 12 shows "12秒"; the
			// branches for install types 0 and 2 below hide it again whatever the time.
			holder.tv_isOfficial.setVisibility(View.GONE);
		}else{
			holder.tv_isOfficial.setVisibility(View.VISIBLE);
			holder.tv_isOfficial.setText(appInfo.getLoadTime()+"秒");
		}
		
		/**安装状态**/
		if (appInfo.getInstallType() == 0)
		{
			holder.setLoadText(mContext.getResources().getString(R.string.download_open));
			holder.setProgress(0);
			holder.tv_isOfficial.setVisibility(View.GONE);
		} else if (appInfo.getInstallType() == 2)
		{
			holder.setLoadText(mContext.getResources().getString(R.string.download_install));
			holder.setProgress(0);
			holder.tv_isOfficial.setVisibility(View.GONE);
		} else if (appInfo.getInstallType() == 4)
		{
			// Type 4 draws the stored progress but changes the label only at zero progress, to the
			// wait text.
			holder.setProgress(appInfo.getLoadProgress());
			if(appInfo.getLoadProgress()==0) {
				holder.setLoadText(mContext.getResources().getString(R.string.download_wait));
			}
		} else if (appInfo.getInstallType() == 5)
		{
			holder.setProgress(appInfo.getLoadProgress());
			holder.setLoadText(mContext.getResources().getString(R.string.download_pause));
		} else if(appInfo.getInstallType() == 3){
			// The entry is rewritten to type 4 while binding, so the next getView takes the type 4
			// branch. At progress 0 a what=4 message with position, appType and progress is posted
			// and the wait label is shown. At 37 the bar goes to 37 with the label "37%", and no
			// message is posted.
			appInfo.setInstallType(4);
			if(appInfo.getLoadProgress()==0)
			{
				Message message=mHandler.obtainMessage();
				message.what=4;
				message.arg1=position;
				message.arg2=appType;
				message.obj=appInfo.getLoadProgress();
				mHandler.sendMessage(message);
				holder.setLoadText(mContext.getResources().getString(R.string.download_wait));
			}else{
				holder.setProgress(appInfo.getLoadProgress());
				holder.setLoadText(appInfo.getLoadProgress()+"%");
			}
		} else if(appInfo.getInstallType() == 6){
			holder.setProgress(appInfo.getLoadProgress());
			holder.setLoadText(mContext.getResources().getString(R.string.download_continue));
		} else
		{
			// Any type not matched above, such as 1, shows the download label with an empty bar.
			holder.setLoadText(mContext.getResources().getString(R.string.download_load));
			holder.setProgress(0);
		}
		

		
		holder.setIconUrl(appInfo.getIconUrl());
		holder.setAppNameText(appInfo.getAppName());
		
		// Listeners and detectors are rebuilt on every bind, so a recycled row taps through to the
		// entry it now shows; the button listener's taps reread the install type from appInfo
		// rather than the value stored here.
		holder.iconListener=new MyOnGestureListener(position, appInfo,appInfo.getId(),0);
		holder.buttonListener=new MyOnGestureListener(position, appInfo,appInfo.getInstallType(),1);
		holder.iconDetector=new GestureDetector(mContext, holder.iconListener);
		holder.buttonDetector=new GestureDetector(mContext, holder.buttonListener);
		final HorizontalHolder holder1=holder;
		// Returning true consumes the down event, so the rest of the gesture keeps arriving and
		// the detector can report a single tap.
		holder.btn_download.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1)
			{
				holder1.buttonDetector.onTouchEvent(arg1);
				return true;
			}
		});
		holder.iv_appicon.setOnTouchListener(new View.OnTouchListener()
		{
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				holder1.iconDetector.onTouchEvent(event);
				return true;
			}
		});
		return convertView;
	}

	
	/**
	 * Wraps an ACTION_VIEW Intent for saveName under loadPath, typed with the APK MIME type, as
	 * obj of a what=1 message with position and appType; starting it is left to the handler.
	 */
	private void installApk(String saveName,int position,int appType)
	{
		Message message=mHandler.obtainMessage();
		message.what=1;
		message.arg1=position;
		message.arg2=appType;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(
				Uri.fromFile(new File(loadPath, saveName)),
		"application/vnd.android.package-archive");
		message.obj=intent;
		mHandler.sendMessage(message);
	}
	
	/**
	 * imageType 0 marks the icon listener and 1 the button listener; only the matching one of id
	 * or type is filled.
	 */
	class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener
	{
		int position;
		SpreadAppInfo appInfo;
		int id;
		int type;
		String url;
		int imageType;//0:图片   1:按钮
		
		public  MyOnGestureListener(int mposition,SpreadAppInfo info,int value,int imageType)
		{
			this.position=mposition;
			appInfo=info;
			this.imageType=imageType;
			if(imageType==0)id=value;
			if(imageType==1) type=value;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) 
		{
			
			// Icon tap posts a what=6 message with a Bundle holding the description URL under
			// "url", then logs event "10028".
			if(imageType==0)
			{
				Message msg=mHandler.obtainMessage();
				msg.what=6;
				Bundle bundle=new Bundle();
				bundle.putSerializable("url", appInfo.getDesUrl());
				msg.obj=bundle;
				mHandler.sendMessage(msg);
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("position",""+position);
				map.put("name",appInfo.getAppName());
				map.put("type",""+appType);
				MobclickAgent.onEvent(mContext, "10028",map);
			}else
			{
				// Event "10029" is logged for every button tap, with a key naming the action for
				// types 0, 2, 1 and 5.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("position",""+position);
				map.put("type",""+appType);
				
				if(appInfo.getInstallType()==0)
				{
					Message msg=mHandler.obtainMessage();
					msg.what=3;
					msg.obj=appInfo.getPackageName();
					mHandler.sendMessage(msg);
					
					map.put("open","open");
				}else if(appInfo.getInstallType()==2)
				{
					installApk(appInfo.getSaveName(),position,appType);
					
					map.put("install","install");
				}else if(appInfo.getInstallType()==1|| appInfo.getInstallType()==5)
				{
					CommonUtil.toastDefault(R.string.download_start);
					appInfo.setInstallType(4);
					Message message=mHandler.obtainMessage();
					message.what=4;
					message.arg1=position;
					message.arg2=appType;
					message.obj=appInfo.getLoadProgress();
					mHandler.sendMessage(message);
					
					map.put("download","download");
				}else if(appInfo.getInstallType() == 6){
					appInfo.setInstallType(4);
					Message message=mHandler.obtainMessage();
					message.what=4;
					message.arg1=position;
					message.arg2=appType;
					message.obj=appInfo.getLoadProgress();
					mHandler.sendMessage(message);
				}
					
				MobclickAgent.onEvent(mContext, "10029",map);
			}
			return false;
		}
	}

	/**
	 * The stored URL lets setIconUrl skip reloading when a recycled row already shows the same
	 * icon.
	 */
	public static class HorizontalHolder
	{
		private ImageView iv_appicon;
		private TextView tv_appname;
		private DownLoadProgressBarView btn_download;
		private TiltedTextView tv_isOfficial;
		private String iconUrl = "";
		private MyOnGestureListener iconListener;
		private MyOnGestureListener buttonListener;
		private GestureDetector iconDetector;
		private GestureDetector buttonDetector;
		
		
		public void setLoadText(String text)
		{
			btn_download.setText(text);
		}

		public synchronized void setProgress(int progress)
		{
			btn_download.setProgress(progress);
		}
		
		public void setAppNameText(CharSequence text)
		{
			tv_appname.setText(text);
		}
		public void setIconUrl(String iconUrl)
		{
			if(!this.iconUrl.equals(iconUrl))
			{
				this.iconUrl = iconUrl;
				imageLoader.displayImage(iconUrl, iv_appicon, options);
			}
		}
		
		/**
		 * Points the existing listeners at a new entry so taps act on it without rebinding; does
		 * nothing before getView has set them.
		 */
		public void setAppInfo(SpreadAppInfo appInfo)
		{
			if(iconListener!=null)iconListener.appInfo=appInfo;
			if(buttonListener!=null)buttonListener.appInfo=appInfo;
		}
		
		/**
		 * flag true hides the badge; false shows it with the time, so 8 gives "8秒".
		 */
		public void setDownLoadTime(Boolean flag,int loadTime)
		{
			if(flag)
			{
				setUnVisiable();
			}else {
				setVisiable();
				tv_isOfficial.setText(loadTime + "秒");
			}
		}
		
		public void setUnVisiable()
		{
			tv_isOfficial.setVisibility(View.GONE);
		}
		
		public void setVisiable()
		{
			tv_isOfficial.setVisibility(View.VISIBLE);
		}

	}
}
