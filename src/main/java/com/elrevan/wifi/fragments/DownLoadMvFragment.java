/*
 * Lists the movie-category download tasks in a swipe-to-delete list and shows a blank placeholder
 * when the list is empty. Each onResume rebuilds two index-aligned lists from DownloadTaskManager:
 * mTaskList holds the tasks, and mMvInfos holds the row models built from them. The adapter is
 * handed mHandler, so row actions and download callbacks both reach handleMessage as Messages:
 * "what" selects the action and arg1 names a row. Progress updates patch only the visible row's
 * ViewHolder, while state changes go through refreshAdaperData.
 */
package com.elrevan.wifi.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.MusicPlayerDetailActivity;
import com.elrevan.wifi.adapters.DownloadMvListAdapter;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.beans.MvInfo;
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

import java.util.ArrayList;
import java.util.List;

public class DownLoadMvFragment extends BaseFragment
{

    /**
     * Used as the log tag for the debug line in addDownload.
     */
    private static String TAG = "DownLoadMvFragment";
    private SwipeMenuListView mListView;
    private LinearLayout ll_blank;
    private DownloadMvListAdapter mAdaper;
    /**
     * Parallel to mMvInfos: index i in both lists is the same download, so every add and remove
     * must touch both at the same position.
     */
    private List<DownloadTask> mTaskList = new ArrayList<DownloadTask>();
    private List<MvInfo> mMvInfos = new ArrayList<MvInfo>();
    private boolean mHasLoadedOnce = false; //标记是否已经加载过数据

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
    
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The view is inflated with attachToRoot false because the fragment framework attaches the
        // returned view itself.
        View view = inflater.inflate(R.layout.fragment_download_list_layout, container, false);
        mListView = (SwipeMenuListView) view.findViewById(R.id.lv_download_list);
        ll_blank = (LinearLayout) view.findViewById(R.id.ll_blank);
        // The adapter gets the same mMvInfos list object and mHandler, so messages posted from
        // rows land in handleMessage below.
        mAdaper = new DownloadMvListAdapter(getActivity().getApplicationContext(), mMvInfos, mHandler);
        mListView.setAdapter(mAdaper);
        
