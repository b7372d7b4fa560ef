/*
 * Shows one lens item as a rounded cover image that opens the shopping list when tapped.
 * newInstance passes the context and item to setup, which inflates the layout at once, stretches
 * the cover to fill its parent and calls bindContent; onCreateView then hands back that same view
 * instead of inflating again. bindContent wires the click intent from the item's fields and starts
 * an image load, keeping the icon visible until the bitmap arrives on the UI thread. The context
 * given to newInstance must be an Activity, because the load callback casts it to one.
 */
package com.mirovio.holo.holo.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.ShoppingListActivity;
import com.mirovio.holo.holo.bean.LensInfo;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ImageLoader;
import com.mirovio.holo.holo.helper.callback.BitmapLoadCallback;
import com.mirovio.holo.holo.view.RoundedRectangleImageView;

public class GalleryFragment extends Fragment {
    private Context context;
    private RoundedRectangleImageView coverImage;
    private LensInfo item = null;
    private String imageName;

    private View rootView = null;
    private ImageView iconView;

    public View getRootView() {
        return rootView;
    }

    /**
     * The arguments bundle stays empty; context and item live only in fields set by setup, so the
     * view exists before the fragment is attached.
     */
    public static GalleryFragment newInstance(Context context, LensInfo item) {
        Bundle args = new Bundle();
        GalleryFragment fragment = new GalleryFragment();
        fragment.setArguments(args);
        fragment.setup(context, item);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is null here only when setup was never called; otherwise the view built in
        // setup is reused.
        if(rootView == null){
            rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
            coverImage = (RoundedRectangleImageView) rootView.findViewById(R.id.rriv_gallery_fragment);

            iconView = (ImageView) rootView.findViewById(R.id.iv_icon_gallery_fragment);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);//设置图片的宽高
            coverImage.setLayoutParams(params);

            bindContent();
        }else {
            // A view can have only one parent at a time, so it is detached from the container it
            // was added to before, letting the framework add it again when the view is requested
            // anew.
            if(rootView != null){
                ViewGroup parent = (ViewGroup)rootView.getParent();
                if(parent != null){
                    parent.removeView(rootView);
                }
            }
        }
        return rootView;
    }

    public void bindContent(){
        // Skips all binding when the item is null or no view has been inflated yet.
        if(item != null && rootView != null) {

            coverImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ShoppingListActivity.class);
                    intent.putExtra("filter", item.getName());
                    intent.putExtra("displayName", item.getCoating());
                    intent.putExtra("isFilter",false);
                    intent.putExtra("isShop",true);
                    intent.putExtra("headerImage",item.getSize());
                    intent.putExtra("headerContent",item.getTempleLength());
                    context.startActivity(intent);
                }
            });

            // The icon stays visible while the image loads and is hidden in the callback once the
            // bitmap is set.
            iconView.setVisibility(View.VISIBLE);
            ImageLoader.load(context, item.getSize(), imageName, new BitmapLoadCallback() {
                @Override
                public void onBitmapLoaded(final Bitmap bitmap) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            coverImage.setImageBitmap(bitmap);
                            iconView.setVisibility(View.GONE);
                        }
                    });

                }
            });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void setup(Context context, LensInfo item) {
        this.context = context;
        this.item = item;
        this.imageName = AppConstants.GALLERY_IMAGE_NAME;

        // Inflated with a null parent, so no layout params come from the XML; the MATCH_PARENT
        // params below make the cover fill the layout.
        rootView = LayoutInflater.from(context).inflate(R.layout.fragment_gallery, null);
        coverImage = (RoundedRectangleImageView) rootView.findViewById(R.id.rriv_gallery_fragment);

        iconView = (ImageView) rootView.findViewById(R.id.iv_icon_gallery_fragment);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);//设置图片的宽高
        coverImage.setLayoutParams(params);

        bindContent();
    }
}
