/*
 * Shows one page of a guide: a full-size image from a resource id and, on the page flagged for it,
 * a start button. The id and the flag travel in the arguments bundle, set by the two-argument
 * constructor and read back in onCreate, so the fields are filled again when the system re-creates
 * the page through the empty constructor. Pressing the button stores the app version under
 * "welcomeVersion" in shared preferences and swaps in the splash image. When the host is
 * WelcomeActivity, it also asks the host to open the next screen.
 */
package com.elrevan.wifi.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.elrevan.wifi.R;
import com.elrevan.wifi.activity.WelcomeActivity;
import com.elrevan.wifi.utils.CommonUtil;

public class GuideFragment extends Fragment {
    private int guideId;
    private boolean isShow;
    private Button startBtn;

    /**
     * The system uses this constructor when it re-creates the page; the values then come from the
     * saved arguments.
     */
    public GuideFragment() {
    }

    public GuideFragment(int id, boolean isShow) {
        super();
        this.guideId = id;
        this.isShow = isShow;
        // Kept as arguments too, so a page the system re-creates shows the same image and button.
        Bundle args = new Bundle();
        args.putInt("guideId", id);
        args.putBoolean("isShow", isShow);
        setArguments(args);
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        guideId = getArguments().getInt("guideId");
        isShow = getArguments().getBoolean("isShow");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guide, container, false);
        startBtn = (Button) view.findViewById(R.id.start_btn);
        final ImageView guideImage = (ImageView) view.findViewById(R.id.image_guide);
        guideImage.setImageResource(guideId);
        guideImage.setBackgroundColor(Color.parseColor("#1a1d2e"));
        if (isShow) {
            startBtn.setVisibility(View.VISIBLE);
            startBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtil.saveSharedPrefrences("welcomeVersion", CommonUtil.getVersion());
                    guideImage.setImageResource(R.drawable.splash_default);
                    guideImage.setBackgroundColor(Color.parseColor("#1a1d2e"));
                    if (getActivity() instanceof WelcomeActivity) {
                        ((WelcomeActivity) getActivity()).openWifiFreeActivity();
                    }
                }
            });
        } else {
            startBtn.setVisibility(View.GONE);

        }

        return view;

    }

}
