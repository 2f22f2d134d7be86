/*
 * Binds a list of promoted apps to rows that show name, description, size, reward, load time, an
 * icon and a download button. The button's label and progress follow each item's install type. The
 * adapter does no downloading or installing itself. Every action goes out as a Message to the
 * Handler its owner passes in: what 3 opens an app by package, 1 installs an APK, 4 starts or
 * resumes a download, and 6 carries the item's getDesUrl value. Rows reuse cached views through
 * SpreadHolder, and the items live in a private copy refreshed by setList. Binding changes items
 * of install type 3 to type 4 and may send a start message, so getView has side effects.
 */
package com.elrevan.wifi.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.elrevan.wifi.R;
import com.elrevan.wifi.beans.SpreadAppInfo;
import com.elrevan.wifi.utils.CommonUtil;
import com.elrevan.wifi.views.DownLoadProgressBarView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpreadListAdapter extends BaseAdapter {

    protected static final String TAG = "SpreadListAdapter";
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Private list owned by the adapter; the constructor and setList copy elements into it, so
     * later changes to a caller's list do not show until setList is called again.
     */
    private List<SpreadAppInfo> list;
    /**
     * APK directory read once when the adapter is built; installApk resolves saved file names
     * against it.
     */
    private String loadPath = CommonUtil.getStorageApkDIR();
    /**
     * Receiver of every action message; while it is null, getView leaves row contents and
     * listeners untouched.
     */
    private Handler mHandler;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public SpreadListAdapter(Context context, List<SpreadAppInfo> list, Handler mHandler) {
        mContext = context;
        this.inflater = LayoutInflater.from(context);
        // Copies the elements so the adapter does not share the caller's list; a null list here
        // makes addAll throw a NullPointerException.
        this.list = new ArrayList<SpreadAppInfo>();
        this.list.addAll(list);
        this.mHandler = mHandler;
        imageLoader = ImageLoader.getInstance();
        options = CommonUtil.getDisplayImageOptions();
    }

    /**
     * Later messages go to the new handler, including those from listeners already attached,
     * because they read this field at click time.
     */
    public void setmHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Refills the adapter's own list in place; it does not call notifyDataSetChanged, so the
     * caller must do that for rows to redraw.
     */
    public void setList(List<SpreadAppInfo> list) {
        this.list.clear();
        this.list.addAll(list);
    }

    @Override
    public int getCount() {
        return this.list != null ? this.list.size() : 0;
    }

    @Override
    public SpreadAppInfo getItem(int position) {
        return this.list != null ? this.list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View arg1, ViewGroup arg2) {
        CommonUtil.debug(TAG, "======getView=====position====" + position);
        final SpreadHolder viewHolder;
        // A row is inflated only when no recycled view is passed in; its child views are looked up
        // once and kept in a holder stored as the view's tag.
        if (arg1 == null) {
            viewHolder = new SpreadHolder();
            arg1 = inflater.inflate(R.layout.spread_item_list, null);
            viewHolder.iconImage = (ImageView) arg1
                    .findViewById(R.id.spread_icon);
            viewHolder.localImage = (TextView) arg1
                    .findViewById(R.id.image_Local);
            viewHolder.titleText = (TextView) arg1
                    .findViewById(R.id.spread_title);
            viewHolder.subTitleText = (TextView) arg1
                    .findViewById(R.id.spread_subTitle);
            viewHolder.titlesize = (TextView) arg1
                    .findViewById(R.id.spread_size);
            viewHolder.rewardText = (TextView) arg1
                    .findViewById(R.id.rew_gold);
            viewHolder.loadBtn = (DownLoadProgressBarView) arg1
                    .findViewById(R.id.pb_download);
            arg1.setTag(viewHolder);
        } else {
            viewHolder = (SpreadHolder) arg1.getTag();
            arg1.setTag(viewHolder);
        }
        if (list.size() >= position){
            final SpreadAppInfo appInfo = list.get(position);
            if (appInfo != null) {
                // With no handler nothing is bound, so a recycled row keeps the previous item's
                // texts and listeners.
                if (mHandler != null) {
                    viewHolder.titleText.setText(appInfo.getAppName());
                    viewHolder.subTitleText.setText(appInfo.getAppDes());
                    // The size is treated as KB. For example, 800 / 1024 is 0, so "800KB" is
                    // shown, while 2500 / 1024 truncates to 2 and shows "2MB".
                    int size = appInfo.getShowSize();
                    size = size / 1024;
                    if (size <= 0) {
                        viewHolder.titlesize.setText(appInfo.getShowSize() + "KB");
                    } else {
                        viewHolder.titlesize.setText(size + "MB");
                    }
                    // The bar is first set from the stored progress; the install-type branches
                    // below may reset it to 0 or set it again.
                    viewHolder.setProgress(appInfo.getLoadProgress());
                    // The reward label is hidden when the reward is zero; otherwise the reward is
                    // formatted into the app_reward string.
                    if (appInfo.getRewardGolds() == 0) {
                        viewHolder.rewardText.setVisibility(View.GONE);
                    } else {
                        viewHolder.rewardText.setVisibility(View.VISIBLE);
                        viewHolder.rewardText.setText(mContext.getString(R.string.app_reward, "" + appInfo.getRewardGolds()));
                    }

                    // A load time above 30 hides the label, and 30 or less is shown with a seconds
                    // suffix, so 12 shows "12秒"; types 0 and 2 hide the label again below.
                    if (appInfo.getLoadTime() > 30) {
                        viewHolder.localImage.setVisibility(View.GONE);
                    } else {
                        viewHolder.localImage.setVisibility(View.VISIBLE);
                        viewHolder.localImage.setText(appInfo.getLoadTime() + "秒");
                    }

                    // install type codes: 0 open, 2 install, 4 downloading, 5 paused, 3 start download, 6 continue
                    if (appInfo.getInstallType() == 0) {
                        viewHolder.setLoadText(mContext.getResources()
                                .getString(R.string.download_open));
                        viewHolder.setProgress(0);
                        viewHolder.localImage.setVisibility(View.GONE);
                    } else if (appInfo.getInstallType() == 2) {
                        viewHolder.setLoadText(mContext.getResources()
                                .getString(R.string.download_install));
                        viewHolder.setProgress(0);
                        viewHolder.localImage.setVisibility(View.GONE);
                    } else if (appInfo.getInstallType() == 4) {
                        viewHolder.setProgress(appInfo.getLoadProgress());
                        // When progress is above zero, the label is left as it was and only the
                        // bar moves.
                        if (appInfo.getLoadProgress() == 0) {
                            viewHolder.setLoadText(mContext.getResources()
                                    .getString(R.string.download_wait));
                        }
                    } else if (appInfo.getInstallType() == 5) {
                        viewHolder.setLoadText(mContext.getResources()
                                .getString(R.string.download_pause));
                    } else if (appInfo.getInstallType() == 3) {
                        // Type 3 becomes 4 during binding, so the next bind of this item takes the
                        // type-4 branch and sends no second start message. The start message goes
                        // out only when there is no progress yet.
                        appInfo.setInstallType(4);
                        if (appInfo.getLoadProgress() == 0) {
                            viewHolder.setLoadText(mContext.getResources()
                                    .getString(R.string.download_wait));
                            send4Message(appInfo, position);
                        } else {
                            viewHolder.setProgress(appInfo.getLoadProgress());
                            viewHolder.setLoadText(appInfo.getLoadProgress() + "%");
                        }
                    } else if (appInfo.getInstallType() == 6) {
                        viewHolder.setLoadText(mContext.getResources()
                                .getString(R.string.download_continue));
                    } else {
                        viewHolder.setLoadText(mContext.getResources()
                                .getString(R.string.download_load));
                        viewHolder.setProgress(0);
                    }

                    // The URL tag is set before the load starts, so the listener can check whether
                    // the row still shows this item when the bitmap arrives.
                    viewHolder.iconImage.setTag(appInfo.getIconUrl());
                    // loadImage is not given the ImageView, so the listener below places the
                    // bitmap by hand.
                    imageLoader.loadImage(appInfo.getIconUrl(), options, new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view,
                                                      Bitmap loadedImage) {
                            super.onLoadingComplete(imageUri, view, loadedImage);

                            // only apply if the view has not been recycled for another item
                            if (viewHolder.iconImage.getTag() != null
                                    && imageUri.equals(viewHolder.iconImage.getTag())) {
                                viewHolder.iconImage.setImageBitmap(loadedImage);
                            }

                        }
                    });

                    // Listeners are replaced on every bind and capture this bind's appInfo and
                    // position, so clicks act on the item the row shows now.
                    viewHolder.iconImage.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Message 6 carries the item's getDesUrl value in a Bundle under the
                            // key "url".
                            Message msg = mHandler.obtainMessage();
                            msg.what = 6;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("url", appInfo.getDesUrl());
                            msg.obj = bundle;
                            mHandler.sendMessage(msg);

                        }
                    });
                    viewHolder.loadBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CommonUtil.debug(TAG, appInfo.getDoadApk());
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("position", position + "");
                            map.put("name", appInfo.getAppName());
                            if (mHandler != null) {
                                // The action depends on the install type at click time. Type 0
                                // sends message 3 with the package name, and type 2 installs the
                                // saved APK. Types 1 and 5 show a toast, mark the item 4 and send
                                // a start message; type 6 does the same without the toast. Type 4
                                // and any other type do nothing.
                                if (appInfo.getInstallType() == 0) {
                                    Message msg = mHandler.obtainMessage();
                                    msg.what = 3;
                                    msg.obj = appInfo.getPackageName();
                                    mHandler.sendMessage(msg);
                                } else if (appInfo.getInstallType() == 2) {
                                    installApk(appInfo.getSaveName(), position);
                                } else if (appInfo.getInstallType() == 1
                                        || appInfo.getInstallType() == 5) {
                                    CommonUtil.toastDefault(R.string.download_start);
                                    // Because the type is set to 4 before sending, a second click
                                    // during the download falls through without sending again.
                                    appInfo.setInstallType(4);
                                    send4Message(appInfo, position);
                                } else if (appInfo.getInstallType() == 6) {
                                    appInfo.setInstallType(4);
                                    send4Message(appInfo, position);
                                }
                            }
                        }
                    });
                }
            }
        }
        return arg1;
    }

    /**
     * Holds a row's child views so recycled rows skip findViewById; the two setters forward to the
     * download button view.
     */
    public static class SpreadHolder {
        private ImageView iconImage;
        private TextView titleText;
        private TextView subTitleText;
        private TextView titlesize;
        private TextView rewardText;
        private TextView localImage;
        private DownLoadProgressBarView loadBtn;

        public void setLoadText(String text) {
            this.loadBtn.setText(text);
        }

        public void setProgress(int progress) {
            this.loadBtn.setProgress(progress);
        }
    }

    /**
     * Message 4 carries the row position in arg1 and the current progress, boxed as an Integer, in
     * obj.
     */
    private void send4Message(SpreadAppInfo appInfo, int position) {
        Message msg = mHandler.obtainMessage();
        msg.what = 4;
        msg.arg1 = position;
        msg.obj = appInfo.getLoadProgress();
        mHandler.sendMessage(msg);
    }

    /**
     * Message 1 carries the row position and an ACTION_VIEW intent for loadPath/saveName with the
     * APK MIME type; starting the intent is left to the handler.
     */
    private void installApk(String saveName, int position) {
        Message msg = mHandler.obtainMessage();
        msg.what = 1;
        msg.arg1 = position;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(loadPath, saveName)),
                "application/vnd.android.package-archive");
        msg.obj = intent;
        mHandler.sendMessage(msg);
    }
}
