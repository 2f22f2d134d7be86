/*
 * Shows Wi-Fi scan results as rows with the network name and a signal icon chosen from four
 * levels. The list reference is kept directly, not copied, and setList swaps it.
 */
package com.elrevan.wifi.adapters;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.utils.CommonUtil;

import java.util.List;

public class WifiListAdapter  extends BaseAdapter {

    private LayoutInflater inflater;
    private List<ScanResult> list;

    public WifiListAdapter(Context context, List<ScanResult> list) {
        this.inflater = LayoutInflater.from(context);
        this.list = list;
    }

    /**
     * Empties the list object held until now, which the constructor stored without copying, then
     * keeps the new reference; callers must still call notifyDataSetChanged.
     */
    public void setList(List<ScanResult> list) {
        if (this.list != null) {
            this.list.clear();
        }
        this.list = list;
    }

    @Override
    public int getCount() {
        return this.list != null ? this.list.size() : 0;
    }

    @Override
    public ScanResult getItem(int position) {
        // A negative position returns null instead of throwing.
        return this.list != null && position >= 0 ? this.list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View arg1, ViewGroup arg2) {
        ScanResult scanResult = list.get(position);
        // A fresh row is inflated on every call; the recycled view passed in is not reused.
        arg1 = inflater.inflate(R.layout.wifi_item_list, null);
        if (list != null && scanResult != null){
            TextView nameTextView = (TextView) arg1.findViewById(R.id.nameTextView);
            nameTextView.setText(scanResult.SSID);

            ImageView imageView = (ImageView) arg1
                    .findViewById(R.id.imageView);
            // CommonUtil buckets the signal into 4 steps. Levels 1, 2 and 3 map to icons 2, 3 and
            // 4, and any other value, 0 included, gets icon 1.
            int level = CommonUtil.calculateSignalLevel(scanResult.level, 4);
            switch (level) {
                case 1:
                    imageView.setImageResource(R.drawable.wifilist_signal_icon2);
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.wifilist_signal_icon3);
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.wifilist_signal_icon4);
                    break;
                default:
                    imageView.setImageResource(R.drawable.wifilist_signal_icon1);
                    break;

            }
        }
        return arg1;
    }


}
