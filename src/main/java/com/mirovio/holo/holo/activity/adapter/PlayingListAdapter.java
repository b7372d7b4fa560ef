/*
 * Binds a list of PlayingShareWrapper items to list rows, and each item's code picks one of three
 * layouts: a banner carousel ("3"), a topic image ("2") or a share post ("1") with avatar, text,
 * picture, like and comment counts, a product tag and a share button. Images are looked up in the
 * shared MainActivity.bitmapCache, then in a private cache directory, then on the network, by
 * ImageLoadThread or AsyncTasks. Each row holder keeps its loaders so that rebinding the row
 * cancels them. Likes go through LikeTask, which updates the item and, if the holder still shows
 * that item, the row. Tapping share loads the post picture, stores it with the item in currentItem
 * and shareBitmap, and opens a bottom dialog; the dialog is built once in the constructor and its
 * buttons send to WeChat, QQ, QQ zone or Weibo.
 */
package com.mirovio.holo.holo.activity.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.mirovio.holo.holo.Logger;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.Callbacks;
import com.mirovio.holo.holo.activity.LoginActivity;
import com.mirovio.holo.holo.activity.MainActivity;
import com.mirovio.holo.holo.activity.PlayingTopicActivity;
import com.mirovio.holo.holo.activity.ShareDetailsActivity;
import com.mirovio.holo.holo.activity.ShowWebActivity;
import com.mirovio.holo.holo.bean.PlayingShareWrapper;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ImageLoader;
import com.mirovio.holo.holo.helper.OssPathParser;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.TextHelper;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;
import com.mirovio.holo.holo.helper.share.ShareHelper;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.mirovio.holo.holo.view.ResizableImageView;
import com.mirovio.holo.holo.view.RoundedRectangleImageView;
import com.mirovio.holo.holo.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Must be built with an Activity: ImageLoadThread casts context to Activity to post its results,
 * and the post click opens details with startActivityForResult.
 */
public class PlayingListAdapter extends BaseAdapter {

    /**
     * Same object as context; kept as an Activity only for startActivityForResult.
     */
    private Activity activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Owned by the adapter and replaced only through setItems; getView and the detail callbacks
     * index into it by row position.
     */
    private List<PlayingShareWrapper> items;
    /**
     * Sent as a statistics parameter on banner clicks and post-detail opens; null until setLabel
     * is called.
     */
    private String label;

    /**
     * May be empty at construction; the first like by a logged-in user fills it from the current
     * user's mobile, and the value is then kept for later likes and topic screens.
     */
    private String userId;
    /**
     * Scratch slot for memory-cache lookups in getView; each lookup overwrites it, so it carries
     * nothing from one row to the next.
     */
    private Bitmap cachedBitmap;
    /**
     * 0 until the first post picture has been laid out; after that, placeholder heights are
     * computed at once instead of waiting for layout.
     */
    private int imageWidth = 0;
    /**
     * One map reused for every statistics event and cleared before each one is filled.
     */
    private HashMap<String, String> statParams = new HashMap<>();

    /**
     * Absolute path of the private cache directory; every disk read and write of images goes under
     * it.
     */
    private String imageCacheDir;

    /**
     * 分享
     */
    private ShareHelper shareHelper;
    /**
     * Created once and shown again for every share; its buttons read currentItem and shareBitmap
     * when clicked.
     */
    private Dialog shareDialog;
    /**
     * Starts as an empty wrapper and is replaced only when a share picture has loaded.
     */
    private PlayingShareWrapper currentItem = new PlayingShareWrapper();
    /**
     * Picture of currentItem; null until the first share load succeeds.
     */
    private Bitmap shareBitmap;

    /**
     * 广告在哪儿看 回调
     */
    public Callbacks.StringCallback tagListener;

