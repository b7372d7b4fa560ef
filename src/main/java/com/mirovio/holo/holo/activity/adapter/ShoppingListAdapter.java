/*
 * Feeds a ListView of glasses products. Each row shows a price, a product image, a like icon and a
 * like count, plus buttons for detail, buy, try-on and like; row 0 also carries a header image and
 * a description that can be expanded or collapsed. Callers set the header texts, then the goods
 * list, then the bitmaps taken from those goods, and each setter with data calls
 * notifyDataSetChanged so getView rebinds rows from the shared lists. Network work runs on plain
 * threads (BitmapLoader for the header image, FavoriteToggleThread for likes), and each posts its
 * result back through the Activity's UI thread. The like state and count live on the goods objects
 * themselves, so a toggle edits the model and then updates either the visible row or the whole
 * list.
 */
package com.mirovio.holo.holo.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.LoginActivity;
import com.mirovio.holo.holo.activity.ShowWebActivity;
import com.mirovio.holo.holo.activity.Callbacks.StringCallback;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.TextHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商品列表
 */
public class ShoppingListAdapter extends BaseAdapter {
    /**
     * Created once from the constructor's context and used by getView to inflate each new row.
     */
    private final LayoutInflater inflater;
    /**
     * The loader and toggle threads cast this to Activity to post to the UI thread, so it must be
     * an Activity when those threads run.
     */
    private Context context;

    /**
     * The adapter's own copy of the list; its order gives the row positions.
     */
    private List<GlassResourceManager> goods; // 商品信息
    /**
     * Index i holds the photo of goods item i, so it must be built from the same list, in the same
     * order, as goods.
     */
    private List<Bitmap> bitmaps; // 商品图片

    /**
     * Used as the URL that BitmapLoader fetches for the header image; null or empty hides the
     * header image.
     */
    private String headerText;
    private String description;
    /**
     * Holds the label currently appended to the header description, switched by the two spans.
     */
    private String presentText;
    /**
     * The first 50 characters of description, kept so the short form can be rebuilt after
     * expanding.
     */
    private String completeText;

    /**
     * One map shared by every click listener; it is cleared before each report so an event carries
     * only the "from" entry.
     */
    private HashMap<String, String> trackParams = new HashMap<>(); // 收集参数

    // 点击试戴时的回调函数
    public StringCallback itemActionListener;

    public ShoppingListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * 传入header view 的连接和文字
     */
    public void setHeaderTexts(String headerText, String description) {
        this.headerText = headerText;
        this.description = description;
    }

    /**
     * 传入goods信息后，更新view
     */
    public void setGoods(List<GlassResourceManager> goods) {

        // A null list is ignored and the previous goods stay shown.
        if (goods != null) {
            // Copies into a new list so later changes to the caller's list do not alter the rows;
            // the goods objects themselves are shared.
            this.goods = new ArrayList<>();
            this.goods.clear();
            this.goods.addAll(goods);

            notifyDataSetChanged();
        }

    }

