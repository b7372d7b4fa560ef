/*
 * Backs a list of photo folders. Each row shows the folder name, its photo count followed by 张, a
 * check icon when the folder is selected, and a thumbnail of the folder's first photo. Rows are
 * recycled through a holder kept in the view tag. Thumbnails are requested from the shared
 * ImageLoader at one square size, fixed in the constructor.
 */
package com.mirovio.holo.holo.album.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.PhotoFloder;
import com.mirovio.holo.holo.album.util.AlbumUtils;
import com.mirovio.holo.holo.album.util.ImageLoader;

import java.util.List;

public class FolderListAdapter extends BaseAdapter {

    List<PhotoFloder> floders;
    Context context;

    int thumbSize;

    public FolderListAdapter(Context context, List<PhotoFloder> folders) {
        this.floders = folders;
        this.context = context;

        // Computed once from 90.0F through AlbumUtils.dpToPx and passed as both the width and the
        // height bound for every thumbnail request.
        thumbSize = AlbumUtils.dpToPx(this.context, 90.0F);
    }

    @Override
    public int getCount() {
        return floders.size();
    }

    @Override
    public Object getItem(int position) {
        return floders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids stay stable only while the folder list keeps its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderViewHolder holder;
        if (convertView == null) {
            holder = new FolderViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_album_floder_list, null);
            holder.image = (ImageView) convertView.findViewById(R.id.imageview_floder_img);
            holder.name = (TextView) convertView.findViewById(R.id.textview_floder_name);
            holder.count = (TextView) convertView.findViewById(R.id.textview_photo_num);
            holder.selectIcon = (ImageView) convertView.findViewById(R.id.imageview_floder_select);
            convertView.setTag(holder);
        } else {
            holder = (FolderViewHolder) convertView.getTag();
        }

        // A recycled row is reset first: the check icon is hidden and the loading drawable is
        // shown. Otherwise the previous folder's check and thumbnail would stay visible until the
        // new image arrives.
        holder.selectIcon.setVisibility(View.GONE);
        holder.image.setImageResource(R.drawable.ic_photo_loading);
        PhotoFloder floder = floders.get(position);
        if (floder.isSelected()) {
            holder.selectIcon.setVisibility(View.VISIBLE);
        }
        holder.name.setText(floder.getName());
        holder.count.setText(floder.getPhotoList().size() + "张");
        // The loader tags the ImageView with this path and only applies a result whose key still
        // matches the tag. A late bitmap for a row recycled to another folder is therefore
        // dropped.
        ImageLoader.getInstance().displayImage(floder.getPhotoList().get(0).getPath(), holder.image, thumbSize, thumbSize);
        return convertView;
    }

    private class FolderViewHolder {
        private ImageView image;
        private TextView name;
        private TextView count;

        private ImageView selectIcon;
    }
}
