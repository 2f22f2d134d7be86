/*
 * News row view that inflates a layout holding an image, an abstract text and a divider, and loads
 * the image from a URL through Universal Image Loader. The one- and two-argument constructors
 * delegate to the three-argument one, which sets up the loader and display options and then looks
 * up the children.
 */
package com.elrevan.wifi.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrevan.wifi.R;

public class NewsItemView extends RelativeLayout {

    private RelativeLayout layout;
    private ImageView mImageView;
    private TextView titleText;
    private View view_divider;
    /**
     * Both fields are static, so all instances share them, and each new instance overwrites them
     * with an equivalent value.
     */
    private static ImageLoader imageLoader;
    private static DisplayImageOptions options;

    public NewsItemView(Context context) {
        this(context, null);
    }

    public NewsItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NewsItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        imageLoader = ImageLoader.getInstance();
        // No placeholder images are set for loading, an empty URL or a failure, and loaded images
        // are cached both in memory and on disk.
        options = new DisplayImageOptions.Builder().showImageOnLoading(null).showImageForEmptyUri(null).showImageOnFail(null)
            .cacheOnDisc(true).cacheInMemory(true).build();
        initView(context);
    }

    private void initView(Context context) {
        // In the layout editor nothing is inflated, so the child fields stay null and the text and
        // image setters do nothing.
        if (!isInEditMode()) {
            if (layout == null) {
                layout = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_news_normal, this);
            }
            mImageView = (ImageView) layout.findViewById(R.id.iv_news_normal);
            titleText = (TextView) layout.findViewById(R.id.tv_news_normal_abstract);
            view_divider = layout.findViewById(R.id.view_divider);
        }
    }

    public void setImage(String url) {
        if (mImageView != null) {
            imageLoader.displayImage(url, mImageView, options);
        }
    }

    public void setTitleText(String str) {
        if (titleText != null) {
            titleText.setText(str);
        }
    }

    /**
     * Passing true shows the divider, false hides it. INVISIBLE still keeps the divider's
     * space.
     */
    public void setDivider(boolean show) {
        if (!show) {
            view_divider.setVisibility(INVISIBLE);
        } else {
            view_divider.setVisibility(VISIBLE);
        }
    }
}
