/*
 * Shows a frameless dialog with camera, picture and cancel options. Each option reports its
 * AppConst code to the host activity through SelectButtonListener and then closes the dialog. The
 * host must implement that interface, or the cast throws ClassCastException on the first tap.
 */
package com.elrevan.wifi.fragments;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.mconst.AppConst;

public class ChangeHeadDialog extends DialogFragment{
	private final String TAG = "ChangeHeadDiaFragment";
	/**
	 * id is one of AppConst.SELECT_CAMERA, SELECT_PICTURE or SELECT_CANCLE.
	 */
	public interface SelectButtonListener {
        void onSelectComplete(int id);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back or an outside tap also closes the dialog, but then no code is reported, unlike the
        // cancel option.
        setCancelable(true);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.accounts_dialog_profile_style);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The last two arguments ensure LayoutParams are inflated
        // properly.
        LinearLayout dialog = (LinearLayout) inflater.inflate(R.layout.menu_change_avatar, container, false);
        
        TextView tv_top = (TextView) dialog.findViewById(R.id.tv_lm_camera);
        TextView tv_bot = (TextView) dialog.findViewById(R.id.tv_lm_picture);
        TextView tv_cancle = (TextView) dialog.findViewById(R.id.tv_lm_cancle);
        
        tv_top.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((SelectButtonListener)getActivity()).onSelectComplete(AppConst.SELECT_CAMERA);
                // The callback runs before dismiss, while getActivity still returns the host.
                dismiss();
			}
		});
        
        tv_bot.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((SelectButtonListener)getActivity()).onSelectComplete(AppConst.SELECT_PICTURE);
                dismiss();
			}
		});
        
        tv_cancle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((SelectButtonListener)getActivity()).onSelectComplete(AppConst.SELECT_CANCLE);
                dismiss();
			}
		});

        return dialog;
	}
}
