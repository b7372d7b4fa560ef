/*
 * List adapter showing one row per DetailInfo, with an avatar and a text line. Each row starts its
 * own AvatarLoadTask. A recycled row cancels the task it started earlier, so a late bitmap cannot
 * land in a row that now shows another item.
 */
package com.mirovio.holo.holo.activity.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.bean.DetailInfo;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.view.RoundedRectangleImageView;

import java.util.ArrayList;
import java.util.List;

public class PraiseAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<DetailInfo> items;

    public PraiseAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
    }

    /**
     * A null or empty list is ignored, so the current rows stay. This method cannot clear the
     * adapter.
     */
    public void setItems(List<DetailInfo> items) {
        if (items == null || items.size() == 0) {
            return;
        }

        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * The avatar address is built by appending the item's getRegion value to a fixed base address,
     * and the text line shows getLevel.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ItemHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.item_praise_playing, null);

            holder = new ItemHolder();
            holder.headerView = (RoundedRectangleImageView) view.findViewById(R.id.rriv_header_praise_playing);
            holder.nicknameView = (TextView) view.findViewById(R.id.tv_nickname_praise_playing);

            view.setTag(holder);
        } else {
            holder = (ItemHolder)view.getTag();
        }

        // For a cancelled AsyncTask, onPostExecute is not called. The stale image is therefore
        // never set, even when the old download finishes.
        if (holder.avatarTask != null) {
            holder.avatarTask.cancel(false);
        }
        holder.avatarTask = new AvatarLoadTask("http://cdn.example/" + items.get(i).getRegion(), holder.headerView);
        holder.avatarTask.execute();
        holder.nicknameView.setText(items.get(i).getLevel());

        return view;
    }

    private class ItemHolder {
        RoundedRectangleImageView headerView;
        TextView nicknameView;
        AvatarLoadTask avatarTask;
    }

    /**
     * Downloads one bitmap off the UI thread and sets it on the holder's image view.
     */
    private class AvatarLoadTask extends AsyncTask<Void, Void, Bitmap> {

        private String url;
        private ImageView imageView;

        public AvatarLoadTask(String url, ImageView imageView) {
            this.url = url;
            this.imageView = imageView;
        }

        @Override
        protected Bitmap doInBackground(Void... voids) {
            return HoloUtils.loadBitmapFromUrl(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);

            // A failed or empty download falls back to the default head icon.
            if (bitmap == null) {
                imageView.setImageResource(R.mipmap.me_head_icon);
            } else {
                imageView.setImageBitmap(bitmap);
            }

        }
    }
}