    /**
     * 传入goods图片后，更新view
     */
    public void setBitmaps(List<GlassResourceManager> goods) {

        // Rebuilds the bitmap list from scratch by reading each item's photo in order, e.g. three
        // goods give bitmaps 0..2 for rows 0..2. Null input keeps the old bitmaps.
        if (goods != null) {
            bitmaps = new ArrayList<>();
            for (int i = 0; i < goods.size(); i++) {
                Bitmap bitmap = goods.get(i).getPhoto().getBitmap();
                bitmaps.add(bitmap);
            }

            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // Zero rows until setGoods has been given a non-null list.
        return goods == null ? 0 : goods.size();
    }

    @Override
    public Object getItem(int dex) {
        return goods == null ? null : goods.get(dex);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so they do not stay attached to an item when the list
        // changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {

        ViewHolder holder = null;
        // Inflates and looks up the child views only for a new row; a recycled row reuses the
        // holder stored in its tag.
        if (view == null) {
            view = inflater.inflate(R.layout.item_glasses_shopping_list, null);
            holder = new ViewHolder();
            holder.headerLayout = (LinearLayout) view.findViewById(R.id.ll_header_shopping_item);
            holder.headerImage = (ImageView) view.findViewById(R.id.iv_header_shopping_item);
            holder.headerTextView = (TextView) view.findViewById(R.id.tv_header_shopping_item);

            holder.glassesImage = (ImageView) view.findViewById(R.id.iv_glasses_shopping_item);

            holder.priceText = (TextView) view.findViewById(R.id.tv_price_shopping_item);

            holder.shidaiImage = (ImageView) view.findViewById(R.id.iv_shidai_shopping_item);

            holder.buyImage = (ImageView) view.findViewById(R.id.iv_buy_shopping_item);

            holder.likeLayout = (LinearLayout) view.findViewById(R.id.ll_like_shopping_item);
            holder.likeImage = (ImageView) view.findViewById(R.id.iv_like_shopping_item);
            holder.likeCountText = (TextView) view.findViewById(R.id.tv_like_shopping_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //设置header的显示内容
        if (position == 0) {
            //开启线程用于显示header图片
            if (headerText != null && !headerText.isEmpty()) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.headerImage.setVisibility(View.VISIBLE);

                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                int screenWidth = dm.widthPixels;
                // The header image keeps a 41:23 ratio to the screen width using integer division,
                // e.g. 1080 px wide gives 1080 * 23 / 41 = 605 px high.
                int screenHeight = screenWidth * 23 / 41;
                LinearLayout.LayoutParams imageParam = new LinearLayout.LayoutParams(screenWidth, screenHeight);
                holder.headerImage.setLayoutParams(imageParam);

                // Starts a new download thread each time row 0 is bound.
                BitmapLoader loader = new BitmapLoader(headerText, holder.headerImage);
                loader.start();
            } else {
                holder.headerImage.setVisibility(View.GONE);
            }

            if (description != null && !description.isEmpty()) {
                holder.headerLayout.setVisibility(View.VISIBLE);
                holder.headerTextView.setVisibility(View.VISIBLE);

                // Needed so taps on the span inside the text reach its onClick.
                holder.headerTextView.setMovementMethod(LinkMovementMethod.getInstance());

                // Text longer than 50 characters is cut to its first 50 and followed by a tap
                // label whose span shows the full text; text of 50 characters or fewer is shown
                // whole with no label.
                if (description.length() > 50) {
                    presentText = "[展开]";
                    completeText = description.substring(0, 50);
                    holder.headerTextView.setText(TextHelper.applySpan(completeText + presentText, presentText, new CollapseSpan()));
                } else {
                    holder.headerTextView.setText(description);
                }
            } else {
                holder.headerTextView.setVisibility(View.GONE);
            }
        } else {
            // Rows other than 0 hide the whole header block, which a recycled row-0 view would
            // otherwise still show.
            holder.headerLayout.setVisibility(View.GONE);
        }

        if (goods != null) {
            // The price is read from the item's version field and formatted as money.
            holder.priceText.setText(TextHelper.formatMoney(goods.get(position).getVersion()));

            // Rows beyond the bitmap list keep whatever image the view already had.
            if (bitmaps != null && bitmaps.size() > position) {
                holder.glassesImage.setImageBitmap(bitmaps.get(position));
            }
        }

        // A thumbnail value of "0" means the user has not liked the item; any other value shows
        // the liked icon.
        if ("0".equals(goods.get(position).getThumbnailUrl())) {
            holder.likeImage.setImageResource(R.mipmap.shop_list_icon_like_nor);
        } else {
            holder.likeImage.setImageResource(R.mipmap.shop_list_icon_like_hig);
        }
        // The description field holds the like count as a decimal string; counts above 99 show as
        // "99+", e.g. 120 gives "99+" and 42 gives "42".
        if (Integer.parseInt(goods.get(position).getDescription()) > 99) {
            holder.likeCountText.setText("99+");
        } else {
            holder.likeCountText.setText(goods.get(position).getDescription());
        }

        // Listeners are rebound on every getView call so a recycled row acts on the item it now
        // shows.
        bindClickListeners(holder, goods.get(position));
        return view;
    }

    /**
     * Caches a row's child views so getView avoids repeated findViewById calls.
     */
    private class ViewHolder {
        LinearLayout headerLayout;
        ImageView headerImage;
        TextView headerTextView;

        ImageView glassesImage;

        TextView priceText;

        ImageView shidaiImage;

        ImageView buyImage;

        LinearLayout likeLayout;
        ImageView likeImage;
        TextView likeCountText;

        /**
         * The item this row last bound; handleResponse compares it by identity to tell whether the
         * row was recycled while a like request ran.
         */
        GlassResourceManager boundItem;
    }

    /**
     * 设置点击监听
     */
    private void bindClickListeners(final ViewHolder holder, final GlassResourceManager item) {
        // Recorded before the listeners are set so a pending like result can check it.
        holder.boundItem = item;
        holder.glassesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An image tap opens the item's page, whose URL comes from its subtitle, in the
                // web view activity titled as product detail.
                Intent intent = new Intent(context, ShowWebActivity.class);
                intent.putExtra("url", item.getSubtitle());
                intent.putExtra("title", "商品详情");
                context.startActivity(intent);

                // 收集开启商品详情的行为
                trackParams.clear();
                trackParams.put("from", "商品搜索或筛选列表");
                HoloUtils.reportUmengEvent(context, "goods_buy_from", trackParams);
            }
        });