    /**
     * The dialog is set up here so that its button listeners exist before any row can ask to
     * share.
     */
    public PlayingListAdapter(Activity activity, String userId) {
        this.activity = activity;
        context = activity;
        inflater = LayoutInflater.from(context);
        items = new ArrayList<>();
        this.userId = userId;
        // getDir creates the directory when it is missing, so later saves can write into it
        // directly.
        imageCacheDir = context.getDir(AppConstants.CACHE_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();
        shareHelper = new ShareHelper(context);
        setupShareDialog();
    }

    /**
     * Each share button reads currentItem and shareBitmap at click time, then uses the record
     * count of the item's model to choose a mode. A count of 0 or 1 sends the picture itself, and
     * for 1 a watermark is added; 2 or more sends a link built as SHARE_PAGE_BASE_URL + id +
     * ".html" with shareBitmap as thumbnail. For example, a model with three records and id 42
     * shares the page 42.html.
     */
    private void setupShareDialog() {
        shareDialog = new Dialog(context, R.style.dialog_share);
        shareDialog.setContentView(R.layout.dialog_share_playing);
        Window dialogWindow = shareDialog.getWindow();
        // Bottom gravity, zero decor padding and MATCH_PARENT width make the dialog span the
        // screen width at its bottom edge.
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.ActionSheetDialogAnimation);
        WindowManager.LayoutParams layoutParams = dialogWindow.getAttributes();
        dialogWindow.getDecorView().setPadding(0, 0, 0, 0);
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        dialogWindow.setAttributes(layoutParams);

        /**
         * 微信Url分享回调
         */
        WXEntryActivity.ShareCallback weixinShareUrlCallback = new WXEntryActivity.ShareCallback() {
            @Override
            public void onResult(String result) {
                // Registered only after a friend-circle link share; it toasts on the success
                // result and ignores every other result string.
                if ("WXShareSuccess".equals(result)) {
                    Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                }
            }
        };

        // 微信朋友圈
        ImageView friendImageView =
            (ImageView) shareDialog.findViewById(R.id.iv_friend_circle_share_dialog);
        // Scene 0 is used by this friend-circle button and scene 1 by the chat button below; the
        // rest of the arguments follow the same mode rules.
        friendImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem != null) {
                    int imageCount = TextHelper.countRecords(currentItem.getShareData()
                            .getModel());
                    // Example: a count of 1 gives the watermarked picture, and a count of 0 gives
                    // the bare shareBitmap.
                    if (imageCount == 0 || imageCount == 1) {
                        Bitmap bitmap = shareBitmap;
                        if (imageCount == 1) {
                            // decodeResource may return an immutable bitmap, so it is copied into
                            // a mutable ARGB_8888 bitmap before it is passed to addWatermark.
                            Bitmap markBitmap = BitmapFactory.decodeResource(
                                    context.getResources(), R.raw.maskimage);
                            markBitmap = markBitmap.copy(Bitmap.Config.ARGB_8888, true);
                            bitmap = HoloUtils.addWatermark(shareBitmap, markBitmap);
                        }
                        shareHelper.shareToWeChat(0, SocialConfig.weixinShareImageKey, bitmap,
                                null, null, null);
                        // 微信整图分享回调
                        WXEntryActivity.ShareCallback weixinShareImageCallback = new WXEntryActivity.ShareCallback() {
                            @Override
                            public void onResult(String result) {
                                if ("WXShareSuccess".equals(result)) {
                                    Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                }
                            }
                        };
                        // Replaces the callback handed to WXEntryActivity with one that toasts on
                        // success; here it is set after the send call.
                        WXEntryActivity.setShareCallback(weixinShareImageCallback);
                    } else {
                        // In link mode the share is skipped while no picture is loaded, because
                        // shareBitmap is the thumbnail.
                        if (shareBitmap != null) {
                            shareHelper.shareToWeChat(0, SocialConfig.weixinShareHtmlKey,
                                    shareBitmap, AppConstants.SHARE_PAGE_BASE_URL + currentItem.getShareData().getId() + ".html",
                                    context.getString(R.string.shara_to_qq_title), context.getString(R.string.shara_to_qq_content));
                            WXEntryActivity.setShareCallback(weixinShareUrlCallback);
                        }
                    }
                }
            }
        });
        // 微信聊天
        ImageView wechatImageView = (ImageView) shareDialog.findViewById(R.id.iv_wechat_share_dialog);
        // Same mode choice as the friend-circle button, with scene 1; in image mode the callback
        // is set before sending and in link mode after sending.
        wechatImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem != null) {
                    int imageCount = TextHelper.countRecords(currentItem.getShareData()
                            .getModel());
                    if (imageCount == 0 || imageCount == 1) {
                        // Nothing is sent until a share picture is present.
                        if (shareBitmap != null) {
                            Bitmap bitmap = shareBitmap;
                            if (imageCount == 1) {
                                Bitmap markBitmap = BitmapFactory.decodeResource(
                                        context.getResources(), R.raw.maskimage);
                                markBitmap = markBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                bitmap = HoloUtils.addWatermark(shareBitmap, markBitmap);
                            }
                            WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                                @Override
                                public void onResult(String result) {
                                    if ("WXShareSuccess".equals(result)) {
                                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            shareHelper.shareToWeChat(1, SocialConfig.weixinShareImageKey, bitmap,
                                    null, null, null);
                        }
                    } else {
                        if (shareBitmap != null) {
                            shareHelper.shareToWeChat(1, SocialConfig.weixinShareHtmlKey,
                                    shareBitmap, AppConstants.SHARE_PAGE_BASE_URL + currentItem.getShareData().getId() + ".html",
                                    context.getString(R.string.shara_to_qq_title), context.getString(R.string.shara_to_qq_content));
                            WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                                @Override
                                public void onResult(String result) {
                                    if ("WXShareSuccess".equals(result)) {
                                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }

            }

        });
        // QQ空间
        ImageView qqZoneImageView = (ImageView) shareDialog
           .findViewById(R.id.iv_qq_zone_share_dialog);
        // Empty listener shared by the QQ-zone and QQ buttons, so QQ results give no feedback.
        IUiListener qqListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
            }

            @Override
            public void onError(UiError errorInfo) {
            }

            @Override
            public void onCancel() {
            }
        };
        // The QQ-zone button passes true as the sixth argument and the QQ button passes false;
        // image shares use a fixed link and link shares use the post's page.
        qqZoneImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem != null) {
                    int imageCount = TextHelper.countRecords(currentItem.getShareData()
                            .getModel());
                    if (imageCount == 0 || imageCount == 1) {
                        if (shareBitmap != null) {
                            Bitmap bitmap = shareBitmap;
                            if (imageCount == 1) {
                                Bitmap markBitmap = BitmapFactory.decodeResource(
                                        context.getResources(), R.raw.maskimage);
                                markBitmap = markBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                bitmap = HoloUtils.addWatermark(shareBitmap, markBitmap);
                            }
                            // Image mode sends the possibly watermarked bitmap under the QQ image
                            // key.
                            shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content),
                                    "http://site.example", bitmap, qqListener, true, SocialConfig.qqShareImageKey);
                        }

                    } else {
                        if (shareBitmap != null) {
                            // Link mode passes the unwatermarked shareBitmap together with the
                            // post's page URL under the QQ HTML key.
                            shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content),
                                    AppConstants.SHARE_PAGE_BASE_URL + currentItem.getShareData().getId() + ".html", shareBitmap, qqListener,
                                    true, SocialConfig.qqShareHtmlKey);
                        }
                    }
                }
            }
        });
        // QQ
        ImageView qqImageView = (ImageView) shareDialog.findViewById(R.id.iv_qq_share_dialog);
        qqImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem != null) {
                    int imageCount = TextHelper.countRecords(currentItem.getShareData()
                            .getModel());
                    if (imageCount == 0 || imageCount == 1) {
                        if (shareBitmap != null) {
                            Bitmap bitmap = shareBitmap;
                            if (imageCount == 1) {
                                Bitmap markBitmap = BitmapFactory.decodeResource(
                                        context.getResources(), R.raw.maskimage);
                                markBitmap = markBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                bitmap = HoloUtils.addWatermark(shareBitmap, markBitmap);
                            }
                            shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content),
                                    "http://site.example", bitmap, qqListener, false, SocialConfig.qqShareImageKey);
                        }

                    } else {
                        if (shareBitmap != null) {
                            shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content),
                                    AppConstants.SHARE_PAGE_BASE_URL + currentItem.getShareData().getId() + ".html", shareBitmap, qqListener,
                                    false, SocialConfig.qqShareHtmlKey);
                        }
                    }
                }
            }
        });
        // 微博
        WeiboAuthListener weiboListener =
           new WeiboAuthListener() {
               // Weibo results always give a toast: success, failure (with the stack trace
               // printed) or cancel.
               @Override
               public void onComplete(Bundle bundle) {
                   Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
               }

               @Override
               public void onWeiboException(WeiboException e) {
                   e.printStackTrace();
                   Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show();
               }

               @Override
               public void onCancel() {
                   Toast.makeText(context, "分享被取消", Toast.LENGTH_SHORT).show();
               }
           };
        ImageView weiboImageView = (ImageView) shareDialog.findViewById(R.id.iv_weibo_share_dialog);
        // Weibo image mode passes a null URL and an empty title, while link mode passes the page
        // URL and the title string.
        weiboImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentItem != null) {
                    int imageCount = TextHelper.countRecords(currentItem.getShareData()
                            .getModel());
                    if (imageCount == 0 || imageCount == 1) {
                        if (shareBitmap != null) {
                            Bitmap bitmap = shareBitmap;
                            if (imageCount == 1) {
                                Bitmap markBitmap = BitmapFactory.decodeResource(
                                        context.getResources(), R.raw.maskimage);
                                markBitmap = markBitmap.copy(Bitmap.Config.ARGB_8888, true);
                                bitmap = HoloUtils.addWatermark(shareBitmap, markBitmap);
                            }
                            shareHelper.shareToWeibo(SocialConfig.weiboShareImageKey, bitmap,
                                    null, "", context.getString(R.string.shara_to_qq_content), weiboListener);
                        }
                    } else {
                        if (shareBitmap != null) {
                            // Same page URL as the other link shares: base URL, post id, ".html".
                            String url = AppConstants.SHARE_PAGE_BASE_URL + currentItem.getShareData().getId() + ".html";
                            shareHelper.shareToWeibo(SocialConfig.weiboShareHtmlKey, shareBitmap, url
                                    , context.getString(R.string.shara_to_qq_title), context.getString(R.string.shara_to_qq_content), weiboListener);
                        }
                    }
                }

            }
        });
    }

    /**
     * Only stored; read when banner clicks and post opens report statistics.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * 缓存文件路径，名称解析到缓存目录之外时返回 null
     */
    private String resolveCachePath(String name) {
        // Joins name to the cache directory and compares canonical paths. The plain joined path is
        // returned only when the target lies strictly inside the directory. Examples: "a.jpg"
        // gives imageCacheDir/a.jpg; "../x" resolves outside, so null; "." resolves to the
        // directory itself, which fails the separator check, so null. An empty name, a null name
        // or an IOException during canonicalisation also gives null, and callers then skip the
        // save.
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            File base = new File(imageCacheDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // Appending the separator stops a sibling directory whose name only begins with the
            // cache directory's name from passing the prefix test.
            if (!target.getPath().startsWith(base.getPath() + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            return null;
        }
        // The non-canonical form is returned, so it keeps imageCacheDir exactly as stored.
        return imageCacheDir + "/" + name;
    }

    public void setItems(List<PlayingShareWrapper> infos) {
        // A null or empty list is ignored, so the rows already shown stay; for example,
        // setItems(empty) after a load leaves the old rows in place.
        if (infos == null || infos.size() == 0) {
            return;
        }
        items.clear();
        items.addAll(infos);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Zero for an empty list; otherwise the item count.
        return items == null || items.size() == 0 ? 0 : items.size();
    }

    @Override
    public Object getItem(int arg) {
        // An index outside the list throws from List.get; null is returned only when the list is
        // empty.
        return items == null || items.size() == 0 ? null : items.get(arg);
    }

    @Override
    public long getItemId(int arg) {
        // The position doubles as the id, so ids are not stable when items are replaced.
        return arg;
    }

    /**
     * Reuses the holder tagged on convertView, cancels loaders left from the previous binding, and
     * records the new item in boundItem before it branches on the item code. A code other than
     * "3", "2" or "1" changes none of the section views, so they keep whatever the previous
     * binding set.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;
        if (convertView == null) {
            // Inflated without a parent; the list sizes the row itself.
            convertView = inflater.inflate(R.layout.item_content_playing_list, null);
            holder = new ViewHolder();

            // 头部分隔栏
            holder.lineView = convertView.findViewById(R.id.view_line_content_playing);
            // Banner图
            holder.banner = (ConvenientBanner) convertView
                    .findViewById(R.id.bannerview_banner_playing);

            // 话题图（链接）
            holder.topicImage = (ImageView) convertView.findViewById(R.id.iv_topic_playing);

            //            分享信息部分
            holder.shareLayout = (LinearLayout) convertView.findViewById(R.id.ll_share_playing);
            holder.headerImage = (RoundedRectangleImageView) convertView
                    .findViewById(R.id.rriv_header_share_playing);
            holder.nicknameView = (TextView) convertView.findViewById(R.id.tv_nickname_share_playing);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_content_share_playing);
            holder.resourceImage = (ResizableImageView) convertView
                    .findViewById(R.id.riv_resource_share_playing);
            holder.quanjingImage = (ImageView) convertView
                    .findViewById(R.id.iv_quanjing_share_playing);
            holder.progressBar = (ProgressBar) convertView
                    .findViewById(R.id.pb_downloading_share_playing);

            // 点赞
            holder.praiseCount = (TextView) convertView.findViewById(R.id.tv_praise_share_playing);
            holder.praiseIcon = (ImageView) convertView.findViewById(R.id.iv_praise_share_playing);
            holder.praiseLayout = (RelativeLayout) convertView.findViewById(R.id.rl_praise_share_playing);
            // 评论
            holder.commentCount = (TextView) convertView.findViewById(R.id.tv_comment_share_playing);
            holder.commentLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rl_comment_share_playing);
            // 广告
            holder.shidaiLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rl_shidai_share_playing);
            holder.shidaiText = (TextView) convertView.findViewById(R.id.tv_shidai_share_playing);
            holder.shidaiIcon = (ImageView) convertView.findViewById(R.id.iv_shidai_share_playing);
            // 分享
            holder.shareButtonLayout = (RelativeLayout) convertView
                    .findViewById(R.id.rl_share_share_playing);

            //          评论信息部分
            holder.commentIconLayout = (LinearLayout) convertView
                    .findViewById(R.id.ll_comment_icon_share_playing);
            holder.commentContainer = (LinearLayout) convertView
                    .findViewById(R.id.ll_comment_share_playing);
            // 加载器
            holder.loaders = new ArrayList<>();

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (position == 0) {
            // Only the first row hides the divider above it.
            holder.lineView.setVisibility(View.GONE);
        } else {
            holder.lineView.setVisibility(View.VISIBLE);
        }
        final PlayingShareWrapper item = items.get(position);
        // LikeTask compares this with its own item to decide whether the row still shows that item
        // when the response arrives.
        holder.boundItem = item;
        // 取消加载
        for (int i = 0; i < holder.loaders.size(); i++) {
            // Cancelling before rebinding keeps late results for the item this row showed before
            // from landing on its recycled views; each ImageLoadThread checks the flag before it
            // downloads, after it downloads and again on the UI thread.
            if (holder.loaders.get(i) != null) {
                holder.loaders.get(i).cancel();
            }
        }
        holder.loaders.clear();
        // 真正显示
        if (item.getCode().equals("3")) {
            // Banner 图
            holder.banner.setVisibility(View.VISIBLE);
            // Banner height is half the screen width; for example, 1080 px wide gives a banner of
            // 1080 × 540.
            holder.topicImage.setVisibility(View.GONE);
            holder.shareLayout.setVisibility(View.GONE);
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = width / 2;
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(width, height);
            holder.banner.setLayoutParams(linearLayoutParams);
            final ViewHolder holderRef = holder;
            // In a banner item, each comment is one banner page: content is the image URL, time is
            // the title and avator is the link opened on click. This task is not added to
            // holder.loaders.
            new AsyncTask<Void, Void, List<Bitmap>>() {
                @Override
                protected List<Bitmap> doInBackground(Void... maps) {
                    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
                    if (item.getShareData().getComments() == null) {
                        return bitmaps;
                    }
                    // Loads pages in order: memory cache, then disk, then network; the result list
                    // keeps the order of the comments.
                    for (int i = 0; i < item.getShareData().getComments().size(); i++) {
                        String url = item.getShareData().getComments().get(i).getContent();
                        // The third element of parsePath is the cache key; a null key ends the
                        // loop and returns only the pages gathered so far. Example: if the second
                        // URL gives null, only the first page is shown.
                        String resourceName = OssPathParser.parsePath(url)[2];
                        if (resourceName == null) {
                            return bitmaps;
                        }
                        Bitmap cachedBitmap = MainActivity.bitmapCache.get(resourceName);
                        if (cachedBitmap == null) {
                            // The disk cache is tried before the network. A downloaded image is
                            // saved only when both the download and the cache path succeed. A
                            // loaded image goes into the shared memory cache, which takes no null.
                            if (HoloUtils.loadBitmapFromDir(imageCacheDir, resourceName)
                                    != null) {
                                cachedBitmap = HoloUtils.loadBitmapFromDir(imageCacheDir, resourceName);
                            } else {
                                cachedBitmap = HoloUtils.loadBitmapFromUrl(url);
                                String cachePath = resolveCachePath(resourceName);
                                if (cachedBitmap != null && cachePath != null) {
                                    // 保存图片
                                    HoloUtils.saveBitmapToFile(cachedBitmap, cachePath);
                                }
                            }
                            // 图片缓存
                            if (cachedBitmap != null) {
                                MainActivity.bitmapCache.put(resourceName, cachedBitmap);
                            }
                        }
                        // Null is added when both disk and network fail, which keeps list indexes
                        // aligned with comments; BannerHolder.UpdateUI shows a placeholder for
                        // null.
                        bitmaps.add(cachedBitmap);
                    }

                    return bitmaps;
                }

                @Override
                protected void onPostExecute(List<Bitmap> bitmaps) {
                    super.onPostExecute(bitmaps);
                    // Sets pages, indicator drawables and a click handler, then starts
                    // auto-turning with a 4000 ms interval.
                    holderRef.banner.setPages(new CBViewHolderCreator<BannerHolder>() {
                        @Override
                        public BannerHolder createHolder() {
                            return new BannerHolder();
                        }
                    }, bitmaps).setPageIndicator(new int[]{R.drawable.ic_page_indicator,
                            R.drawable.ic_page_indicator_focused})
                            // 设置指定位置点击事件监听
                            .setOnItemClickListener(new OnItemClickListener() {
                        @Override
                        public void onItemClick(int position) {
                            // 事件统计
                            statParams.clear();
                            // This position is the banner page index, which shadows the row
                            // position and indexes the comments list in the same order as the
                            // bitmaps.
                            statParams.put("Label", label);
                            statParams.put("Title", item.getShareData().getComments().get(position).getTime());
                            HoloUtils.reportUmengEvent(context, "homepage_banner", statParams);
                            Intent intent = new Intent(context, ShowWebActivity.class);
                            intent.putExtra("title", item.getShareData().getComments().get(position).getTime());
                            // The page's avator value is passed as the URL to open and its time as
                            // the title.
                            intent.putExtra("url", item.getShareData().getComments().get(position).getAvator());
                            context.startActivity(intent);
                        }
                    });
                    // 开始轮播
                    //负载为延迟时间
                    holderRef.banner.startTurning(4000L);
                }
            }.execute();
        } else if (item.getCode().equals("2")) {
            //  话题图
            holder.banner.setVisibility(View.GONE);
            // Topic layout: only the topic image is visible, sized like the banner at half the
            // screen width.
            holder.topicImage.setVisibility(View.VISIBLE);
            holder.shareLayout.setVisibility(View.GONE);
            // 设置图像大小
            int width = context.getResources().getDisplayMetrics().widthPixels;
            int height = width / 2;
            LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(width, height);
            holder.topicImage.setLayoutParams(linearLayoutParams);
           // 加载话题图片
            String resourceName = OssPathParser.parsePath(item.getShareData().getBigImage())[2];
           // A cache hit is shown at once; on a miss a "topic" loader is started, and if it fails
           // it shows the banner-loading placeholder.
           cachedBitmap = MainActivity.bitmapCache.get(resourceName);
            if (cachedBitmap != null) {
                holder.topicImage.setImageBitmap(cachedBitmap);
            }
            if (cachedBitmap == null) {
                // No progress bar is passed, and the loader joins holder.loaders so that a rebind
                // cancels it.
                ImageLoadThread loader = new ImageLoadThread(item.getShareData().getBigImage(),
                       holder.topicImage,
                        resourceName, "topic", null);
               loader.start();
                holder.loaders.add(loader);
           }
            // 注册事件
            holder.topicImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent details = new Intent(context, PlayingTopicActivity.class);
                    // The tags value is wrapped in '#' for the topic screen title; for example,
                    // tags "cats" gives "#cats#".
                    details.putExtra("title", "#" + item.getShareData().getTags() + "#");
                    details.putExtra("userId", userId);
                    context.startActivity(details);

                }
            });
        } else if (item.getCode().equals("1")) {
            //分享信息部分显示
            holder.banner.setVisibility(View.GONE);
            // Post layout: banner and topic image are hidden and the share section is shown.
            holder.topicImage.setVisibility(View.GONE);
            holder.shareLayout.setVisibility(View.VISIBLE);
            // 注册事件
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The detail screen reads the post from the static ShareData.playingShare, so
                    // it is set before the screen is started.
                    ShareData.playingShare = item.toPlayingShareBean();
                    // 事件统计
                    statParams.clear();
                    statParams.put("topic",  label);
                    HoloUtils.reportUmengEvent(context, "homepage_topic_detail", statParams);
                    Intent shareDetails = new Intent(context, ShareDetailsActivity.class);
                    // Once details finish, this callback copies the edited content from ShareData
                    // back into the item at this row position and refreshes, so counts changed
                    // there appear in the list.
                    ShareData.secondaryPanel = new CompleteCallback() {
                        @Override
                        public void onComplete() {
                            items.get(position).setShareData(
                                    ShareData.playingShare.getContentModel());
                            notifyDataSetChanged();
                        }
                    };
                    activity.startActivityForResult(shareDetails, 4353);
                }
            });
            String avatar = item.getShareData().getAvator();
            // The default head icon is set first, so a recycled row never shows the previous
            // avatar while the new one loads.
            holder.headerImage.setImageResource(R.mipmap.me_head_icon);
            cachedBitmap = MainActivity.bitmapCache.get(avatar);
            if (cachedBitmap != null) {
                holder.headerImage.setImageBitmap(cachedBitmap);
            } else {
                // The avatar name is both the cache key and the file name appended to the
                // profile-picture base URL.
                ImageLoadThread loader = new ImageLoadThread(
                        "http://profile-pics.example/" + avatar,
                        holder.headerImage, avatar, "avator", null);
                loader.start();
                holder.loaders.add(loader);
            }
            // 设置昵称
            holder.nicknameView.setText(item.getShareData().getNickName());
            // 设置内容
            holder.contentView.setVisibility(View.VISIBLE);
            // LinkMovementMethod is required for the ClickableSpan below to receive taps.
            holder.contentView.setMovementMethod(LinkMovementMethod.getInstance());
            SpannableStringBuilder style = new SpannableStringBuilder(item.getShareData().getContent());
            // 设置部分文字颜色
            if (item.getShareData().getContent().indexOf("#") != -1) {
                // The span runs from the first '#' through the last '#'. Example: "hi #cats# now"
                // has indexes 3 and 8, so characters 3–8 ("#cats#") turn orange and a tap opens
                // the topic titled "#cats#". With a single '#' only that character is spanned and
                // the title is "#".
                style.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        Intent details = new Intent(context, PlayingTopicActivity.class);
                        details.putExtra("title", item.getShareData().getContent().substring(item.getShareData().getContent().indexOf("#"), item.getShareData().getContent().lastIndexOf("#") + 1));
                        details.putExtra("userId", userId);
                        context.startActivity(details);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(ContextCompat.getColor(context, R.color.textView_color_orange3));
                    }
                }, item.getShareData().getContent().indexOf("#"), item.getShareData().getContent().lastIndexOf("#") + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            holder.contentView.setText(style);
            // 设置配图
            String res = item.getShareData().getResource();
            // The progress bar is hidden here and shown again only if a loader for this picture is
            // created.
            holder.progressBar.setVisibility(View.GONE);
            cachedBitmap = MainActivity.bitmapCache.get(res);
            if (cachedBitmap != null) {
                holder.resourceImage.setImageBitmap(cachedBitmap);
            } else {
                // Width is unknown before the first layout, so a one-shot layout listener measures
                // it, stores it in imageWidth and draws the placeholder; later rows reuse the
                // stored width.
                if (imageWidth == 0) {
                    final ViewHolder holderRef = holder;
                    holder.resourceImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so that it runs once per
                            // registration.
                            holderRef.resourceImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            imageWidth = holderRef.resourceImage.getMeasuredWidth();
                            double ration = Double.parseDouble(item.getShareData().getScale());
                            // Scale is height over width, capped at 1.77. Example: width 1000 and
                            // scale "0.75" give a 750 px placeholder; scale "2" is capped to 1770
                            // px. A non-numeric scale makes parseDouble throw.
                            ration = ration > 1.77 ? 1.77 : ration;
                            int resHeight = (int) (imageWidth * ration);
                            Bitmap bitmaps = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_share_res);
                            holderRef.resourceImage.setImageBitmap(ImageLoader.scaleBitmap(bitmaps, imageWidth, resHeight));
                        }
                    });
                } else {
                    double ration = Double.parseDouble(item.getShareData().getScale());
                    ration = ration > 1.77 ? 1.77 : ration;
                    int resHeight = (int) (imageWidth * ration);
                    Bitmap bitmaps = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_share_res);
                    holder.resourceImage.setImageBitmap(ImageLoader.scaleBitmap(bitmaps, imageWidth, resHeight));
                }
                // The "res" loader shows the progress bar until it finishes; if it fails, the
                // default picture stays with the bar visible.
                ImageLoadThread loader = new ImageLoadThread(
                        "http://photo-store.example/" + res, holder.resourceImage, res,
                        "res", holder.progressBar);
                loader.start();
                holder.loaders.add(loader);
            }
            // 判断是不是全景图片（多张）
            if (TextHelper.countRecords(item.getShareData().getModel()) > 1) {
                // More than one record in the model shows the panorama marker; the same count
                // makes sharing send a link instead of a picture.
                holder.quanjingImage.setVisibility(View.VISIBLE);
            } else {
                holder.quanjingImage.setVisibility(View.GONE);
            }
            // 点赞
            if (item.getShareData().getPraiseCount().equals("0")) {
                // A count of "0" shows the word for like, above 99 shows "99+", and anything else
                // shows the number; for example, "150" shows "99+". A non-numeric count makes
                // parseInt throw.
                holder.praiseCount.setText("赞");
            } else if (Integer.parseInt(item.getShareData().getPraiseCount()) > 99) {
                holder.praiseCount.setText("99+");
            } else {
                holder.praiseCount.setText(item.getShareData().getPraiseCount());
            }

            // Any praised value other than "0" counts as liked.
            if (!item.getShareData().getPraised().equals("0")) {
                // 已有赞
                holder.praiseIcon.setImageResource(R.mipmap.share_icon_like_hig);
            } else {
                // 无 赞
                holder.praiseIcon.setImageResource(R.mipmap.share_icon_like_nor);
            }
            // Captured so that LikeTask can update and re-enable this holder's views.
            final ViewHolder praiseHolder = holder;
            holder.praiseLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences settings = context.getSharedPreferences(
                            AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                    // Logged-in state is read from shared preferences at tap time, not at bind
                    // time.
                    if (settings.getBoolean(AppConstants.KEY_LOGGED_IN, false)) {
                        // Clicks stay disabled until LikeTask.onPostExecute re-enables them, so
                        // one like request runs at a time per row.
                        praiseHolder.praiseLayout.setClickable(false);
                        // 点赞
                        String SHARE_LIKE_URL = AppConstants.API_BASE_URL + AppConstants.SHARE_LIKE_PATH;
                        // Falls back to the current user's mobile and keeps it in the field for
                        // later requests.
                        if (userId == null || userId.isEmpty()) {
                            userId = WaoApplication.currentUser.getMobile();
                        }
                        Map params = new HashMap();
                        params.put("UserNumber", userId);
                        params.put("ShareId", item.getShareData().getId());
                        // LikeTask chooses POST or PUT from the item's praised flag when it runs.
                        new LikeTask(context, SHARE_LIKE_URL, item, praiseHolder).execute(params);
                    } else {
                        // Users who are not logged in go to login, tagged with the screen they
                        // came from.
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.putExtra("fromActivity", "PlayingFragment");
                        context.startActivity(intent);
                    }

                }
            });
            // 评论
            if ("0".equals(item.getShareData().getCommentCount())) {
                // Same count display rules as likes: "0" shows the word for comment, above 99
                // shows "99+".
                holder.commentCount.setText("评论");
            } else if (Integer.parseInt(item.getShareData().getCommentCount()) > 99) {
                holder.commentCount.setText("99+");
            } else {
                holder.commentCount.setText(item.getShareData().getCommentCount());
            }
            holder.commentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens details with willComment set; the callback is assigned after
                    // startActivity returns, which on the main thread still comes before the new
                    // screen runs.
                    ShareData.playingShare = item.toPlayingShareBean();
                    Intent shareDetails = new Intent(context, ShareDetailsActivity.class);
                    shareDetails.putExtra("willComment", true);
                    context.startActivity(shareDetails);
                    ShareData.secondaryPanel = new CompleteCallback() {
                        @Override
                        public void onComplete() {
                            items.get(position).setShareData(
                                    ShareData.playingShare.getContentModel());
                            notifyDataSetChanged();
                        }
                    };
                }
            });

            // A non-empty product id styles the tag as active and forwards the id to tagListener
            // on tap; tagListener may be null, in which case taps do nothing.
            if (!item.getShareData().getProductId().isEmpty()) {
                holder.shidaiText.setTextColor(ContextCompat.getColor(context, R.color.textView_color_8a));
                holder.shidaiIcon.setImageResource(R.mipmap.share_icon_shidai);
                holder.shidaiLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (tagListener != null) {
                            tagListener.onResult(item.getShareData().getProductId());
                        }
                    }
                });
            } else {
                holder.shidaiText.setTextColor(ContextCompat.getColor(context, R.color.textView_color_ac));
                holder.shidaiIcon.setImageResource(R.mipmap.share_icon_shidai_sel);
                // The listener is cleared so that a recycled row does not keep the previous post's
                // tag action.
                holder.shidaiLayout.setOnClickListener(null);
            }

            // 分享
            holder.shareButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The item is fixed when the button is tapped and handed to currentItem together
                    // with shareBitmap, which the share buttons read when they are clicked.
                    final PlayingShareWrapper shareItem = items.get(position);
                    // 获取分享图片
                    new AsyncTask<String, Void, Bitmap>() {
                        @Override
                        protected Bitmap doInBackground(String... params) {
                            // This local shadows the field; the field is set only in
                            // onPostExecute.
                            Bitmap shareBitmap = null;
                            if (HoloUtils.loadBitmapFromDir(imageCacheDir, shareItem.getShareData()
                                            .getResource()) != null) {
                                shareBitmap = HoloUtils.loadBitmapFromDir(imageCacheDir, shareItem.getShareData().getResource());
                            } else {
                                shareBitmap = HoloUtils.loadBitmapFromUrl(
                                        "http://photo-store.example/" + shareItem.getShareData().getResource());
                            }
                            return shareBitmap;
                        }

                        @Override
                        protected void onPostExecute(Bitmap bitmap) {
                            super.onPostExecute(bitmap);
                            // The dialog opens only after a picture has loaded; when the load
                            // fails, nothing happens and currentItem keeps the previous share.
                            if (bitmap != null) {
                                currentItem = shareItem;
                                shareBitmap = bitmap;
                                shareDialog.show();
                            }
                        }
                    }.execute();
                }
            });
            // Removes the comment previews of the previous binding before new ones are added, and
            // the icon strip stays hidden unless there are previews.
            holder.commentContainer.removeAllViews();
            holder.commentIconLayout.setVisibility(View.GONE);
            // Each entry in images is one comment preview: getSize gives the avatar key, getColor
            // the name and getExtra the text.
            if (item.getShareData().getImages() != null
                    && item.getShareData().getImages().size() != 0) {
                holder.commentIconLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < item.getShareData().getImages().size(); i++) {
                    // One preview view per entry; the time row is always hidden in the list.
                    View itemCommentView = inflater.inflate(R.layout.item_comment_share_playing, null);
                    RoundedRectangleImageView imageView =
                            (RoundedRectangleImageView) itemCommentView
                                    .findViewById(R.id.rriv_header_comment_share_playing);
                    String comentAvatar = item.getShareData().getImages().get(i).getSize();
                    cachedBitmap = MainActivity.bitmapCache.get(comentAvatar);
                    if (cachedBitmap != null) {
                        imageView.setImageBitmap(cachedBitmap);
                    } else {
                       // Preview avatar loaders join holder.loaders so that rebinding cancels them
                       // along with the others.
                       ImageLoadThread loader =
                                new ImageLoadThread(
                                        "http://profile-pics.example/" + comentAvatar,
                                        imageView,
                                        comentAvatar, "avator", null);
                        loader.start();
                        holder.loaders.add(loader);
                    }
                    ((TextView) itemCommentView
                            .findViewById(R.id.tv_name_comment_share_playing))
                            .setText((item.getShareData().getImages().get(i)
                                    .getColor()));
                   ((TextView) itemCommentView
                            .findViewById(R.id.tv_content_comment_share_playing))
                            .setText(item.getShareData().getImages().get(i).getExtra());
                    ((LinearLayout) itemCommentView
                            .findViewById(R.id.ll_time_comment_share_playing)).setVisibility(View.GONE);
                    // Only the preview at index 1 hides its divider; for example, with three
                    // previews, indexes 0 and 2 keep theirs.
                    if (i == 1) {
                        itemCommentView.findViewById(R.id.view_line_comment_share_playing)
                                .setVisibility(View.GONE);
                    }
                    holder.commentContainer.addView(itemCommentView);
                }
            }
        }

        // The same row view is returned, whichever branch ran.
        return convertView;
    }


    /**
     * 点赞异步任务
     */
    private class LikeTask extends AsyncTask<Map, Void, String> {
        private final Context context;
        private final PlayingShareWrapper item;
        /**
         * The row holder at tap time; by the time the response arrives it may show another item,
         * which onPostExecute checks through boundItem.
         */
        private final ViewHolder holder;
        private final String url;

        public LikeTask(Context context, String url, PlayingShareWrapper item,
                        ViewHolder holder) {
            this.context = context;
            this.url = url;
            this.item = item;
            this.holder = holder;
        }

        /**
         * Sends POST when the item is not liked and PUT when it is liked, reads and decodes the
         * body, and returns the "Code" field of the JSON.
         */
        @Override
        protected String doInBackground(Map... args) {
            String responseBody = null;
            ApiClient.ApiResponse response = null;
            if (item.getShareData().getPraised().equals("0")) {
                response = ApiClient.request(context, url, "POST", args[0]);
            } else {
                response = ApiClient.request(context, url, "PUT", args[0]);
            }
            // Any exception while reading or decoding leaves the body null, and null is passed on
            // to the parser.
            try {
                responseBody = ApiClient.readResponseBody(response);
                responseBody = ResponseDecoder.decodeBody(responseBody);
            } catch (Exception e) {
                e.printStackTrace();
                responseBody = null;
            }
            return HoloJsonParser.getJsonString(responseBody, "Code");
        }

        @Override
        protected void onPostExecute(String code) {
            super.onPostExecute(code);
            // A null code is reported as a data or network problem; the item is left unchanged.
            if (code == null) {
                Toast.makeText(context, "数据异常请检查网络", Toast.LENGTH_SHORT).show();
            } else if (code.equals("7.5")) {
                // 点赞成功
                item.getShareData().setPraised("1");
                // Code "7.5" marks the item as liked and adds one to its count; for example, "99"
                // becomes "100", which displays as "99+".
                item.getShareData().setPraiseCount(
                        ""
                                + (Integer.parseInt(item.getShareData()
                                .getPraiseCount()) + 1));
                // The item data is always updated, but the views change only if this holder is
                // still bound to the item.
                if (holder.boundItem == item) {
                    holder.praiseIcon.setImageResource(R.mipmap.share_icon_like_hig);
                    if (Integer.parseInt(item.getShareData().getPraiseCount()) > 99) {
                        holder.praiseCount.setText("99+");
                    } else {
                        holder.praiseCount.setText(item.getShareData().getPraiseCount());
                    }
                }
            } else if (code.equals("7.11")) {
                // 取消点赞
                item.getShareData().setPraised("0");
                // Code "7.11" marks the item as not liked and subtracts one from its count; for
                // example, "1" becomes "0", which displays the word for like.
                item.getShareData().setPraiseCount(
                        ""
                                + (Integer.parseInt(item.getShareData()
                                .getPraiseCount()) - 1));
                if (holder.boundItem == item) {
                    holder.praiseIcon.setImageResource(R.mipmap.share_icon_like_nor);
                    if (item.getShareData().getPraiseCount().equals("0")) {
                        holder.praiseCount.setText("赞");
                    } else if (Integer.parseInt(item.getShareData().getPraiseCount()) > 99) {
                        holder.praiseCount.setText("99+");
                    } else {
                        holder.praiseCount.setText(item.getShareData().getPraiseCount());
                    }
                }
            }
            // Clicks are re-enabled for every result, including codes that match neither branch.
            holder.praiseLayout.setClickable(true);
        }
    }

    /**
     * Caches the row's child views and the per-binding state: loaders to cancel and the item
     * currently shown.
     */
    private class ViewHolder {
        View lineView;
        ConvenientBanner banner;
        ImageView topicImage;
        LinearLayout shareLayout;
        RoundedRectangleImageView headerImage;
        TextView nicknameView;
        TextView contentView;
        ResizableImageView resourceImage;
        ImageView quanjingImage;
        ProgressBar progressBar;
        TextView praiseCount;
        ImageView praiseIcon;
        RelativeLayout praiseLayout;
        TextView commentCount;
        RelativeLayout commentLayout;
        RelativeLayout shidaiLayout;
        TextView shidaiText;
        ImageView shidaiIcon;
        RelativeLayout shareButtonLayout;
        LinearLayout commentIconLayout;
        LinearLayout commentContainer;
        /**
         * Holds every image loader started for the current binding; getView cancels and clears
         * them when the row is rebound.
         */
        List<ImageLoadThread> loaders;
        /**
         * Set on every bind; LikeTask compares it by reference with its own item.
         */
        PlayingShareWrapper boundItem;
    }

    /**
     * 用于加载网络图片
     */
    private class ImageLoadThread extends Thread {

        /**
         * Network address of the image; used only when the disk cache has no file named cacheKey.
         */
        private String url;
        private ImageView imageView;
        /**
         * Used as the memory-cache key, as the disk file name and as the target of
         * resolveCachePath.
         */
        private String cacheKey;
        /**
         * Chooses the placeholder shown on failure: "topic", "avator" or "res"; any other value
         * shows nothing on failure.
         */
        private String type;
        private ProgressBar progressBar;
        /**
         * Volatile because cancel runs on the main thread while run reads the flag on the worker
         * thread.
         */
        private volatile boolean cancelled = false;

        public ImageLoadThread(String url, ImageView imageView, String cacheKey, String type,
                               ProgressBar progressBar) {
            this.url = url;
            this.imageView = imageView;
            this.cacheKey = cacheKey;
            this.type = type;
            this.progressBar = progressBar;
            // Shown at construction, which happens on the main thread inside getView, so it is
            // visible before the thread starts.
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Posts the result to the UI thread and checks cancellation again there, because the row
         * may be rebound between posting and running.
         */
        private void showBitmap(final Bitmap bitmap) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        return;
                    }
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    if (bitmap == null) {
                        // 显示默认图片
                        switch (type) {
                            case "topic":
                                imageView.setImageResource(R.mipmap.app_banner_loading_pic);
                                break;
                            case "avator":
                                imageView.setImageResource(R.mipmap.me_head_icon);
                                break;
                            // The "res" failure case shows the default picture and leaves the
                            // progress bar visible; it assumes a progress bar was passed, as
                            // getView does for "res".
                            case "res":
                                Bitmap defaultBitmap =
                                        BitmapFactory.decodeResource(context.getResources(),
                                                R.drawable.bg_share_res);
                                imageView.setImageBitmap(defaultBitmap);
                                progressBar.setVisibility(View.VISIBLE);
                                break;
                        }
                    } else {
                        //加载图片并显示
                        Bitmap bitmapResize;
                        // The display version is what gets cached, and only when the key is
                        // absent, so a bitmap already in memory under this key is kept.
                        bitmapResize = ImageLoader.toDisplayBitmap(bitmap);
                        imageView.setImageBitmap(bitmapResize);
                        // 保存到缓存中
                        if (MainActivity.bitmapCache.get(cacheKey) == null) {
                            MainActivity.bitmapCache.put(cacheKey, bitmapResize);
                        }
                    }
                }
            });
        }

        /**
         * Only sets the flag; a download already in progress runs to its end, and its result is
         * then dropped.
         */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Reads the disk cache first, otherwise downloads; it shrinks the download for display,
         * saves the full download to disk when resolveCachePath allows, and hands the result to
         * showBitmap unless cancelled.
         */
        @Override
        public void run() {
            // 先加载本地缓存图片
            Bitmap bitmap;
            if (HoloUtils.loadBitmapFromDir(imageCacheDir, cacheKey) != null) {
                if (isCancelled()) {
                    return;
                }
                bitmap = HoloUtils.loadBitmapFromDir(imageCacheDir, cacheKey);
            } else {
                long startTime = System.currentTimeMillis();
                if (isCancelled()) {
                    return;
                }
                // Cancellation is checked right before and after this call, because the download
                // is the slow step.
                Bitmap downloaded = HoloUtils.loadBitmapFromUrl(url);
                long downloadedAt = System.currentTimeMillis();
                if (isCancelled()) {
                    return;
                }
                // The display copy is the shrunk bitmap, while the disk copy is the full download,
                // so later disk hits go through toDisplayBitmap in showBitmap.
                bitmap = ImageLoader.shrinkBitmap(downloaded);
                // A key that resolves outside the cache directory, or that is empty or null, skips
                // the disk save but is still displayed.
                String cachePath = resolveCachePath(cacheKey);
                if (cachePath != null) {
                    ImageLoader.saveBitmap(context, downloaded, cachePath);
                }
                // Logs the start, download and end times in milliseconds concatenated in one
                // string.
                Logger.debug("TAG", "tag" + startTime + (downloadedAt) + (System.currentTimeMillis()));
            }
            if (isCancelled()) {
                return;
            }
            showBitmap(bitmap);
        }
    }

    /**
     * banner图
     */
    public class BannerHolder implements Holder<Bitmap> {
        /**
         * Set by createView and reused by UpdateUI for the same page.
         */
        private ImageView imageView;

        @Override
        public View createView(Context context) {
            // 设置图像大小
            int width = PlayingListAdapter.this.context.getResources().getDisplayMetrics().widthPixels;
            // Page height is width / 5 × 2 in integer arithmetic; for example, 1080 gives 216 × 2
            // = 432, inside a banner 540 high, and FIT_CENTER keeps the image's aspect ratio.
            int height = width / 5 * 2;
            ViewGroup.LayoutParams linearLayoutParams = new ViewGroup.LayoutParams(width, height);
            imageView = new ImageView(context);
            imageView.setLayoutParams(linearLayoutParams);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageResource(R.mipmap.app_banner2_loading_pic);
            return imageView;
        }

        @Override
        public void UpdateUI(Context context, int position, Bitmap data) {
            // A null page bitmap, from a failed banner load, shows the loading placeholder
            // instead.
            if (data != null) {
                imageView.setImageBitmap(data);
            } else {
                imageView.setImageResource(R.mipmap.app_banner_loading_pic);
            }
        }
    }

}
