/*
 * Binds a list of shared posts to list rows and drives what each row offers: opening the detail or
 * topic screen, praising, commenting, passing on a product id, and sharing through a bottom
 * dialog. getView reuses rows through a ViewHolder. Because a recycled row may still have image
 * threads running for its previous post, each bind cancels those threads before starting new ones.
 * Avatars and post images come from MainActivity.bitmapCache, then from a private cache directory,
 * then from the network, using ImageLoadTask threads. The share dialog is built once in the
 * constructor, and its buttons read selectedShare and shareBitmap, which a row's share button sets
 * only after a background load returns a bitmap. Edits made on the detail screen come back through
 * ShareData.secondaryPanel, which replaces the bound position in shareList.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.LoginActivity;
import com.mirovio.holo.holo.activity.MainActivity;
import com.mirovio.holo.holo.activity.PlayingTopicActivity;
import com.mirovio.holo.holo.activity.ShareDetailsActivity;
import com.mirovio.holo.holo.activity.Callbacks.StringCallback;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ImageLoader;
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

public class PlayingShareAdapter extends BaseAdapter {

    /**
     * Same object as activity, held as a Context for inflating, reading resources, showing toasts
     * and starting activities.
     */
    private Context context;
    private List<PlayingShareBean> shareList;
    private Activity activity;
    /**
     * User number sent with praise requests and passed to the topic screen; when it is null or
     * empty at a praise click it is replaced by the logged-in user's mobile and kept for later
     * clicks.
     */
    private String userId;
    /**
     * Scratch slot reused by every bitmapCache lookup in getView; nothing depends on its value
     * between lookups.
     */
    private Bitmap cachedBitmap;
    /**
     * Measured width of the post image view, 0 until the first layout pass reports it; after that
     * every row sizes its placeholder from this one value.
     */
    private int resourceWidth = 0;
    private Bitmap headerBitmap;
    private String headerText;
    private LayoutInflater inflater;
    /**
     * Post the share dialog acts on. It starts as an empty bean and is replaced, together with
     * shareBitmap, only when a share tap's background load returns a bitmap.
     */
    PlayingShareBean selectedShare = new PlayingShareBean();
    /**
     * Built once in the constructor and shown again for every share tap.
     */
    private Dialog shareDialog;
    private ShareHelper shareHelper;
    /**
     * Absolute path of the private app directory used as the on-disk image cache; isInsideCacheDir
     * checks names against it.
     */
    private String cacheDir;
    /**
     * Full image of selectedShare, used as the shared picture or as the link thumbnail by the
     * dialog buttons.
     */
    private Bitmap shareBitmap;
    /**
     * Reused map for the event reported on row clicks; it is cleared before each use so only the
     * topic key is sent.
     */
    private HashMap<String,String> extraParams = new HashMap<>();
    /**
     * When false, row clicks tell the detail screen not to open topics, and the hashtag span does
     * nothing when tapped.
     */
    private boolean openTopic = true;

    /**
     * activity must be non-null, since image threads post their results through its runOnUiThread.
     * The single share dialog that every row uses is built here.
     */
    public PlayingShareAdapter(Activity activity, String userId) {
        this.activity = activity;
        this.context = activity;
        inflater = LayoutInflater.from(context);
        this.shareList = new ArrayList<>();
        this.userId = userId;
        // Context.getDir creates the directory when it is absent, so the path exists before any
        // image thread reads from it or writes to it.
        cacheDir = context.getDir(AppConstants.CACHE_DIR_NAME, Context.MODE_PRIVATE).getAbsolutePath();

        // weChatListener is a field initializer, which Java runs before this constructor body, so
        // it is already set when the dialog's listeners are created.
        initShareDialog();
    }

    /**
     * Builds the bottom-anchored, full-width share sheet and wires its five buttons. Each button
     * branches on TextHelper.countRecords of the post's model. A count of 0 or 1 shares
     * shareBitmap itself as an image, with a watermark when the count is exactly 1. Any other
     * count shares a link built from SHARE_PAGE_URL, the post ID and ".html", with shareBitmap as
     * the thumbnail.
     */
    private void initShareDialog() {

        shareHelper = new ShareHelper(context);
        shareDialog = new Dialog(context, R.style.dialog_share);
        shareDialog.setContentView(R.layout.dialog_share_playing);
        Window window = shareDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setWindowAnimations(R.style.ActionSheetDialogAnimation);
        // Zeroing the decor padding and setting a MATCH_PARENT width let the sheet span the screen
        // edge to edge; setAttributes is what applies the width change to the window.
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);

        ImageView friendCirlceShare = (ImageView) shareDialog.findViewById(R.id.iv_friend_circle_share_dialog);
        friendCirlceShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedShare != null) {
                    int model = TextHelper.countRecords(selectedShare.getModel());

                    // For example, a count of 1 takes the watermark path, 0 shares the plain
                    // bitmap, and 2 takes the link path below.
                    if (model == 0 || model == 1) {

                        Bitmap tmpBitmap = shareBitmap;

                        if (model == 1) {
                            // copy(..., true) yields a mutable ARGB_8888 bitmap of the mask
                            // resource, which is then combined with shareBitmap into a new share
                            // image.
                            Bitmap viewer = BitmapFactory.decodeResource(context.getResources(),R.raw.maskimage).copy(
                                    Bitmap.Config.ARGB_8888, true);

                            tmpBitmap = HoloUtils.addWatermark(shareBitmap, viewer);
                        }

                        // Differs from the WeChat button's image share only in its first argument,
                        // 0 here and 1 there.
                        shareHelper.shareToWeChat(0,
                                SocialConfig.weixinShareImageKey,
                                tmpBitmap, null, null, null);
                        // Only the status string WXShareSuccess produces a toast; any other status
                        // is ignored.
                        WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                            @Override
                            public void onResult(String status) {
                                if ("WXShareSuccess".equals(status)) {
                                    Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                }

                            }
                        });
                    }else {
                        // On the link path a null shareBitmap skips the share entirely.
                        if (shareBitmap != null) {

                            // The link embeds the selected post's ID, and the title and
                            // description reuse the QQ share strings.
                            shareHelper.shareToWeChat(0, SocialConfig.weixinShareHtmlKey, shareBitmap,
                                    AppConstants.SHARE_PAGE_URL + selectedShare.getID() + ".html",
                                    context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content));

                            WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                                @Override
                                public void onResult(String status) {
                                    if ("WXShareSuccess".equals(status)) {
                                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                    }
                }
            }
        });

        ImageView wechatShare = (ImageView) shareDialog.findViewById(R.id.iv_wechat_share_dialog);
        wechatShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedShare != null) {
                    int model = TextHelper.countRecords(selectedShare.getModel());

                    // Same branching as the button above, except that the image path here also
                    // requires shareBitmap to be non-null.
                    if (model == 0 || model == 1) {
                        if (shareBitmap != null) {

                            Bitmap tmpBitmap = shareBitmap;

                            if (model == 1) {
                                Bitmap viewer = BitmapFactory.decodeResource(context.getResources(),R.raw.maskimage).copy(
                                        Bitmap.Config.ARGB_8888, true);

                                tmpBitmap = HoloUtils.addWatermark(shareBitmap, viewer);
                            }

                            WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                                @Override
                                public void onResult(String status) {
                                    if ("WXShareSuccess".equals(status)) {
                                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });

                            shareHelper.shareToWeChat(1,
                                    SocialConfig.weixinShareImageKey,
                                    tmpBitmap, null, null, null);
                        }
                    }else {
                        if (shareBitmap != null) {
                            shareHelper.shareToWeChat(1, SocialConfig.weixinShareHtmlKey, shareBitmap,
                                    AppConstants.SHARE_PAGE_URL + selectedShare.getID() + ".html",
                                    context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content));

                            WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
                                @Override
                                public void onResult(String status) {
                                    if ("WXShareSuccess".equals(status)) {
                                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show();
                                    }

                                }
                            });
                        }
                    }
                }
            }
        });

        // Shared by both QQ buttons; none of its three callbacks acts on the outcome.
        final IUiListener tencentListener = new IUiListener() {

            @Override
            public void onComplete(Object arg0) {
            }

            @Override
            public void onError(UiError arg0) {
            }

            @Override
            public void onCancel() {
            }
        };

        ImageView qqZoneShare = (ImageView) shareDialog.findViewById(R.id.iv_qq_zone_share_dialog);
        qqZoneShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedShare != null) {
                    int model = TextHelper.countRecords(selectedShare.getModel());

                    // The boolean true passed to shareToQQ is the only difference from the QQ
                    // button below, which passes false. The image path sends the fixed home page
                    // address instead of the post link.
                    if (model == 0 || model == 1) {

                        Bitmap tmpBitmap = shareBitmap;

                        if (model == 1) {
                            Bitmap viewer = BitmapFactory.decodeResource(context.getResources(),R.raw.maskimage).copy(
                                    Bitmap.Config.ARGB_8888, true);

                            tmpBitmap = HoloUtils.addWatermark(shareBitmap, viewer);
                        }

                        shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
                                context.getString(R.string.shara_to_qq_content),
                                "http://homepage.example", tmpBitmap,
                                tencentListener, true, SocialConfig.qqShareImageKey);

                    }else {
                        if (shareBitmap != null) {
                            shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content),
                                    AppConstants.SHARE_PAGE_URL + selectedShare.getID() + ".html", shareBitmap,
                                    tencentListener, true, SocialConfig.qqShareHtmlKey);
                        }
                    }
                }
            }
        });

        ImageView qqShare = (ImageView) shareDialog.findViewById(R.id.iv_qq_share_dialog);
        qqShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedShare != null) {
                    // 先把分享图保存为缓存目录下的 tmp.png
                    String destFile = HoloUtils.prepareHoloCacheDir(context)
                            + "/" + "tmp.png";
                    // This file is written before the model check, so it is produced on both the
                    // image path and the link path.
                    HoloUtils.saveBitmapToFile(shareBitmap, destFile);

                    int model = TextHelper.countRecords(selectedShare.getModel());

                    if (model == 0 || model == 1) {

                        Bitmap tmpBitmap = shareBitmap;

                        if (model == 1) {
                            Bitmap viewer = BitmapFactory.decodeResource(context.getResources(),R.raw.maskimage).copy(
                                    Bitmap.Config.ARGB_8888, true);

                            tmpBitmap = HoloUtils.addWatermark(shareBitmap, viewer);
                        }

                        shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
                                context.getString(R.string.shara_to_qq_content),
                                "http://homepage.example", tmpBitmap,
                                tencentListener, false, SocialConfig.qqShareImageKey);

                    }else {
                        if (shareBitmap != null) {
                            shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content),
                                    AppConstants.SHARE_PAGE_URL + selectedShare.getID() + ".html", shareBitmap,
                                    tencentListener, false, SocialConfig.qqShareHtmlKey);
                        }
                    }
                }
            }
        });

        ImageView weiboShare = (ImageView) shareDialog.findViewById(R.id.iv_weibo_share_dialog);
        weiboShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedShare != null) {
                    int model = TextHelper.countRecords(selectedShare.getModel());

                    // Weibo image shares require a non-null bitmap and pass no URL, an empty title
                    // and the QQ content string as text; results reach weChatListener.
                    if (model == 0 || model == 1) {



                        if (shareBitmap != null) {

                            Bitmap tmpBitmap = shareBitmap;

                            if (model == 1) {
                                Bitmap viewer = BitmapFactory.decodeResource(context.getResources(),R.raw.maskimage).copy(
                                        Bitmap.Config.ARGB_8888, true);

                                tmpBitmap = HoloUtils.addWatermark(shareBitmap, viewer);
                            }

                            shareHelper.shareToWeibo(SocialConfig.weiboShareImageKey,
                                    tmpBitmap, null, "",
                                    context.getString(R.string.shara_to_qq_content), weChatListener);
                        }
                    }else {
                        if (shareBitmap != null) {
                            shareHelper.shareToWeibo(SocialConfig.weiboShareHtmlKey, shareBitmap,
                                    AppConstants.SHARE_PAGE_URL + selectedShare.getID() + ".html",
                                    context.getString(R.string.shara_to_qq_title),
                                    context.getString(R.string.shara_to_qq_content), weChatListener);
                        }
                    }
                }
            }
        });
    }

    /**
     * Result listener for the Weibo shares despite its name: success, exception (after the stack
     * trace is printed) and cancel each show their own toast.
     */
    private WeiboAuthListener weChatListener = new WeiboAuthListener() {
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

    /**
     * A header image makes position 0 show the header band; notifyDataSetChanged rebinds the rows
     * so it appears at once.
     */
    public void setHeaderBitmap(Bitmap bitmap) {
        this.headerBitmap = bitmap;
        notifyDataSetChanged();
    }

    private String topic;

    /**
     * Read only when a row is clicked, as the topic value of the reported event, so setting it
     * does not trigger a rebind.
     */
    public void setTopic(String tpc) {
        topic = tpc;
    }

    /**
     * A null or empty list is ignored, so the current rows stay and the adapter cannot be emptied
     * through this call. Otherwise the elements are copied into the adapter's own list, so later
     * changes to the caller's list are not seen.
     */
    public void setShareList(List<PlayingShareBean> shareList) {

        if (shareList == null || shareList.size() == 0) {
            return;
        }
        this.shareList.clear();
        this.shareList.addAll(shareList);
        notifyDataSetChanged();
    }

    /**
     * Takes effect on the next tap, because both the row click and the hashtag span read the field
     * when they run.
     */
    public void setOpenTopic(boolean openTopic) {
        this.openTopic = openTopic;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // shareList is created in the constructor and never reassigned, so this is its size; an
        // empty list gives 0.
        return shareList != null && shareList.size() != 0 ? shareList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Only the empty case maps to null; a position past the end still throws from List.get.
        if (shareList == null || shareList.size() == 0) {
            return null;
        } else {
            return shareList.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holderRef;
        if (convertView == null) {
            // Inflating with a null parent means layout parameters on the layout file's root are
            // not applied.
            convertView = inflater.inflate(R.layout.item_content_playing_list, null);
            ViewHolder holder = new ViewHolder();
            holder.headerLayout = (LinearLayout) convertView.findViewById(R.id.ll_header_topic_playing);
            holder.headerImage = (ImageView) convertView.findViewById(R.id.iv_header_topic_playing);
            holder.headerLabel = (TextView) convertView.findViewById(R.id.tv_header_topic_playing);
            holder.divider = convertView.findViewById(R.id.view_line_content_playing);
            holder.avatarImage = (RoundedRectangleImageView) convertView.findViewById(R.id.rriv_header_share_playing);
            holder.nicknameText = (TextView) convertView.findViewById(R.id.tv_nickname_share_playing);
            holder.contentText = (TextView) convertView.findViewById(R.id.tv_content_share_playing);
            holder.resourceImage = (ResizableImageView) convertView.findViewById(R.id.riv_resource_share_playing);
            holder.quanjingIcon = (ImageView) convertView.findViewById(R.id.iv_quanjing_share_playing);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.pb_downloading_share_playing);
            holder.praiseText = (TextView) convertView.findViewById(R.id.tv_praise_share_playing);
            holder.praiseIcon = (ImageView) convertView.findViewById(R.id.iv_praise_share_playing);
            holder.praiseLayout = (RelativeLayout) convertView.findViewById(R.id.rl_praise_share_playing);
            holder.commentText = (TextView) convertView.findViewById(R.id.tv_comment_share_playing);
            holder.commentLayout = (RelativeLayout) convertView.findViewById(R.id.rl_comment_share_playing);
            holder.productLayout = (RelativeLayout) convertView.findViewById(R.id.rl_shidai_share_playing);
            holder.productText = (TextView) convertView.findViewById(R.id.tv_shidai_share_playing);
            holder.productIcon = (ImageView) convertView.findViewById(R.id.iv_shidai_share_playing);
            holder.shareLayout = (RelativeLayout) convertView.findViewById(R.id.rl_share_share_playing);
            holder.commentIconLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment_icon_share_playing);
            holder.commentListLayout = (LinearLayout) convertView.findViewById(R.id.ll_comment_share_playing);
            // Holds every image thread started for this row so the next bind can cancel them.
            holder.imageTasks = new ArrayList<>();
            convertView.setTag(holder);
            holderRef = holder;
        } else {
            holderRef = (ViewHolder) convertView.getTag();
        }

        // The divider separates a row from the one above, so the first row has none.
        if (position == 0) {
            holderRef.divider.setVisibility(View.GONE);
        } else {
            holderRef.divider.setVisibility(View.VISIBLE);
        }


        // The header band belongs only to row 0, and only once setHeaderBitmap has supplied an
        // image; other positions hide it because rows are recycled.
        if (position == 0) {
            if (headerBitmap != null) {
                holderRef.headerLayout.setVisibility(View.VISIBLE);
                // Setting a listener makes the header clickable, so taps on it are consumed there
                // instead of opening the post.
                holderRef.headerLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                int width = context.getResources().getDisplayMetrics().widthPixels;
                // Height is half the screen width; a 1080-pixel-wide screen, for example, gives a
                // 1080 by 540 header.
                int height = width / 2;

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                holderRef.headerImage.setLayoutParams(layoutParams);

                holderRef.headerImage.setImageBitmap(headerBitmap);

                if (headerText != null) {
                    holderRef.headerLabel.setText(headerText);
                }
            }
        } else {
            holderRef.headerLayout.setVisibility(View.GONE);
        }

        final PlayingShareBean item = shareList.get(position);
        // Recorded so PraiseTask can tell whether this row still shows the same post when its
        // request finishes.
        holderRef.item = item;

        // cancel only sets a flag. A thread that has already posted its result checks the flag
        // again on the UI thread before it touches the views.
        for (int i = 0; i < holderRef.imageTasks.size(); i++) {
            if (holderRef.imageTasks.get(i) != null) {
                holderRef.imageTasks.get(i).cancel();
            }
        }
        holderRef.imageTasks.clear();

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The post reaches the detail screen through the static ShareData.playingShare;
                // the intent carries only flags.
                ShareData.playingShare = item;

                extraParams.clear();
                extraParams.put("topic", topic);
                HoloUtils.reportUmengEvent(context, "homepage_topic_detail", extraParams);


                item.getID();
                Intent intent = new Intent(context, ShareDetailsActivity.class);
                intent.putExtra("from", "square");
                intent.putExtra("openTopic", openTopic);
                // When the detail screen signals completion, the possibly edited
                // ShareData.playingShare replaces the entry at the position captured at bind time,
                // and the list is redrawn.
                ShareData.secondaryPanel = new CompleteCallback() {
                    @Override
                    public void onComplete() {
                        shareList.set(position, ShareData.playingShare);
                        notifyDataSetChanged();
                    }
                };
                context.startActivity(intent);
            }
        });


        String avator = item.getAvator();
        // The placeholder is set first so a recycled row does not keep the previous post's avatar
        // while the new one loads.
        holderRef.avatarImage.setImageResource(R.mipmap.me_head_icon);
        // The memory cache is tried first, keyed by the raw avatar name. On a miss a thread tries
        // the cache directory and then the network, and stores the result back under the same key.
        cachedBitmap = MainActivity.bitmapCache.get(avator);
        if(cachedBitmap != null){
            holderRef.avatarImage.setImageBitmap(cachedBitmap);
        }else {
            ImageLoadTask avatarTask = new ImageLoadTask("http://user-avatars.example/" + avator, holderRef.avatarImage, avator, "avator", null);
            avatarTask.start();
            holderRef.imageTasks.add(avatarTask);
        }

        holderRef.nicknameText.setText(item.getNickName());

        // LinkMovementMethod is what makes the ClickableSpan respond to taps.
        holderRef.contentText.setMovementMethod(LinkMovementMethod.getInstance());
        SpannableStringBuilder style = new SpannableStringBuilder(item.getContent());



        // Only when the content contains a '#': the span runs from the first '#' through the last.
        // For example, "hi #cat# ok" gives indexes 3 and 7 and covers "#cat#". With a single '#'
        // the span covers just that character. The same range forms the title passed to the topic
        // screen.
        if(item.getContent().indexOf("#") != -1 ){
            style.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if(openTopic) {
                        Intent intent = new Intent(context, PlayingTopicActivity.class);
                        intent.putExtra("title", item.getContent().substring(
                                item.getContent().indexOf("#"),
                                item.getContent().lastIndexOf("#") + 1));
                        intent.putExtra("userId", userId);
                        context.startActivity(intent);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(ContextCompat.getColor(context,R.color.textView_color_orange3));
                }
            }, item.getContent().indexOf("#"), item.getContent().lastIndexOf("#") + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        holderRef.contentText.setText(style);
        holderRef.contentText.setVisibility(View.VISIBLE);


        String resource = item.getResource();
        // Hidden here and shown again by the ImageLoadTask constructor when a load is actually
        // started; on a memory-cache hit it stays hidden.
        holderRef.progressBar.setVisibility(View.GONE);
        cachedBitmap = MainActivity.bitmapCache.get(resource);
        if(cachedBitmap != null){
            holderRef.resourceImage.setImageBitmap(cachedBitmap);
        }else {
            // Until a row has been laid out the width is unknown, so the placeholder is sized in a
            // one-shot layout listener. The measured width is kept in the adapter, and later binds
            // size their placeholder at once.
            if (resourceWidth == 0) {
                ViewTreeObserver viewTreeObserver = holderRef.resourceImage.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Removed first, so the listener runs once per registration and later
                        // layout passes do not rescale the placeholder.
                        holderRef.resourceImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        resourceWidth = holderRef.resourceImage.getMeasuredWidth();

                        // Scale is treated as height over width and capped at 1.77. A
                        // 1000-pixel-wide view with scale "2.0" gets a 1770-pixel placeholder;
                        // with "0.75" it gets a 750-pixel one. parseDouble throws on a null or
                        // non-numeric value.
                        double scale = Double.parseDouble(item.getScale());
                        if(scale > 1.77){
                            scale = 1.77;
                        }
                        int height = (int) (scale * resourceWidth);

                        Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_share_res);
                        // The scaled placeholder gives the row its expected height while the real
                        // image downloads.
                        holderRef.resourceImage.setImageBitmap(ImageLoader.scaleBitmap(tempBitmap, resourceWidth, height));

                    }
                });
            } else {
                // Same calculation as in the layout listener, using the stored width.
                double scale = Double.parseDouble(item.getScale());
                if(scale > 1.77){
                    scale = 1.77;
                }
                int height = (int) (scale * resourceWidth);

                Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_share_res);
                holderRef.resourceImage.setImageBitmap(ImageLoader.scaleBitmap(tempBitmap, resourceWidth, height));
            }

            // Passing the progress bar makes the thread show it now and hide it once the image is
            // displayed.
            ImageLoadTask resTask = new ImageLoadTask(("http://share-images.example/" + resource),
                    holderRef.resourceImage, resource, "res", holderRef.progressBar);
            resTask.start();
            holderRef.imageTasks.add(resTask);
        }
        // The icon shows for any model count above 1, the same condition under which the share
        // dialog shares a link instead of an image.
        if(TextHelper.countRecords(item.getModel()) > 1) {
            holderRef.quanjingIcon.setVisibility(View.VISIBLE);
        }else {
            holderRef.quanjingIcon.setVisibility(View.GONE);
        }

        //赞
        if (item.getPraiseCount().equals("0")) {
            holderRef.praiseText.setText("赞");
        } else {
            // Counts above 99 display as "99+"; parseInt throws if the count is not numeric.
            if (Integer.parseInt(item.getPraiseCount()) > 99) {
                holderRef.praiseText.setText("99+");
            } else {
                holderRef.praiseText.setText(item.getPraiseCount());
            }
        }
        // Any value other than "0" counts as praised.
        if (!item.getPraised().equals("0")) {
            holderRef.praiseIcon.setImageResource(R.mipmap.share_icon_like_hig);
        } else {
            holderRef.praiseIcon.setImageResource(R.mipmap.share_icon_like_nor);
        }
        holderRef.praiseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login state comes from a shared preferences flag; a missing flag counts as
                // logged out and opens the login screen.
                SharedPreferences prefs = context.getSharedPreferences(
                        AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
                boolean isLogin = prefs.getBoolean(AppConstants.KEY_LOGGED_IN, false);
                if (isLogin) {
                    // Disabled until PraiseTask.onPostExecute enables it again, so repeated taps
                    // cannot start overlapping requests from this row.
                    holderRef.praiseLayout.setClickable(false);
                    if (userId == null || userId.isEmpty()) {
                        // The fallback is written to the field, so later praise clicks reuse it.
                        userId = WaoApplication.currentUser.getMobile();
                    }
                    Map params = new HashMap();
                    params.put("UserNumber", userId);
                    params.put("ShareId", item.getID());
                    // PraiseTask chooses the request method from the post's current praised flag.
                    PraiseTask praiseTask = new PraiseTask(context, AppConstants.BASE_URL +
                            AppConstants.PRAISE_PATH, item, holderRef);
                    praiseTask.execute(new Map[]{params});
                } else {
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.putExtra("fromActivity", "PlayingFragment");
                    context.startActivity(intent);
                }
            }
        });

        //评论
        if("0".equals(item.getCommentCount())){
            // Same display rule as for praises: "0" shows the label, and anything above 99 shows
            // "99+".
            holderRef.commentText.setText("评论");
        }else {
            if(Integer.parseInt(item.getCommentCount()) > 99) {
                holderRef.commentText.setText("99+");
            }else {
                holderRef.commentText.setText(item.getCommentCount());
            }
        }
        holderRef.commentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareData.playingShare = item;
                Intent intent = new Intent(context, ShareDetailsActivity.class);
                intent.putExtra("from", "square");
                intent.putExtra("willComment", true);
                context.startActivity(intent);
                // As with a row click, the callback writes the returned post back into this
                // position and redraws.
                ShareData.secondaryPanel = new CompleteCallback() {
                    @Override
                    public void onComplete() {
                        shareList.set(position, ShareData.playingShare);
                        notifyDataSetChanged();
                    }
                };
            }
        });

        //商品
        if(!item.getProductId().isEmpty()){
            // A post with a product id gets the active colour and icon and passes the id to
            // productListener when one is set. Otherwise the area is dimmed and its listener
            // cleared, so a recycled row cannot pass on a stale id.
            holderRef.productText.setTextColor(ContextCompat.getColor(context, R.color.textView_color_8a));
            holderRef.productIcon.setImageResource(R.mipmap.share_icon_shidai);
            holderRef.productLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (productListener != null) {
                        String productId = item.getProductId();
                        StringCallback sc = productListener;
                        sc.onResult(productId);
                    }
                }
            });
        }else{
            holderRef.productText.setTextColor(ContextCompat.getColor(context, R.color.textView_color_ac));
            holderRef.productIcon.setImageResource(R.mipmap.share_icon_shidai_sel);
            holderRef.productLayout.setOnClickListener(null);
        }

        //分享
        holderRef.shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedShare is shared with every share-dialog button. It is set together with
                // shareBitmap once the load succeeds, so the dialog acts on the row that was tapped.
                final PlayingShareBean share = shareList.get(position);
                (new AsyncTask() {
                    // Called from doInBackground on a worker thread. On a cache hit the directory
                    // is read twice, once for the test and once for the result.
                    protected Bitmap loadShareBitmap(String... strings) {
                        // The cache directory is only tried when the name resolves inside it. A
                        // cache miss falls back to downloading from the image host.
                        if (!isInsideCacheDir(share.getResource())) {
                            return HoloUtils.loadBitmapFromUrl("http://share-images.example/" + share.getResource());
                        }
                        return (HoloUtils.loadBitmapFromDir(cacheDir,
                                share.getResource())) != null ? (HoloUtils
                                .loadBitmapFromDir(cacheDir,
                                        share.getResource()))
                                : (HoloUtils.loadBitmapFromUrl("http://share-images.example/" + share.getResource()));
                    }

                    // Runs on the UI thread via onPostExecute. A null bitmap leaves the dialog
                    // closed and the previous selection in place, with no message shown.
                    protected void showShareDialog(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        if (bitmap != null) {
                            selectedShare = share;
                            shareBitmap = bitmap;
                            shareDialog.show();
                        }
                    }

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // The empty String array passed to execute is not used here; the post
                        // comes from the captured share.
                        return loadShareBitmap((String[]) params);
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        showShareDialog((Bitmap) o);
                    }
                }).execute(new String[0]);
            }
        });

        //最新评论
        holderRef.commentListLayout.removeAllViews();
        // Cleared and hidden on every bind because a recycled row may still hold the previous
        // post's comments.
        holderRef.commentIconLayout.setVisibility(View.GONE);

        if(item.getComments() != null && item.getComments().size() != 0) {
            holderRef.commentIconLayout.setVisibility(View.VISIBLE);
            for (int i = 0; i < item.getComments().size(); i++) {
                // One inflated view per comment. The comment's getSize value is the avatar key,
                // getColor gives the display name and getExtra gives the text.
                View commentView = inflater.inflate(R.layout.item_comment_share_playing, null);
                RoundedRectangleImageView commentAvator = (RoundedRectangleImageView) commentView
                        .findViewById(R.id.rriv_header_comment_share_playing);

                String userName = item.getComments().get(i).getSize();
                cachedBitmap = MainActivity.bitmapCache.get(userName);
                if(cachedBitmap != null){
                    commentAvator.setImageBitmap(cachedBitmap);
                }else {
                    ImageLoadTask avatorTask = new ImageLoadTask("http://user-avatars.example/"
                            + userName, commentAvator, userName, "avator", null);
                    avatorTask.start();
                    // Added to the row's task list so these avatar threads are also cancelled on
                    // the next bind.
                    holderRef.imageTasks.add(avatorTask);
                }

                TextView nameText = (TextView) commentView
                        .findViewById(R.id.tv_name_comment_share_playing);
                nameText.setText(item.getComments().get(i).getColor());

                TextView contentText = (TextView) commentView
                        .findViewById(R.id.tv_content_comment_share_playing);
                contentText.setText(item.getComments().get(i).getExtra());

                LinearLayout commentListLayout = (LinearLayout) commentView
                        .findViewById(R.id.ll_time_comment_share_playing);
                // The time row is hidden for every comment.
                commentListLayout.setVisibility(View.GONE);
                // The separator line is hidden under the comment at index 1, the second in the
                // list.
                if (i == 1) {
                    commentView.findViewById(R.id.view_line_comment_share_playing).setVisibility(
                            View.GONE);
                }
                holderRef.commentListLayout.addView(commentView);
            }
        }

        return convertView;
    }

    /**
     * Caches a row's views together with the per-row state that must survive recycling: the
     * running image threads and the post currently bound.
     */
    private class ViewHolder {
        LinearLayout headerLayout;
        ImageView headerImage;
        TextView headerLabel;
        View divider;

        RoundedRectangleImageView avatarImage;
        TextView nicknameText;
        TextView contentText;
        ResizableImageView resourceImage;
        ImageView quanjingIcon;
        ProgressBar progressBar;

        TextView praiseText;
        ImageView praiseIcon;
        RelativeLayout praiseLayout;

        TextView commentText;
        RelativeLayout commentLayout;

        RelativeLayout productLayout;
        TextView productText;
        ImageView productIcon;

        RelativeLayout shareLayout;

        LinearLayout commentIconLayout;
        LinearLayout commentListLayout;

        List<ImageLoadTask> imageTasks;

        PlayingShareBean item;
    }

    /**
     * Set by the host to receive the product id when a product area is tapped; while it is null,
     * those taps do nothing.
     */
    public StringCallback productListener;

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, before the prefix
     * test. The separator is appended so only strict children pass: "a.png" gives true, "../a.png"
     * resolves to the parent and gives false, and a sibling directory whose name starts with the
     * cache name also fails. Null, empty and unresolvable names give false.
     */
    private boolean isInsideCacheDir(String name) {
        if (name == null || name.isEmpty()) {
            return false;
        }
        try {
            File base = new File(cacheDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 点赞与取消点赞
     */
    private class PraiseTask extends AsyncTask {

        /**
         * Toggles the praise state of one post. It uses POST when the post's praised flag is "0"
         * and PUT otherwise, then applies the returned code to the bean and, if the row still
         * shows that bean, to its views.
         */
        private final Context context;
        private final String url;
        private final PlayingShareBean share;
        private final ViewHolder holder;

        public PraiseTask(Context context, String url, PlayingShareBean share, ViewHolder holder) {
            this.context = context;
            this.url = url;
            this.share = share;
            this.holder = holder;
        }

        @Override
        protected String doInBackground(Object[] params) {
            ApiClient.ApiResponse res;
            // The method is chosen from the bean's state when the task runs, so it reflects any
            // earlier toggle that has already finished.
            if (share.getPraised().equals("0")) {
                //点赞
                res = ApiClient.request(context, url, "POST", (Map) params[0]);
            } else {
                //取消点赞
                res = ApiClient.request(context, url, "PUT", (Map) params[0]);
            }

            String retval = null;
            try {
                // A decoding failure is printed and leaves retval null for the Code lookup.
                retval = ResponseDecoder.decode(ApiClient
                        .readResponseBody(res));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the Code field of the decoded JSON reaches onPostExecute.
            return HoloJsonParser.getJsonString(retval, "Code");
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            String retval = (String) o;
            // A null code is reported as a network problem; codes other than the two handled below
            // change nothing.
            if (retval == null) {
                Toast.makeText(context, "数据异常请检查网络", Toast.LENGTH_SHORT).show();
            } else {
                // The bean is updated even if its row has been recycled; the views change only
                // when holder.item is still this very object. For example, a count of "99" becomes
                // "100" and is shown as "99+".
                if (retval.equals("7.5")) {   //点赞成功
                    share.setPraised("1");
                    share.setPraiseCount(
                            (Integer.parseInt(share.getPraiseCount())+1) + "");
                    if (holder.item == share) {
                        holder.praiseIcon.setImageResource(R.mipmap.share_icon_like_hig);
                        if (Integer.parseInt(share.getPraiseCount()) > 99) {
                            holder.praiseText.setText("99+");
                        } else {
                            holder.praiseText.setText(share.getPraiseCount());
                        }
                    }
                } else if (retval.equals("7.11")) {   //取消点赞
                    share.setPraised("0");
                    // Going from "1" to "0" makes the label show again instead of a number.
                    share.setPraiseCount("" +
                            (Integer.parseInt(share.getPraiseCount())-1));
                    if (holder.item == share) {
                        holder.praiseIcon.setImageResource(R.mipmap.share_icon_like_nor);
                        if (share.getPraiseCount().equals("0")) {
                            holder.praiseText.setText("赞");
                        } else if (Integer.parseInt(share.getPraiseCount()) > 99) {
                            holder.praiseText.setText("99+");
                        } else {
                            holder.praiseText.setText(share.getPraiseCount());
                        }
                    }
                }
            }
            // Runs for every outcome, including failure, so the praise area never stays disabled.
            holder.praiseLayout.setClickable(true);
        }
    }

    /**
     * Worker thread that fetches one image for one view. It reads the cache directory when the
     * name is allowed there and downloads otherwise, then posts the result to the UI thread.
     * Cancellation is cooperative: cancel only sets a flag, which the thread checks between the
     * slow steps and once more on the UI thread.
     */
    private class ImageLoadTask extends Thread{

        private String url;
        private ImageView imageView;
        private String cacheName;
        /**
         * volatile, so a cancel issued on the UI thread is seen by the worker thread without other
         * synchronization.
         */
        private volatile boolean cancelled = false;
        private String type;
        private ProgressBar progress;

        public ImageLoadTask(String url, ImageView imageView, String cacheName,
                             String type, ProgressBar progress){
            this.url = url;
            this.imageView = imageView;
            this.cacheName = cacheName;
            this.type = type;
            this.progress = progress;
            // The constructor runs in getView on the UI thread, so the bar can be shown here
            // directly.
            if (progress != null) {
                progress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Posts to the activity's UI thread, because views may only be touched there.
         */
        private void showBitmap(final Bitmap image){
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isCancelled()) {
                        return;
                    }
                    if (progress != null) {
                        progress.setVisibility(View.GONE);
                    }
                    // A failed load falls back by type: the default head icon for avatars, or the
                    // raw share background for post images with the progress bar left visible.
                    if(image == null){
                        switch (type){
                            case "avator":
                                imageView.setImageResource(R.mipmap.me_head_icon);
                                break;
                            case "res":
                                Bitmap tempBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_share_res);
                                imageView.setImageBitmap(tempBitmap);
                                progress.setVisibility(View.VISIBLE);
                                break;
                        }
                    }else {
                        // Only a loaded image goes into the memory cache, under cacheName, so
                        // later binds find it without starting a thread.
                        Bitmap bitmap = ImageLoader.toDisplayBitmap(image);
                        imageView.setImageBitmap(bitmap);
                        MainActivity.bitmapCache.put(cacheName,bitmap);
                    }
                }
            });
        }

        public void cancel(){
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        @Override
        public void run() {
            if(!isCancelled() ){

                Bitmap bitmap = null ;
                boolean cacheable = isInsideCacheDir(cacheName);
                // After the non-null test the directory is read a second time to obtain the
                // bitmap.
                if(cacheable && HoloUtils.loadBitmapFromDir(cacheDir, cacheName)!= null){
                    if(isCancelled()){
                        return;
                    }else {
                        bitmap = HoloUtils.loadBitmapFromDir(cacheDir, cacheName);
                    }
                } else{
                    if(isCancelled()){
                        return;
                    }

                    Bitmap temp = HoloUtils.loadBitmapFromUrl(url);

                    if(isCancelled()){
                        return;
                    }

                    // The shrunk bitmap is displayed, while the downloaded original is written to
                    // disk. A name outside the cache directory is downloaded every time and never
                    // stored there.
                    bitmap = ImageLoader.shrinkBitmap(temp);
                    if (cacheable) {
                        ImageLoader.saveBitmap(context, temp, cacheDir+"/"+cacheName);
                    }
                }

                // Checked here and again in the posted update, so a cancel that arrives after this
                // point still keeps the image out of a rebound row.
                if(!isCancelled()){
                    showBitmap(bitmap);
                }
            }
        }
    }

}
