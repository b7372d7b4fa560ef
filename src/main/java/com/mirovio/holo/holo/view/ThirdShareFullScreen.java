/*
 * Inflates a share panel layout into itself and exposes its views as public final fields, so
 * callers set click handlers and text on them directly. Each lookup happens once in the
 * constructor. The casts assume each id names a view of that type, and an id missing from the
 * layout leaves its field null.
 */
package com.mirovio.holo.holo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirovio.holo.holo.R;

public class ThirdShareFullScreen extends RelativeLayout {
    public final RelativeLayout shareLayout;
    public final TextView squareText;
    public final ImageView friendCircle;
    public final ImageView weixin;
    public final ImageView qqZone;
    public final ImageView weibo;
    public final ImageView qq;
    public final ImageView savePicture;
    public final TextView loginMedalText;

    public ThirdShareFullScreen(Context context) {
        this(context, null);
    }

    public ThirdShareFullScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Passing this as root with attachToRoot true adds the inflated views as children of this
        // layout, so the findViewById calls below search them.
        LayoutInflater.from(context).inflate(R.layout.include_third_share, this, true);
        shareLayout = (RelativeLayout) findViewById(R.id.rl_fit_shara);
        squareText = (TextView) findViewById(R.id.tv_fit_send_to_holo_square);
        friendCircle = (ImageView) findViewById(R.id.iv_fit_shara_friend_circle);
        weixin = (ImageView) findViewById(R.id.iv_fit_shara_weixin);
        qqZone = (ImageView) findViewById(R.id.iv_fit_shara_qq_zone);
        weibo = (ImageView) findViewById(R.id.iv_fit_shara_weibo);
        qq = (ImageView) findViewById(R.id.iv_fit_shara_QQ);
        savePicture = (ImageView) findViewById(R.id.iv_fit_shara_save_picture);
        loginMedalText = (TextView) findViewById(R.id.tv_fit_login_can_get_medal);
    }
}
