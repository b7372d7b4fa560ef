/*
 * Backs a three-column photo grid. Each cell is inflated once and keeps its views in a holder
 * stored in the view tag. On each bind the cell is reset to a loading drawable, then filled
 * through the shared ImageLoader with the photo at that position. The cell size is derived once
 * from the screen width.
 */
package com.mirovio.holo.holo.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.Photo;
import com.mirovio.holo.holo.album.util.AlbumUtils;
import com.mirovio.holo.holo.album.util.ImageLoader;

import java.util.List;

public class PhotoGridAdapter extends BaseAdapter {
    /**
     * Only read by getItemViewType; while it is false, every position reports type 1.
     */
    private boolean showCamera = false;
    private List<Photo> photos;

    private Context context;

    private int itemSize;

    public PhotoGridAdapter(Context context, List<Photo> photos) {
        this.photos = photos;
        this.context = context;

        // Screen width minus 4dp, split three ways. For example, a 1080px screen where 4dp is 12px
        // gives (1080 - 12) / 3 = 356px per cell.
        itemSize = (AlbumUtils.screenWidth(this.context) - AlbumUtils.dpToPx(this.context, 4.0F)) / 3;
    }

    public Photo getPhoto(int position) {
        return photos.get(position);
    }

    @Override
    public int getCount() {
        return photos.size();
    }

    @Override
    public Object getItem(int i) {
        return getPhoto(i);
    }

    @Override
    public long getItemId(int i) {
        // Uses the Photo's own id rather than the position, so the id follows the photo if the
        // list is reordered.
        return photos.get(i).getId();
    }

    @Override
    public int getItemViewType(int pos) {
        // Type 0 is only possible at position 0 with showCamera set, which matches the two types
        // declared in getViewTypeCount. getView inflates the same layout for both types.
        return pos == 0 && showCamera ? 0 : 1;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PhotoViewHolder holder;
        if (convertView == null) {
            holder = new PhotoViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_photo_layout, null);
            holder.image = (ImageView) convertView.findViewById(R.id.imageview_photo);
            holder.mask = convertView.findViewById(R.id.mask);
            holder.wrapLayout = (FrameLayout) convertView.findViewById(R.id.wrap_layout);
            convertView.setTag(holder);
        } else {
            holder = (PhotoViewHolder) convertView.getTag();
        }
        holder.image.setImageResource(R.drawable.ic_photo_loading);

        Photo photo = getPhoto(position);
        // The cell size is passed as a square bound, so the decoder downsamples each photo to
        // roughly the cell's pixel size.
        ImageLoader.getInstance().displayImage(photo.getPath(), holder.image, itemSize, itemSize);
        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }


    private class PhotoViewHolder {
        private ImageView image;
        private View mask;
        private FrameLayout wrapLayout;
    }
}
