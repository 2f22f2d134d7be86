/*
 * Settings-style row view with a title, a subtitle, a content slot and an arrow, built by
 * inflating a layout into itself at construction. The content slot shows either text or an image:
 * setConText shows the text and hides the image, and setConImageResource does the reverse, so the
 * last call decides which one appears. Every setter skips any child that the layout lookup did not
 * find.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrevan.wifi.R;

public class ProfileItemView extends RelativeLayout {

    private RelativeLayout layout;
    private TextView titleText;
    private TextView conText;
    private TextView subTitleText;
    private ImageView conImage;
    private ImageView arrowImage;

    public ProfileItemView(Context context) {
        super(context);
        initView(context);
    }

    public ProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ProfileItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        if (layout == null) {
            // inflate with this as the root returns this view, so layout and the view are the same
            // object and the lookups below search its new children.
            layout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.profile_item_layout, this);
        }
        titleText = (TextView) layout.findViewById(R.id.profile_item_title);
        conText = (TextView) layout.findViewById(R.id.profile_item_content);
        subTitleText = (TextView) layout.findViewById(R.id.profile_item_subtitle);
        conImage = (ImageView) layout.findViewById(R.id.profile_item_content_image);
        arrowImage = (ImageView) layout.findViewById(R.id.profile_item_arrow);
    }

    public void setTitleText(int resId) {
        if (titleText != null) {
            titleText.setText(resId);
        }
    }

    public void setTitleText(CharSequence str) {
        if (titleText != null) {
            titleText.setText(str);
        }
    }

    public void setConText(int resId) {
        if (conText != null) {
            conText.setText(resId);
            conText.setVisibility(View.VISIBLE);
        }
        if (conImage != null) {
            // GONE rather than INVISIBLE frees the image's space for the text.
            conImage.setVisibility(View.GONE);
        }
    }

    public void setConText(CharSequence str) {
        if (conText != null) {
            conText.setText(str);
            conText.setVisibility(View.VISIBLE);
        }
        if (conImage != null) {
            conImage.setVisibility(View.GONE);
        }
    }

    /**
     * The text is hidden before the image is shown, so after this call only the image appears in
     * the content slot.
     */
    public void setConImageResource(int id) {
        if (conText != null) {
            conText.setVisibility(View.GONE);
        }
        if (conImage != null) {
            conImage.setVisibility(View.VISIBLE);
            conImage.setImageResource(id);
        }
    }

    public void setSubTitleText(int resId) {
        if (subTitleText != null) {
            subTitleText.setText(resId);
        }
    }

    public void setSubTitleText(CharSequence str) {
        if (subTitleText != null) {
            subTitleText.setText(str);
        }
    }

    /**
     * Takes View.VISIBLE, View.INVISIBLE or View.GONE and passes it straight to the arrow image.
     */
    public void setArrowVisibility(int visibility) {
        if (arrowImage != null) {
            arrowImage.setVisibility(visibility);
        }
    }
}
