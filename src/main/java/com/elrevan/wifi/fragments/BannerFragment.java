/*
 * Shows a self-turning banner in a ViewPager with a row of dots, filled by setViewPagerList.
 * Tapping a page with a non-empty URL opens WebViewActivity with that URL; when the view goes
 * away, onDestroyView stops the banner's movement.
 */
package com.elrevan.wifi.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.WebViewActivity;
import com.elrevan.wifi.base.BaseFragment;
import com.elrevan.wifi.beans.BannerEventClick;
import com.elrevan.wifi.beans.BannerInfo;
import com.elrevan.wifi.views.BannerView;

import java.util.ArrayList;
import java.util.List;

public class BannerFragment extends BaseFragment{
	 private final static String TAG = "BannerFragment";
	 private ViewPager viewPager;
	 private ViewGroup group;
	 public boolean isRun=false;  
	 public boolean isDown=false; 

	 private BannerView mBannerView;
	 private List<BannerInfo> mList = new ArrayList<>();
	 
    public BannerFragment(){

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {
		 View view = inflater.inflate(R.layout.layout_find_banner,container,false);
	     viewPager = (ViewPager)view.findViewById(R.id.vp_spread);
	     group = (ViewGroup)view.findViewById(R.id.ll_point);
	     mBannerView = new BannerView(getActivity(),viewPager,group,null,new BannerEventClick() {
			
			@Override
			public void eventClick(String id,String url) {
                // A page with a null or empty URL does nothing when tapped.
                if(url!= null && !TextUtils.isEmpty(url)){
                	Intent intent = new Intent();
                	intent.setClass(getActivity(), WebViewActivity.class);
        		    Bundle bundle = new Bundle();
                	bundle.putString("url", url);
                	intent.putExtras(bundle);
                	startActivity(intent);
                }
			}
		});
     
        return view;
    }
    
    /**
     * The list is stored in mList, but onCreateView does not read it, so only calls made after the
     * view exists reach the banner; an empty list leaves the pages as they were.
     */
    public void setViewPagerList(List<BannerInfo> list){
    	mList =list;
        if(mList.size() == 0){

        }else{
            if(mBannerView != null){
            	mBannerView.setViewPagerList(mList);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The banner's timer would go on turning the pages of a view that is gone.
        if (mBannerView != null) {
            mBannerView.setMove(false);
        }
    }
}