        //设置滑动删除
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // set item background
                SwipeMenuItem deleteItem = new SwipeMenuItem(
                        getActivity().getApplicationContext());
                // Each row's swipe menu has one delete item with a red background and a width of
                // 90dp, converted to pixels for this device.
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9,
                        0x3F, 0x25)));
                // set item width
                deleteItem.setWidth(CommonUtil.dp2px(90, getActivity().getApplicationContext()));
                // set a icon
                deleteItem.setIcon(R.drawable.icon_delete_download);
                // add to menu
                menu.addMenuItem(deleteItem);
               
            }
        };
        mListView.setMenuCreator(creator);
        
        //设置右滑删除事件
        mListView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu,
                    int index) {
                // The same position is valid in mTaskList only because the two lists are kept
                // aligned, and both removals below use it.
                DownloadTask downloadTask = mTaskList.get(position);
                if (downloadTask != null) {
                    DownloadTaskManager.getInstance().deleteDownloadTask(downloadTask);
                    DownloadTaskManager.getInstance().deleteDownloadTaskFile(downloadTask);
                    mMvInfos.remove(position);
                    mTaskList.remove(position);
    				// The analytics event is reported only when a task was actually deleted.
    				MobclickAgent.onEvent(getActivity().getApplicationContext(), "10047");
                }
                // This refresh runs even when the task is null, so placeholder visibility is
                // recomputed either way.
                refreshAdaperData();
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                 // Returning false marks the long press as unconsumed, so the list's default
                 // long-press handling still runs.
                 return false;
            }
        });
        
      return view;  
    }
    

    
    //显示下载状态改变、进度
    private void updateLoadInfo(int position, String state, int progress) {
        // Only visible rows have child views, and a row's child index is its position minus the
        // first visible position; for example, with first visible 4, position 6 maps to child 2.
        int firstList = mListView.getFirstVisiblePosition();
        int lastList = mListView.getLastVisiblePosition();
        
        if(position < firstList || position > lastList ){
            //不在显示的列表里面，不更新
            return;
        }
        
        View view = mListView.getChildAt(position - firstList);
        // Rows are wrapped in SwipeMenuLayout, and the ViewHolder is stored as the content view's
        // tag; any other view or tag is skipped without an update.
        if (view instanceof SwipeMenuLayout && ((SwipeMenuLayout)view).getContentView().getTag() instanceof DownloadMvListAdapter.ViewHolder) {
            ((DownloadMvListAdapter.ViewHolder)((SwipeMenuLayout)view).getContentView().getTag()).setTextState(state);
            ((DownloadMvListAdapter.ViewHolder)((SwipeMenuLayout)view).getContentView().getTag()).setProgressBarPecent(progress);
        }
        
    }
    
    //更新数据类型
    private void updateMvInfoType(int position, int type, int progress) {
      // The model is updated too, so that a later rebind of the row shows the same state as a
      // directly patched view.
      MvInfo mvInfo = (MvInfo) mAdaper.getItem(position);
      if (mvInfo != null){
          mvInfo.setDownloadState(type);
          mvInfo.setLoadProgress(progress);
      }
    }
    
    //刷新数据
    private void refreshAdaperData() {
        // The same mMvInfos list is passed back in, and notifyDataSetChanged then rebinds the
        // visible rows from it.
        mAdaper.setList(mMvInfos);
        mAdaper.notifyDataSetChanged();
        if (mMvInfos.size() == 0) {
            mListView.setVisibility(View.GONE);
            ll_blank.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            ll_blank.setVisibility(View.GONE);
        }
    }

    /** The row of the download at this address in the list as it is now (rebuilt on each resume), or -1. */
    private int findRow(String loadUrl) {
        // The scan matches by download URL and the first match wins, so duplicate URLs resolve to
        // the earliest row; loadUrl must not be null, since equals is called on it.
        for (int i = 0; i < mMvInfos.size(); i++) {
            if (loadUrl.equals(mMvInfos.get(i).getDownLoadUrl())) {
                return i;
            }
        }
        return -1;
    }
    
    //重新加载下载列表
    private void refreshAllData() {
       // Both lists are cleared together so that indices restart at 0 and stay aligned during the
       // rebuild.
       mTaskList.clear();
       mMvInfos.clear();
        List<DownloadTask> list = DownloadTaskManager.getInstance().getShowDownloadTaskByCategory(AppConst.SPREAD_CATEGORY_MOVIE);
        if (list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                DownloadTask downloadTask = list.get(i);
                // A null task is skipped in both lists, which keeps them aligned.
                if (downloadTask != null) {
                    mTaskList.add(downloadTask);
                    MvInfo mvInfo = new MvInfo();
                    mvInfo.setTitle(downloadTask.getTitle());
                    mvInfo.setUrl(downloadTask.getUrl());
                    mvInfo.setIcon(downloadTask.getIconUrl());
                    mvInfo.setCategory("" + downloadTask.getCategory());
                    MvInfo.checkDownloadType(mvInfo, true);
                    mMvInfos.add(mvInfo);
                }
            }
        }
        // An empty result swaps the list for the blank placeholder, and back.
        refreshAdaperData();
    }
    
    /**
     * Holds the last percent forwarded to the handler; it is a single fragment field, shared by
     * every listener that addDownload creates.
     */
    private int curProgress = 0;
    private void addDownload(final int position) {
        // The model is captured once, and its URL, not position, is used to find the row when
        // callbacks arrive.
        final MvInfo mvInfo = mMvInfos.get(position);
        CommonUtil.debug(TAG, "==============addDownload=============");
        LoadFileUtil.downLoadMovieFile(mvInfo, AppConst.DOWNLOAD_TYPE_SHOW, new DownloadListener() {
            
            @Override
            public void onDownloadStop() {
                
            }
            
            @Override
            public void onDownloadStart() {
                // Resetting to 0 lets the first progress callback of this download pass the
                // increase check.
                curProgress = 0;
            }
            
            @Override
            public void onDownloadProgress(int finishedSize, int totalSize,
                    int percent, int speed) {
                // A percent is forwarded only when it rises; for example, with curProgress at 40,
                // callbacks of 40, 40 and 41 send just 41, which keeps handler traffic down.
                if (percent - curProgress > 0) {
                    curProgress = percent; 
                    Message msg = mHandler.obtainMessage();
                    msg.what = 5;
                    // Looks up the row at callback time rather than using position, because
                    // deletes may have shifted the list and a resume rebuilds it since the
                    // download began. findRow yields -1 once the row is no longer in mMvInfos.
                    msg.arg1 = findRow(mvInfo.getDownLoadUrl());
                    msg.arg2 = percent;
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
                // A finish message carries only the row; the handler supplies 100 itself.
                msg.arg1 = findRow(mvInfo.getDownLoadUrl());
                mHandler.sendMessage(msg);
                
            }
            
            @Override
            public void onDownloadFail() {
                Message msg = mHandler.obtainMessage();
                msg.what = 8;
                msg.arg1 = findRow(mvInfo.getDownLoadUrl());
                // arg2 carries the last progress stored on the model, so the failed row's bar
                // stays where the download stopped.
                msg.arg2 = mvInfo.getLoadProgress();
                mHandler.sendMessage(msg);
            }
        });
    }
    
    

    @Override  
    public void onResume() {  
        // The lists are rebuilt from the manager on every resume, which discards earlier rows and
        // row indices before super.onResume runs.
        refreshAllData();
      super.onResume();  
    }
    
    
  /**
   * The no-argument Handler binds to the Looper of the thread that constructs the fragment, and
   * that thread is where handleMessage runs.
   */
  @SuppressLint("HandlerLeak")
  Handler mHandler = new Handler() {  
      
      /**
       * 所有UI操作消息全在这里实现
       */
      @Override  
      public void handleMessage(Message msg) {
          // A negative row drops the whole message, whatever its code.
          if (msg.arg1 < 0) {
              return; // the download's row is no longer in the list
          }
          switch (msg.what) {
              case 1:   //下载完成
                  
                  // getActivity is null once the fragment is detached, and then the update is
                  // skipped.
                  if (getActivity() != null) {
                      updateLoadInfo(msg.arg1,
                              getActivity().getApplicationContext().getResources()
                                      .getString(R.string.paly_mv), 100);
                      // The state is set after the direct view patch, then a full refresh rebinds
                      // the rows from the models.
                      mMvInfos.get(msg.arg1).setDownloadState(AppConst.MV_TYPE_FINISHED);
                      refreshAdaperData();
                  }
                  break;
              case 2:    //删除
                  int position = msg.arg1;
                  // This follows the same deletion order as the swipe menu path: the manager task
                  // and file first, then both lists at the same index.
                  DownloadTask downloadTask = mTaskList.get(position);
                  if (downloadTask != null) {
                      DownloadTaskManager.getInstance().deleteDownloadTask(downloadTask);
                      DownloadTaskManager.getInstance().deleteDownloadTaskFile(downloadTask);
                      mMvInfos.remove(position);
                      mTaskList.remove(position);
                  }
                  refreshAdaperData();                    
                  break;
              case 3:    //暂停下载
                  // The task is paused through the manager, and the row is marked paused even if
                  // the task is null.
                  DownloadTask downloadTask1 = mTaskList.get(msg.arg1);
                  if (downloadTask1 != null) {
                      DownloadTaskManager.getInstance().pauseDownload(downloadTask1);
                  }
                  mMvInfos.get(msg.arg1).setDownloadState(AppConst.MV_TYPE_PAUSE);
                  refreshAdaperData();          
                  break;
              case 4:   //开始下载
                  // This starts the download for row arg1, and later callbacks locate that row by
                  // URL.
                  addDownload(msg.arg1);
                  break;
              case 5:   //进度更新
                  if (getActivity() != null) {
                      // The model is updated first and then the visible view, so a
                      // scroll-triggered rebind keeps the new percent.
                      updateMvInfoType(msg.arg1, AppConst.MV_TYPE_LOADING, msg.arg2);
                      updateLoadInfo(msg.arg1,
                              getActivity().getApplicationContext().getResources()
                                      .getString(R.string.download_progress, msg.arg2), msg.arg2);
                  }
                  break;
              case 8: //下载失败
                  if (getActivity() != null) {
                      // The toast combines the row title with the failure text before the row is
                      // marked failed and refreshed.
                      MvInfo mvInfo = (MvInfo) mAdaper.getItem(msg.arg1);
                      if (mvInfo != null) {
                          CommonUtil.toastDefault(mvInfo.getTitle()  + getString(R.string.download_failed));
                      }
                      updateLoadInfo(msg.arg1, getActivity().getResources()
                              .getString(R.string.download_failed), msg.arg2);
                      updateMvInfoType(msg.arg1, AppConst.MV_TYPE_FAILED, msg.arg2);
                      refreshAdaperData();
                  }
                  break;
              case 6:    //播放音乐
                  // This code reads its model from obj rather than from a row and passes it as the
                  // "musicInfo" extra to the player detail screen.
                  MvInfo mvInfo = (MvInfo) msg.obj;
                  Intent intent = new Intent();
                  intent.putExtra("musicInfo", mvInfo);
                  intent.setClass(getActivity().getApplicationContext(), MusicPlayerDetailActivity.class);
                  startActivity(intent);
                  break;
              case 7: //重新下载
                  // The download restarts, and the row is reset to the initial state with arg2 as
                  // its progress before the refresh.
                  addDownload(msg.arg1);
                  updateMvInfoType(msg.arg1, AppConst.MV_TYPE_INIT, msg.arg2);  //更新显示状态
                  refreshAdaperData();  //刷新数据
                  break;
              default:
                  break;
          }  
          
      }};
  
}