        // The buy button does the same as an image tap, including the same tracked event.
        holder.buyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ShowWebActivity.class);
                intent.putExtra("url", item.getSubtitle());
                intent.putExtra("title", "商品详情");
                context.startActivity(intent);

                // 收集开启商品详情的行为
                trackParams.clear();
                trackParams.put("from", "商品搜索或筛选列表");
                HoloUtils.reportUmengEvent(context, "goods_buy_from", trackParams);
            }
        });

        //跳转到试戴
        holder.shidaiImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //向回调传递参数glassId
                if (itemActionListener != null) {
                    // Hands the item's glass id to the caller's try-on callback; with no listener
                    // set, the tap does nothing.
                    itemActionListener.onResult(item.getGlassId());
                }
            }
        });

        // 喜欢商品
        holder.likeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences preferences = context.getSharedPreferences(AppConstants.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
                // The login flag defaults to false, so a missing entry counts as logged out and
                // opens the login screen with the origin tagged.
                Boolean isLogined = preferences.getBoolean(AppConstants.KEY_IS_LOGIN, false);
                if (!isLogined) {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("fromActivity", "ShoppingListActivity");
                    context.startActivity(intent);
                } else {
                    // The logged-in user's mobile number serves as the user id for the request.
                    final String userNumber = WaoApplication.currentUser.getMobile();
                    // The like area stays unclickable until handleResponse runs, so only one
                    // favourite request per row is in flight. handleResponse re-enables it on
                    // every outcome while the row still shows the same item.
                    holder.likeLayout.setClickable(false);

                    // The current like state picks the request: a not-liked item ("0") is favored
                    // and a liked one is unfavored.
                    if ("0".equals(item.getThumbnailUrl())) {
                        FavoriteToggleThread thread = new FavoriteToggleThread(true, userNumber, item, holder);
                        thread.start();
                    } else {
                        FavoriteToggleThread thread = new FavoriteToggleThread(false, userNumber, item, holder);
                        thread.start();
                    }
                }
            }
        });
    }

    /**
     * 获取网络图片
     */
    public class BitmapLoader extends Thread {
        /**
         * Written on the loader thread and read inside the posted Runnable.
         */
        private Bitmap bitmap;

        private final String url;
        private final ImageView imageView;

        public BitmapLoader(String headerUrl, ImageView imageView) {
            super();

            this.url = headerUrl;
            this.imageView = imageView;
        }

        public void showBitmap() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    imageView.setImageBitmap(bitmap);
                }
            });
        }

        @Override
        public void run() {
            // Downloads off the UI thread, then posts only the setImageBitmap call back to it.
            bitmap = HoloUtils.loadBitmapFromUrl(url);
            showBitmap();
        }
    }

    private class FavoriteToggleThread extends Thread {
        private final String requestUrl;
        private final String userNumber;
        private final GlassResourceManager goods;
        private final ViewHolder viewHolder;

        /**
         * The flag only chooses the endpoint; the result code that comes back decides the new
         * state.
         */
        public FavoriteToggleThread(boolean isFavoring, String userNumber, GlassResourceManager goods, ViewHolder viewHolder) {
            super();
            if (isFavoring) {
                requestUrl = AppConstants.SERVER_URL + "glass/?favorite";
            } else {
                requestUrl = AppConstants.SERVER_URL + "glass/?delFav";
            }
            this.userNumber = userNumber;
            this.goods = goods;
            this.viewHolder = viewHolder;
        }

        public void handleResponse(final String code) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // True only if the row has not been recycled to another item since the tap.
                    boolean stillBound = viewHolder.boundItem == goods;
                    if (stillBound) {
                        viewHolder.likeLayout.setClickable(true);
                    }

                    // Code "8.1" marks the item liked and adds one to the stored count string.
                    // Code "8.7" marks it not liked and subtracts one. Any other code, including a
                    // missing one, only shows the failure toast.
                    if ("8.1".equals(code)) {
                        goods.setThumbnailUrl("1");
                        goods.setDescription(Integer.parseInt(goods.getDescription()) + 1 + "");
                        // When the row now shows another item, only the model is updated and the
                        // list is redrawn, so the other item's row is left untouched.
                        if (!stillBound) {
                            notifyDataSetChanged();
                            return;
                        }
                        viewHolder.likeImage.setImageResource(R.mipmap.shop_list_icon_like_hig);
                        // Same 99+ cap as getView, e.g. going from 99 to 100 switches the text to
                        // "99+".
                        if (Integer.parseInt(goods.getDescription()) > 99) {
                            viewHolder.likeCountText.setText("99+");
                        } else {
                            viewHolder.likeCountText.setText(goods.getDescription());
                        }

                    } else if ("8.7".equals(code)) {
                        goods.setThumbnailUrl("0");
                        // For example, a stored count of "5" becomes "4".
                        goods.setDescription(Integer.parseInt(goods.getDescription()) - 1 + "");
                        if (!stillBound) {
                            notifyDataSetChanged();
                            return;
                        }
                        viewHolder.likeImage.setImageResource(R.mipmap.shop_list_icon_like_nor);
                        if (Integer.parseInt(goods.getDescription()) > 99) {
                            viewHolder.likeCountText.setText("99+");
                        } else {
                            viewHolder.likeCountText.setText(goods.getDescription());
                        }
                    } else {
                        Toast.makeText(context, "收藏失败，请检查网络", Toast.LENGTH_SHORT).show();
                    }

                }
            });
        }

        @Override
        public void run() {
            // The server receives the user number and glass id as parameters of a PUT request.
            Map<String, String> params = new HashMap<>();
            params.put("UserNumber", userNumber);
            params.put("GlassId", goods.getGlassId());

            ApiClient.ApiResponse response = ApiClient.request(context, requestUrl, "PUT", params);

            // str stays null when reading or decoding fails, and the code parsed from it is still
            // passed to handleResponse.
            String str = null;
            try {
                str = ResponseDecoder.decode(ApiClient.readResponseBody(response));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The "Code" field of the decoded JSON reply is handed to the UI thread.
            String code = HoloJsonParser.getJsonString(str, "Code");
            handleResponse(code);
        }
    }

    /**
     * 收起详情，显示截断的文字和[展开]
     */
    public class ExpandSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {

            // Resets the label and shows the 50-character form again, with a span that expands on
            // the next tap.
            presentText = "[展开]";
            ((TextView) widget).setText(TextHelper.applySpan(completeText + presentText, presentText, new CollapseSpan()));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Colors the tap label orange; the rest of the text keeps the view's style.
            ds.setColor(ContextCompat.getColor(context, R.color.textView_color_orange3));
        }
    }

    /**
     * 展开详情，显示全部文字和[收起]
     */
    public class CollapseSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {

            // Shows the full description plus the collapse label, with a span that returns to the
            // short form on the next tap.
            presentText = "[收起]";
            ((TextView) widget).setText(TextHelper.applySpan(description + presentText, presentText, new ExpandSpan()));
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Same orange as the other span, so both labels look alike.
            ds.setColor(ContextCompat.getColor(context, R.color.textView_color_orange3));
        }
    }

}
