/*
 * Drives a list that shows one shared post as a fixed header row, followed by that post's comments
 * loaded page by page. setShare stores the post and its flags, builds the header through
 * initHeader and requests the first comment page; reloadComments either restarts from the newest
 * comments or fetches the next page. Comments, praise avatars and images load in AsyncTasks, with
 * images cached in a private app directory, and a separate thread toggles the praise; every result
 * is applied on the UI thread. The share sheet built in the constructor reads resourceBitmap,
 * which is filled when the share image finishes loading. Views looked up in initHeader are reused
 * by later methods, so setShare must run before refreshShare, setLevelAndMedals or
 * setPraiseButtonClickable.
 */
package com.mirovio.holo.holo.activity.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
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
import android.widget.Button;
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
import com.mirovio.holo.holo.activity.PlayingPraiseListActivity;
import com.mirovio.holo.holo.activity.PlayingTopicActivity;
import com.mirovio.holo.holo.activity.ShareResourceActivity;
import com.mirovio.holo.holo.activity.Callbacks.StringCallback;
import com.mirovio.holo.holo.bean.DetailInfo;
import com.mirovio.holo.holo.bean.ItemInfo;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.BitmapHelper;
import com.mirovio.holo.holo.helper.ImageLoader;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.LevelHelper;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.TextHelper;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Context passed in must be an Activity, because opening the resource viewer and applying a
 * praise result both cast it to Activity.
 */
public class SharePlayingAdapter extends BaseAdapter {

	private boolean topicEnabled;
	private Context context;
	private String userId;
	private Dialog shareDialog;
	/**
	 * One-based page number sent with each comment request; a refresh resets it to 1 and loading
	 * more increments it.
	 */
	private int pageIndex = 1;
	/**
	 * Replaced as a whole by LoadPraisesTask; its indexes match the child views of
	 * praiseUserLayout, which createPraiseAvatar and the praise-removal branch depend on.
	 */
	private List<DetailInfo> praises;
	private List<ItemInfo> comments;
	private LinearLayout headerView;
	private Button praiseButton;
	private ImageView praiseIcon;
	private TextView praiseCountView;
	private TextView commentCountView;
	private ResizableImageView resourceImageView;
	private ProgressBar resourceProgress;
	private int resourceWidth;
	private RoundedRectangleImageView headerAvatarView;
	private Handler handler;
	private LayoutInflater inflater;
	// true when the share has been deleted
	private boolean locked;
	private LinearLayout praiseUserLayout;
	private LinearLayout medalLayout;
	private PlayingShareBean shareBean = null;
	// position of the current user's avatar in the praise row, -1 if absent
	private int praiseSlotIndex = -1;
	private boolean stateFlag = false;

	/**
	 * Paging cursor sent as the date parameter. It starts as "now" in the same pattern the server
	 * timestamps use, and is later set to the timestamp value of the last loaded comment.
	 */
	private String commentDate;
	private String cacheDirPath;
	private DataLoadListener dataListener;
	private ShareHelper shareHelper;
	/**
	 * Static, so it is shared by every adapter instance; each share click reloads it from
	 * resourceBitmap before using it.
	 */
	public static Bitmap sharedBitmap;
	/**
	 * Taken from MainActivity.bitmapCache in setShare and replaced when ImageLoadTask delivers the
	 * share image; while it is null, most share targets do nothing.
	 */
	private Bitmap resourceBitmap;

	/**
	 * Receives the product ID when the product row is tapped; it may be left null, in which case
	 * the tap does nothing.
	 */
	public StringCallback productListener;

	/**
	 * The header is inflated once here and returned as row 0 for the adapter's whole life. The
	 * share sheet is also built here, which works because its listeners read shareBean only when
	 * clicked.
	 */
	public SharePlayingAdapter(Context context, Handler handler) {

		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.handler = handler;
		comments = new ArrayList<ItemInfo>();
		praises = new ArrayList<DetailInfo>();
		headerView = (LinearLayout) inflater.inflate(
				R.layout.item_content_playing_list, null);
		commentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS")
				.format(System.currentTimeMillis());
		// Private app directory that ImageLoadTask reads and writes and that cacheFile confines
		// names to.
		cacheDirPath = context.getDir(AppConstants.CACHE_DIR, Context.MODE_PRIVATE)
				.getAbsolutePath();
		shareHelper = new ShareHelper(context);
		initShareDialog();

	}

	/**
	 * Each target's click copies resourceBitmap into sharedBitmap and then picks a mode from
	 * TextHelper.countRecords on the model. A count of 0 or 1 shares the plain image, watermarked
	 * with the mask when the count is 1. A count of 2 or more shares a page link built from the
	 * share ID, with the title and content strings. Nothing happens while shareBean is null.
	 */
	private void initShareDialog() {
		shareDialog = new Dialog(context, R.style.dialog_share);
		shareDialog.setContentView(R.layout.dialog_share_playing);
		Window window = shareDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.ActionSheetDialogAnimation);

		// Removing the decor padding and setting MATCH_PARENT width makes the sheet span the full
		// screen width at the bottom.
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		ImageView shareFriendCircle = (ImageView) shareDialog
				.findViewById(R.id.iv_friend_circle_share_dialog);
		shareFriendCircle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sharedBitmap = resourceBitmap;
				if (shareBean != null) {
					int recordCount = TextHelper.countRecords(shareBean.getModel());
					// 0 or 1: share the image itself (masked for 1), otherwise share the web page
					if (recordCount != 0 && recordCount != 1) {
						if (sharedBitmap != null) {
							shareHelper.shareToWeChat(0, SocialConfig.weixinShareHtmlKey, sharedBitmap,
									AppConstants.SHARE_PAGE_URL + shareBean.getID() + ".html",
									context.getString(R.string.shara_to_qq_title),
									context.getString(R.string.shara_to_qq_content));
							// The callback is stored through a static setter on WXEntryActivity,
							// so each click replaces the previous callback; only the success
							// result shows a toast.
							WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
								@Override
								public void onResult(String result) {
									if ("WXShareSuccess".equals(result)) {
										Toast.makeText(context, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					} else {
						Bitmap bitmap = sharedBitmap;
						if (recordCount == 1) {
							Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.raw.maskimage)
									.copy(Bitmap.Config.ARGB_8888, true);
							bitmap = HoloUtils.addWatermark(sharedBitmap, mask);
						}
						shareHelper.shareToWeChat(0, SocialConfig.weixinShareImageKey, bitmap, null, null, null);
						WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
							@Override
							public void onResult(String result) {
								if ("WXShareSuccess".equals(result)) {
									Toast.makeText(context, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		});

		ImageView shareWeChat = (ImageView) shareDialog
				.findViewById(R.id.iv_wechat_share_dialog);
		// Same flow as the previous target, except that 1 rather than 0 is passed as the first
		// argument to shareToWeChat. Its image branch also skips sharing when no bitmap has been
		// loaded yet.
		shareWeChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sharedBitmap = resourceBitmap;
				if (shareBean != null) {
					int recordCount = TextHelper.countRecords(shareBean.getModel());
					if (recordCount != 0 && recordCount != 1) {
						if (sharedBitmap != null) {
							shareHelper.shareToWeChat(1, SocialConfig.weixinShareHtmlKey, sharedBitmap,
									AppConstants.SHARE_PAGE_URL + shareBean.getID() + ".html",
									context.getString(R.string.shara_to_qq_title),
									context.getString(R.string.shara_to_qq_content));
							WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
								@Override
								public void onResult(String result) {
									if ("WXShareSuccess".equals(result)) {
										Toast.makeText(context, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					} else if (sharedBitmap != null) {
						Bitmap bitmap = sharedBitmap;
						if (recordCount == 1) {
							Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.raw.maskimage)
									.copy(Bitmap.Config.ARGB_8888, true);
							bitmap = HoloUtils.addWatermark(sharedBitmap, mask);
						}
						shareHelper.shareToWeChat(1, SocialConfig.weixinShareImageKey, bitmap, null, null, null);
						WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {
							@Override
							public void onResult(String result) {
								if ("WXShareSuccess".equals(result)) {
									Toast.makeText(context, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		});

		// All three callbacks are empty, so the QQ share results are ignored.
		final IUiListener qqListener = new IUiListener() {
			@Override
			public void onCancel() {
			}

			@Override
			public void onError(UiError error) {
			}

			@Override
			public void onComplete(Object response) {
			}
		};

		ImageView shareZone = (ImageView) shareDialog
				.findViewById(R.id.iv_qq_zone_share_dialog);
		// This target and the next one run the same code and differ only in the boolean passed to
		// shareToQQ, true here and false there.
		shareZone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sharedBitmap = resourceBitmap;
				if (shareBean != null) {
					int recordCount = TextHelper.countRecords(shareBean.getModel());
					if (recordCount != 0 && recordCount != 1) {
						if (sharedBitmap != null) {
							shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
									context.getString(R.string.shara_to_qq_content),
									AppConstants.SHARE_PAGE_URL + shareBean.getID() + ".html", sharedBitmap,
									qqListener, true, SocialConfig.qqShareHtmlKey);
						}
					} else {
						Bitmap bitmap = sharedBitmap;
						if (recordCount == 1) {
							Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.raw.maskimage)
									.copy(Bitmap.Config.ARGB_8888, true);
							bitmap = HoloUtils.addWatermark(sharedBitmap, mask);
						}
						shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
								context.getString(R.string.shara_to_qq_content), "http://company.example", bitmap,
								qqListener, true, SocialConfig.qqShareImageKey);
					}
				}
			}
		});

		ImageView shareQQ = (ImageView) shareDialog
				.findViewById(R.id.iv_qq_share_dialog);
		shareQQ.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sharedBitmap = resourceBitmap;
				if (shareBean != null) {
					int recordCount = TextHelper.countRecords(shareBean.getModel());
					if (recordCount != 0 && recordCount != 1) {
						if (sharedBitmap != null) {
							shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
									context.getString(R.string.shara_to_qq_content),
									AppConstants.SHARE_PAGE_URL + shareBean.getID() + ".html", sharedBitmap,
									qqListener, false, SocialConfig.qqShareHtmlKey);
						}
					} else {
						Bitmap bitmap = sharedBitmap;
						if (recordCount == 1) {
							Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.raw.maskimage)
									.copy(Bitmap.Config.ARGB_8888, true);
							bitmap = HoloUtils.addWatermark(sharedBitmap, mask);
						}
						shareHelper.shareToQQ(context.getString(R.string.shara_to_qq_title),
								context.getString(R.string.shara_to_qq_content), "http://company.example", bitmap,
								qqListener, false, SocialConfig.qqShareImageKey);
					}
				}
			}
		});

		ImageView shareWeibo = (ImageView) shareDialog
				.findViewById(R.id.iv_weibo_share_dialog);
		// Both branches pass a listener that shows a toast on cancel, completion and error. The
		// image branch passes a null link and an empty title.
		shareWeibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				sharedBitmap = resourceBitmap;
				if (shareBean != null) {
					int recordCount = TextHelper.countRecords(shareBean.getModel());
					if (recordCount != 0 && recordCount != 1) {
						if (sharedBitmap != null) {
							shareHelper.shareToWeibo(SocialConfig.weiboShareHtmlKey, sharedBitmap,
									AppConstants.SHARE_PAGE_URL + shareBean.getID() + ".html",
									context.getString(R.string.shara_to_qq_title),
									context.getString(R.string.shara_to_qq_content),
									new WeiboAuthListener() {
								@Override
								public void onCancel() {
									Toast.makeText(context, "\u5206\u4eab\u88ab\u53d6\u6d88", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onComplete(Bundle bundle) {
									Toast.makeText(context, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
								}

								@Override
								public void onWeiboException(WeiboException e) {
									e.printStackTrace();
									Toast.makeText(context, "\u5206\u4eab\u5931\u8d25", Toast.LENGTH_SHORT).show();
								}
							});
						}
					} else if (sharedBitmap != null) {
						Bitmap bitmap = sharedBitmap;
						if (recordCount == 1) {
							Bitmap mask = BitmapFactory.decodeResource(context.getResources(), R.raw.maskimage)
									.copy(Bitmap.Config.ARGB_8888, true);
							bitmap = HoloUtils.addWatermark(sharedBitmap, mask);
						}
						shareHelper.shareToWeibo(SocialConfig.weiboShareImageKey, bitmap, null, "",
								context.getString(R.string.shara_to_qq_content), new WeiboAuthListener() {
							@Override
							public void onCancel() {
								Toast.makeText(context, "\u5206\u4eab\u88ab\u53d6\u6d88", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onComplete(Bundle bundle) {
								Toast.makeText(context, "\u5206\u4eab\u6210\u529f", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onWeiboException(WeiboException e) {
								e.printStackTrace();
								Toast.makeText(context, "\u5206\u4eab\u5931\u8d25", Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
		});
	}

	private void showDeletedToast() {
		Toast.makeText(context, "\u8be5\u5206\u4eab\u5df2\u7ecf\u88ab\u5220\u9664", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns a file only if it lies strictly inside the cache directory. Both paths are
	 * canonicalised, which resolves ".." and links, and then the file path must start with the
	 * base path plus a separator. For example "a.png" is accepted, "../x.png" resolves outside and
	 * gives null, and "." resolves to the directory itself, which lacks the separator suffix and
	 * gives null. Null input and IOException also give null.
	 */
	private File cacheFile(String name) {
		if (name == null) {
			return null;
		}
		try {
			File base = new File(cacheDirPath).getCanonicalFile();
			File file = new File(base, name).getCanonicalFile();
			if (file.getPath().startsWith(base.getPath() + File.separator)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a 26dp avatar with a 3dp right margin for praises[index]. When that praise's getType
	 * value equals userId, the index is stored in praiseSlotIndex so a later praise removal can
	 * drop this child. The index stays valid because LoadPraisesTask adds the avatars in list
	 * order to a row it has just cleared. Any str other than "praise" returns a bare, unconfigured
	 * view.
	 */
	private RoundedRectangleImageView createPraiseAvatar(final int index, String str) {
		RoundedRectangleImageView roundRectImageView = new RoundedRectangleImageView(context);
		if (str.equals("praise")) {
			LinearLayout.LayoutParams fivLp = new LinearLayout.LayoutParams(
					HoloUtils.dpToPx(context, 26),
					HoloUtils.dpToPx(context, 26));
			fivLp.setMargins(0, 0, HoloUtils.dpToPx(context, 3), 0);
			roundRectImageView.setLayoutParams(fivLp);
			roundRectImageView.setPadding(HoloUtils.dpToPx(context, 3),
					HoloUtils.dpToPx(context, 3), 0,
					HoloUtils.dpToPx(context, 3));

			if (praises.get(index).getType().equals(userId)) {

				praiseSlotIndex = index;
			}

			// The avatar file name comes from getRegion; it is downloaded asynchronously and
			// cached in the app directory under that name.
			new ImageLoadTask("http://avatars.example/" + praises.get(index).getRegion(), roundRectImageView, praises.get(index).getRegion(), null).execute();

			roundRectImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
		} else if (str.equals("comment")) {

		}

		return roundRectImageView;
	}

	/**
	 * Row 0 is the header and gives null; row n maps to comments[n - 1], so position 3 returns
	 * comments.get(2).
	 */
	public ItemInfo getComment(int position) {
		return position == 0 ? null : comments.get(position - 1);
	}

	/**
	 * Expects shareBean to be set already, which setShare guarantees. It fills the header from
	 * shareBean, wires click listeners that check locked at click time, and starts the loads for
	 * the resource image and the praise avatars. It also assigns praiseIcon, praiseCountView,
	 * commentCountView, resourceImageView, praiseButton and medalLayout, which other methods use
	 * later.
	 */
	public void initHeader() {
		headerView.findViewById(R.id.view_line_content_playing).setVisibility(View.GONE);
		headerAvatarView = (RoundedRectangleImageView) headerView.findViewById(R.id.rriv_header_share_playing);
		// The poster's avatar comes from MainActivity.bitmapCache when it is there; otherwise it
		// is downloaded.
		if (MainActivity.bitmapCache.get(shareBean.getAvator()) != null) {
			headerAvatarView.setImageBitmap(MainActivity.bitmapCache.get(shareBean.getAvator()));
		} else {
			new ImageLoadTask("http://avatars.example/" + shareBean.getAvator(), headerAvatarView, shareBean.getAvator(), null)
					.execute();
		}
		((TextView) headerView.findViewById(R.id.tv_nickname_share_playing)).setText(shareBean.getNickName());
		medalLayout = (LinearLayout) headerView.findViewById(R.id.ll_level_medal_share_playing);
		ImageView levelView = (ImageView) headerView.findViewById(R.id.iv_level_share_playing);
		TextView goldView = (TextView) headerView.findViewById(R.id.tv_medal_gold_share_playing);
		TextView silverView = (TextView) headerView.findViewById(R.id.tv_medal_silver_share_playing);
		TextView copperView = (TextView) headerView.findViewById(R.id.tv_medal_copper_share_playing);
		TextView contentView = (TextView) headerView.findViewById(R.id.tv_content2_share_playing);
		contentView.setVisibility(View.VISIBLE);
		contentView.setMovementMethod(LinkMovementMethod.getInstance());
		SpannableStringBuilder builder = new SpannableStringBuilder(shareBean.getContent());
		if (shareBean.getContent().indexOf("#") != -1) {
			// the #topic# part of the content opens the topic page
			builder.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View view) {
					if (topicEnabled) {
						Intent intent = new Intent(context, PlayingTopicActivity.class);
						// The topic title is the substring from the first '#' through the last
						// '#'. For "go #sea# now" that is indices 3 to 8, giving "#sea#"; with a
						// single '#' it is just that one character. The span covers the same
						// range.
						intent.putExtra("title",
								shareBean.getContent()
								.substring(shareBean.getContent().indexOf("#"),
								shareBean.getContent().lastIndexOf("#") + 1));
						intent.putExtra("userId", userId);
						context.startActivity(intent);
					}
				}

				@Override
				public void updateDrawState(TextPaint paint) {
					paint.setColor(ContextCompat.getColor(context, R.color.textView_color_orange3));
				}
			}, shareBean.getContent().indexOf("#"), shareBean.getContent().lastIndexOf("#") + 1, 18);
		}
		contentView.setText(builder);
		resourceImageView = (ResizableImageView) headerView.findViewById(R.id.riv_resource_share_playing);
		// The measured width is only known after layout. The listener removes itself on its first
		// call so the placeholder is sized exactly once.
		resourceImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				resourceImageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				resourceWidth = resourceImageView.getMeasuredWidth();
				double scale = Double.parseDouble(shareBean.getScale());
				// Height is the width times min(scale, 1.77). A width of 1000 with scale 0.75
				// gives 750, and scale 2.5 is clamped to give 1770. getScale must parse as a
				// double, or this callback throws.
				int height = (int) ((!(scale > 1.77) ? scale : 1.77) * resourceWidth);
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.bg_share_res);
				resourceImageView.setImageBitmap(ImageLoader.scaleBitmap(bitmap, resourceWidth, height));
			}
		});
		resourceProgress = (ProgressBar) headerView.findViewById(R.id.pb_downloading_share_playing);
		// The progress bar is passed so that a failed load keeps the placeholder visible with the
		// bar showing.
		new ImageLoadTask("http://share-images.example/" + shareBean.getResource(), resourceImageView, shareBean.getResource(), resourceProgress)
				.execute();
		resourceImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				sharedBitmap = resourceBitmap;
				// A deleted share with more than one record only shows the toast. A deleted share
				// with 0 or 1 records still opens the viewer once a bitmap exists.
				if (locked && TextHelper.countRecords(shareBean.getModel()) > 1) {
					showDeletedToast();
				} else if (sharedBitmap != null) {
					// The bitmap goes through the static ShareData field rather than an intent
					// extra. The on-screen position and size let the viewer start from where the
					// image sits, and overridePendingTransition(0, 0) turns off the default
					// animation, which requires an Activity context.
					ShareData.shareImage = sharedBitmap;
					Intent intent = new Intent(context, ShareResourceActivity.class);
					intent.putExtra("productId", shareBean.getProductId());
					intent.putExtra("resource", shareBean.getResource());
					intent.putExtra("model", shareBean.getModel());
					intent.putExtra("glassModel", shareBean.getGlassModel());
					int[] location = new int[2];
					resourceImageView.getLocationOnScreen(location);
					intent.putExtra("locationX", location[0]);
					intent.putExtra("locationY", location[1]);
					intent.putExtra("width", resourceImageView.getWidth());
					intent.putExtra("height", resourceImageView.getHeight());
					context.startActivity(intent);
					((Activity) context).overridePendingTransition(0, 0);
				}
			}
		});
		ImageView panoramaIcon = (ImageView) headerView.findViewById(R.id.iv_quanjing_share_playing);
		// The panorama marker shows only when the model counts more than one record.
		if (TextHelper.countRecords(shareBean.getModel()) > 1) {
			panoramaIcon.setVisibility(View.VISIBLE);
		}
		((LinearLayout) headerView.findViewById(R.id.ll_time_share_playing)).setVisibility(View.VISIBLE);
		TextView timeView = (TextView) headerView.findViewById(R.id.tv_time_share_playing);
		// The time is parsed into seconds using the same pattern as commentDate. On a parse
		// failure it stays 0, so the age becomes the time since the epoch and the date branch is
		// taken.
		long shareTime = 0L;
		try {
			shareTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").parse(shareBean.getShareTime()).getTime() / 1000L;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long now = System.currentTimeMillis() / 1000L;
		// Age buckets: under 60 s shows a fixed text; under an hour shows minutes, so 150 s gives
		// 2; under a day shows hours, so 7200 s gives 2; anything older shows a yyyy-MM-dd date.
		if (now - shareTime < 60L) {
			timeView.setText("\u521a\u521a");
		} else if (now - shareTime < 3600L) {
			timeView.setText((now - shareTime) / 60L + "\u5206\u949f\u524d");
		} else if (now - shareTime < 86400L) {
			timeView.setText((now - shareTime) / 3600L + "\u5c0f\u65f6\u524d");
		} else {
			timeView.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(shareTime * 1000L)));
		}
		praiseCountView = (TextView) headerView.findViewById(R.id.tv_praise_share_playing);
		// "0" shows a fixed label, a value above 99 such as "120" shows "99+", and anything else
		// is shown as received. A value that is neither "0" nor numeric throws
		// NumberFormatException.
		if (shareBean.getPraiseCount().equals("0")) {
			praiseCountView.setText("\u8d5e");
		} else if (Integer.parseInt(shareBean.getPraiseCount()) > 99) {
			praiseCountView.setText("99+");
		} else {
			praiseCountView.setText(shareBean.getPraiseCount());
		}
		praiseIcon = (ImageView) headerView.findViewById(R.id.iv_praise_share_playing);
		// Any praised value other than "0" counts as already praised.
		if (!shareBean.getPraised().equals("0")) {
			praiseIcon.setImageResource(R.mipmap.share_icon_like_hig);
		} else {
			praiseIcon.setImageResource(R.mipmap.share_icon_like_nor);
		}
		final RelativeLayout praiseLayout = (RelativeLayout) headerView.findViewById(R.id.rl_praise_share_playing);
		praiseLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) {
					showDeletedToast();
				} else if (context.getSharedPreferences(AppConstants.PREFS_USER, Context.MODE_PRIVATE).getBoolean(AppConstants.KEY_LOGGED_IN, false)) {
					// The row stays disabled until PraiseThread turns it back on at the end of its
					// UI runnable, whatever the result, so a second tap cannot send another toggle
					// while one is in flight.
					praiseLayout.setClickable(false);
					// Falls back to the current user's mobile number, so
					// WaoApplication.currentUser must be non-null on this path.
					if (userId == null || userId.isEmpty()) {
						userId = WaoApplication.currentUser.getMobile();
					}
					Map params = new HashMap<>();
					params.put("UserNumber", userId);
					params.put("ShareId", shareBean.getID());
					new PraiseThread(context, AppConstants.SERVER_URL + AppConstants.PRAISE_PATH, praiseLayout, params).start();
				} else {
					Intent intent = new Intent(context, LoginActivity.class);
					intent.putExtra("fromActivity", "ShareDetailsActivity");
					context.startActivity(intent);
				}
			}
		});
		((RelativeLayout) headerView.findViewById(R.id.rl_comment_share_playing))
				.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (locked) {
					showDeletedToast();
				} else {
					// The adapter only sends message 0 to its owner's handler; the owner decides
					// how to respond.
					Message message = new Message();
					message.what = 0;
					handler.sendMessage(message);
				}
			}
		});
		commentCountView = (TextView) headerView.findViewById(R.id.tv_comment_share_playing);
		if ("0".equals(shareBean.getCommentCount())) {
			commentCountView.setText("\u8bc4\u8bba");
		} else if (Integer.parseInt(shareBean.getCommentCount()) > 99) {
			commentCountView.setText("99+");
		} else {
			commentCountView.setText(shareBean.getCommentCount());
		}
		RelativeLayout productLayout = (RelativeLayout) headerView.findViewById(R.id.rl_shidai_share_playing);
		productLayout.setVisibility(View.GONE);
		((ImageView) headerView.findViewById(R.id.iv_line_shidai_share_playing)).setVisibility(View.GONE);
		TextView productText = (TextView) headerView.findViewById(R.id.tv_shidai_share_playing);
		ImageView productIcon = (ImageView) headerView.findViewById(R.id.iv_shidai_share_playing);
		// The product listener is attached only when the product ID is non-empty; otherwise the
		// text and icon are restyled.
		if (!shareBean.getProductId().isEmpty()) {
			productLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (locked) {
						showDeletedToast();
					} else if (productListener != null) {
						productListener.onResult(shareBean.getProductId());
					}
				}
			});
		} else {
			productText.setTextColor(ContextCompat.getColor(context, R.color.textView_color_ac));
			productIcon.setImageResource(R.mipmap.share_icon_shidai_sel);
		}
		((RelativeLayout) headerView.findViewById(R.id.rl_share_share_playing)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (locked) {
					showDeletedToast();
				} else {
					shareDialog.show();
				}
			}
		});
		((LinearLayout) headerView.findViewById(R.id.ll_praise_share_playing)).setVisibility(View.VISIBLE);
		// Assigned before the task starts, because the task's onPostExecute fills this row.
		praiseUserLayout = (LinearLayout) headerView.findViewById(R.id.ll_praise_user_share_playing);
		new LoadPraisesTask(context).execute();
		praiseButton = (Button) headerView.findViewById(R.id.btn_praise_share_playing);
		praiseButton.setText(shareBean.getPraiseCount() + "\u4eba\u89c9\u5f97\u5f88\u8d5e");
		praiseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Disabled on every tap, including when the share is locked; only the owner can
				// re-enable it, through setPraiseButtonClickable.
				praiseButton.setClickable(false);
				if (locked) {
					showDeletedToast();
				} else {
					Intent intent = new Intent(context, PlayingPraiseListActivity.class);
					intent.putExtra("shareId", shareBean.getID());
					intent.putExtra("shareTime", shareBean.getShareTime());
					context.startActivity(intent);
				}
			}
		});
		((LinearLayout) headerView.findViewById(R.id.ll_comment_icon_share_playing)).setVisibility(View.VISIBLE);
	}

	/**
	 * Needs medalLayout from initHeader. The level image comes from LevelHelper using the
	 * experience value. A medal count of zero hides that medal's view; otherwise it shows "x" plus
	 * the count, so 3 gives "x3".
	 */
	public void setLevelAndMedals(int experience, int goldCount, int silverCount, int copperCount) {
		medalLayout.setVisibility(View.VISIBLE);
		ImageView levelView = (ImageView) medalLayout.findViewById(R.id.iv_level_share_playing);
		TextView goldView = (TextView) medalLayout.findViewById(R.id.tv_medal_gold_share_playing);
		TextView silverView = (TextView) medalLayout.findViewById(R.id.tv_medal_silver_share_playing);
		TextView copperView = (TextView) medalLayout.findViewById(R.id.tv_medal_copper_share_playing);
		int level = LevelHelper.getLevelForValue(experience);
		levelView.setImageBitmap(LevelHelper.getLevelBitmap(context, level));
		if (goldCount == 0) {
			goldView.setVisibility(View.GONE);
		} else {
			goldView.setText("x" + goldCount);
		}
		if (silverCount == 0) {
			silverView.setVisibility(View.GONE);
		} else {
			silverView.setText("x" + silverCount);
		}
		if (copperCount == 0) {
			copperView.setVisibility(View.GONE);
		} else {
			copperView.setText("x" + copperCount);
		}
	}

	public void setLoadListener(DataLoadListener dataListener) {
		this.dataListener = dataListener;
	}

	/**
	 * Swaps in the new bean and deletes the cached resource file so that the next ImageLoadTask
	 * downloads the image again instead of reading the old file. It updates the praise icon and
	 * comment count but leaves the praise count and avatar row as they are. It depends on views
	 * assigned in initHeader.
	 */
	public void refreshShare(PlayingShareBean shareBean) {
		this.shareBean = shareBean;
		File cachedResource = cacheFile(shareBean.getResource());
		if (cachedResource != null) {
			cachedResource.delete();
		}
		new ImageLoadTask("http://share-images.example/" + shareBean.getResource(), resourceImageView, shareBean.getResource(), null)
				.execute();
		if (!shareBean.getPraised().equals("0")) {
			praiseIcon.setImageResource(R.mipmap.share_icon_like_hig);
		} else {
			praiseIcon.setImageResource(R.mipmap.share_icon_like_nor);
		}
		commentCountView = (TextView) headerView.findViewById(R.id.tv_comment_share_playing);
		if ("0".equals(shareBean.getCommentCount())) {
			commentCountView.setText("\u8bc4\u8bba");
		} else if (Integer.parseInt(shareBean.getCommentCount()) > 99) {
			commentCountView.setText("99+");
		} else {
			commentCountView.setText(shareBean.getCommentCount());
		}
		notifyDataSetChanged();
	}

	/**
	 * The fields are assigned before initHeader because the header text and listeners read them.
	 * The cached resourceBitmap may later be replaced by the image task when it finishes. The
	 * first comment page uses the current pageIndex and commentDate.
	 */
	public void setShare(PlayingShareBean shareBean, String userId, boolean locked, boolean topicEnabled) {
		this.shareBean = shareBean;
		this.userId = userId;
		this.locked = locked;
		this.topicEnabled = topicEnabled;
		initHeader();
		resourceBitmap = MainActivity.bitmapCache.get(shareBean.getResource());
		sharedBitmap = resourceBitmap;
		new LoadCommentsTask(context).execute();
	}

	/**
	 * Every listener reads locked at click time, so the new value takes effect immediately.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setPraiseButtonClickable(boolean clickable) {
		praiseButton.setClickable(clickable);
	}

	/**
	 * LoadCommentsTask captures commentDate and pageIndex in its constructor, so both are updated
	 * before each task is created. A refresh restarts from "now" at page 1 with an empty list;
	 * loading more uses the last comment's timestamp as the cursor and the next page number.
	 */
	public void reloadComments(boolean refresh) {
		if (refresh) {
			commentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").format(System.currentTimeMillis());
			pageIndex = 1;
			comments.clear();
			new LoadCommentsTask(context).execute();
		} else {
			// nothing more to load
			if (comments.size() - 1 < 0 || shareBean.getCommentCount().equals("" + comments.size())) {
				// Paging stops when nothing has been loaded yet, or when the comment count string
				// equals the loaded size, e.g. "23" with 23 items. The finish callback is posted
				// after 100 ms on the calling thread's looper and calls dataListener without a
				// null check, so setLoadListener must have been called before this.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						dataListener.onLoadFinished();
					}
				}, 100L);
				return;
			}
			pageIndex++;
			commentDate = comments.get(comments.size() - 1).getValue();
			new LoadCommentsTask(context).execute();
		}
		notifyDataSetChanged();
	}

	/**
	 * The header row is always present: no comments gives 1 row and 3 comments give 4.
	 */
	@Override
	public int getCount() {
		return comments != null && comments.size() != 0 ? comments.size() + 1 : 1;
	}

	@Override
	public Object getItem(int position) {
		return getComment(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new comment row on every call without reusing convertView. Position 0 instead
	 * returns the single shared headerView.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();
		View itemView = inflater.inflate(R.layout.item_comment_share_playing, null);
		holder.avatar = (RoundedRectangleImageView) itemView.findViewById(R.id.rriv_header_comment_share_playing);
		holder.name = (TextView) itemView.findViewById(R.id.tv_name_comment_share_playing);
		holder.content = (TextView) itemView.findViewById(R.id.tv_content_comment_share_playing);
		holder.time = (TextView) itemView.findViewById(R.id.tv_time_comment_share_playing);
		holder.line = itemView.findViewById(R.id.view_line_comment_share_playing);
		itemView.setTag(holder);
		if (position == 0) {
			itemView = headerView;
		} else {
			long now = System.currentTimeMillis() / 1000L;
			if (comments != null && comments.size() != 0) {
				// The getSize value is used as the avatar file name. An empty name shows the
				// default icon, a file already in the cache directory is decoded from there, and
				// otherwise the avatar is downloaded, which also caches it.
				String avatar = comments.get(position - 1).getSize();
				if (avatar.isEmpty()) {
					holder.avatar.setImageResource(R.mipmap.me_head_icon);
				} else if (HoloUtils.loadBitmapFromDir(cacheDirPath, comments.get(position - 1).getSize()) != null) {
					holder.avatar.setImageBitmap(HoloUtils.loadBitmapFromDir(cacheDirPath, comments.get(position - 1).getSize()));
				} else {
					new ImageLoadTask("http://avatars.example/" + avatar, holder.avatar, avatar, null)
							.execute();
				}
				holder.name.setText(comments.get(position - 1).getColor());
				// When getIcon is not "0", the text gets a prefix of "@" plus the getHeight value
				// and ":  " before the getExtra text.
				String replyPrefix = !comments.get(position - 1).getIcon().equals("0") ? "@" + comments.get(position - 1).getHeight() + ":  " : "";
				holder.content.setText(replyPrefix + comments.get(position - 1).getExtra());
				long commentTime;
				try {
					// A comment time that fails to parse becomes 0, which sends the row to the
					// date branch.
					commentTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss SSS").parse(comments.get(position - 1).getValue()).getTime() / 1000L;
				} catch (ParseException e) {
					e.printStackTrace();
					commentTime = 0L;
				}
				if (now - commentTime < 60L) {
					holder.time.setText("\u521a\u521a");
				} else if (now - commentTime < 3600L) {
					holder.time.setText((now - commentTime) / 60L + "\u5206\u949f\u524d");
				} else if (now - commentTime < 86400L) {
					holder.time.setText((now - commentTime) / 3600L + "\u5c0f\u65f6\u524d");
				} else {
					holder.time.setText(new SimpleDateFormat("yyyy-MM-dd").format(new Date(commentTime * 1000L)));
				}
			}
			holder.line.setVisibility(View.GONE);
		}
		return itemView;
	}

	/**
	 * Called after each comment page is applied, and 100 ms after a load-more request finds there
	 * is nothing left to load.
	 */
	public interface DataLoadListener {
		void onLoadFinished();
	}

	/**
	 * The URL is built in the constructor, so it fixes the share ID, commentDate and pageIndex at
	 * creation; each request asks for 10 comments.
	 */
	private class LoadCommentsTask extends AsyncTask<Void, Void, Void> {
		private Context taskContext;
		private String url;
		private List<ItemInfo> list;

		public LoadCommentsTask(Context taskContext) {
			this.taskContext = taskContext;
			url = AppConstants.SERVER_URL + "Share/?commentId=" + shareBean.getID() + "&date=" + commentDate + "&count=10&pageIndex="
					+ pageIndex;
		}

		@Override
		protected Void doInBackground(Void... params) {
			ApiClient.Request request = ApiClient.createRequest(taskContext, url);
			String response;
			try {
				// Any failure leaves a null response. The parser chain then gets null, and if the
				// resulting list is null nothing is appended.
				response = ResponseDecoder.decode(ApiClient.execute(request));
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			list = HoloJsonParser.parseComments(HoloJsonParser.getJsonString(HoloJsonParser.getJsonString(response,
					"Content"), "Comments"));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// appended here, on the UI thread: the list view checks its adapter's count as it lays out
			if (list != null) {
				comments.addAll(list);
			}
			if (dataListener != null) {
				dataListener.onLoadFinished();
			}
			notifyDataSetChanged();
		}
	}

	/**
	 * Requests up to 6 praises dated by the share time. It replaces the praises field on the
	 * background thread, and onPostExecute then rebuilds the avatar row from scratch.
	 */
	private class LoadPraisesTask extends AsyncTask<Void, Void, Void> {
		private final Context taskContext;
		private final String url;

		public LoadPraisesTask(Context taskContext) {
			this.taskContext = taskContext;
			url = AppConstants.SERVER_URL + "Share/?praiseId=" + shareBean.getID() + "&date=" + shareBean.getShareTime() + "&count=6";
		}

		@Override
		protected Void doInBackground(Void... params) {
			ApiClient.Request request = ApiClient.createRequest(taskContext, url);
			String response;
			try {
				response = ResponseDecoder.decode(ApiClient.execute(request));
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			praises = HoloJsonParser.parsePraises(HoloJsonParser.getJsonString(HoloJsonParser.getJsonString(response,
					"Content"), "Praises"));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Clearing the row first keeps each child index equal to its index in praises.
			praiseUserLayout.removeAllViews();
			if (praises != null) {
				for (int i = 0; i < praises.size(); i++) {
					RoundedRectangleImageView avatarView = createPraiseAvatar(i, "praise");
					praiseUserLayout.addView(avatarView);
				}
			}
		}
	}

	/**
	 * Toggles the praise: it sends POST when the share is not yet praised and PUT when it is, then
	 * reads the response's Code field. postResult applies the outcome through
	 * Activity.runOnUiThread, so threadContext must be an Activity.
	 */
	private class PraiseThread extends Thread {
		private String resultCode;
		private final Context threadContext;
		private final String url;
		private final RelativeLayout praiseLayout;
		private final Map params;

		public PraiseThread(Context threadContext, String url, RelativeLayout praiseLayout, Map params) {
			this.threadContext = threadContext;
			this.url = url;
			this.praiseLayout = praiseLayout;
			this.params = params;
		}

		protected void postResult() {
			((Activity) threadContext).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A null code, from a network or parse failure, shows a toast. Codes other
					// than the two handled below only re-enable the row.
					if (resultCode == null) {
						Toast.makeText(threadContext, "\u6570\u636e\u5f02\u5e38\u8bf7\u68c0\u67e5\u7f51\u7edc", Toast.LENGTH_SHORT).show();
					} else if (resultCode.equals("7.5")) {
						// praise added
						shareBean.setPraised("1");
						// The count string is incremented, so "5" becomes "6".
						shareBean.setPraiseCount("" + (Integer.parseInt(shareBean.getPraiseCount()) + 1));
						praiseIcon.setImageResource(R.mipmap.share_icon_like_hig);
						if (Integer.parseInt(shareBean.getPraiseCount()) > 99) {
							praiseCountView.setText("99+");
						} else {
							praiseCountView.setText(shareBean.getPraiseCount());
						}
						praiseButton.setText(shareBean.getPraiseCount() + "\u4eba\u89c9\u5f97\u5f88\u8d5e");
						// An avatar is appended only while the count is at most 6, matching the
						// 6-item praise request. A new count of 4 gives slot 3, the position the
						// appended child takes when the row held the other three.
						if (Integer.parseInt(shareBean.getPraiseCount()) <= 6) {
							RoundedRectangleImageView avatarView = new RoundedRectangleImageView(threadContext);
							int size = HoloUtils.dpToPx(threadContext, 26.0F);
							LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size, size);
							layoutParams.setMargins(0, 0, HoloUtils.dpToPx(threadContext, 3.0F), 0);
							avatarView.setLayoutParams(layoutParams);
							Bitmap bitmap = WaoApplication.currentUser.getBitmap();
							if (bitmap != null) {
								avatarView.setImageBitmap(bitmap);
							} else {
								avatarView.setImageResource(R.mipmap.me_head_icon);
							}
							praiseUserLayout.addView(avatarView);
							praiseSlotIndex = Integer.parseInt(shareBean.getPraiseCount()) - 1;
						}
					} else if (resultCode.equals("7.11")) {
						// praise removed
						shareBean.setPraised("0");
						// The count string is decremented; going from "1" to "0" brings back the
						// fixed label.
						shareBean.setPraiseCount("" + (Integer.parseInt(shareBean.getPraiseCount()) - 1));
						praiseIcon.setImageResource(R.mipmap.share_icon_like_nor);
						praiseCountView.setText(shareBean.getPraiseCount());
						praiseButton.setText(shareBean.getPraiseCount() + "\u4eba\u89c9\u5f97\u5f88\u8d5e");
						if (shareBean.getPraiseCount().equals("0")) {
							praiseCountView.setText("\u8d5e");
						} else if (Integer.parseInt(shareBean.getPraiseCount()) > 99) {
							praiseCountView.setText("99+");
						} else {
							praiseCountView.setText("" + Integer.parseInt(shareBean.getPraiseCount()));
						}
						// Removes the current user's avatar at the slot recorded either by
						// createPraiseAvatar or by the add branch above, then clears the slot.
						if (praiseSlotIndex != -1) {
							praiseUserLayout.removeViewAt(praiseSlotIndex);
							praiseSlotIndex = -1;
						}
					}
					// Runs for every outcome, so the praise row is always usable again.
					praiseLayout.setClickable(true);
				}
			});
		}

		@Override
		public void run() {
			ApiClient.Request request = shareBean.getPraised().equals("0")
					? ApiClient.createRequest(threadContext, url, "POST", params)
					: ApiClient.createRequest(threadContext, url, "PUT", params);
			String response;
			try {
				response = ResponseDecoder.decode(ApiClient.execute(request));
			} catch (Exception e) {
				e.printStackTrace();
				response = null;
			}
			resultCode = HoloJsonParser.getJsonString(response, "Code");
			postResult();
		}
	}

	/**
	 * Reads from the cache directory when fileName maps inside it and the file there decodes;
	 * otherwise it downloads, decodes and saves the image. The progress bar is shown in the
	 * constructor, which runs on the calling thread, and hidden in onPostExecute.
	 */
	private class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private String url;
		private ImageView imageView;
		private String fileName;
		private final ProgressBar progressBar;

		public ImageLoadTask(String url, ImageView imageView, String fileName, ProgressBar progressBar) {
			this.url = url;
			this.imageView = imageView;
			this.fileName = fileName;
			this.progressBar = progressBar;
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap;
			// Caching is used only when cacheFile accepts the name, so a name resolving outside
			// the directory is never read from or written there.
			boolean cacheable = cacheFile(fileName) != null;
			if (cacheable && HoloUtils.loadBitmapFromDir(cacheDirPath, fileName) != null) {
				bitmap = HoloUtils.loadBitmapFromDir(cacheDirPath, fileName);
			} else {
				bitmap = BitmapHelper.decode(HoloUtils.download(url));
				if (cacheable) {
					HoloUtils.saveBitmapToFile(bitmap, cacheDirPath + "/" + fileName);
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);
			if (progressBar != null) {
				progressBar.setVisibility(View.GONE);
			}
			// A null result without a bar shows the default avatar icon. A null result with a bar
			// shows the placeholder and shows the bar again. Any bitmap is set on the view.
			if (bitmap == null && progressBar == null) {
				imageView.setImageResource(R.mipmap.me_head_icon);
			} else if (bitmap == null && progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				imageView.setImageResource(R.drawable.bg_share_res);
			} else {
				// keep the share image for the share dialog
				if (url.equals("http://share-images.example/" + fileName)) {
					resourceBitmap = bitmap;
					sharedBitmap = bitmap;
				}
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Holds the views looked up for one inflated comment row; it is attached to the row as its
	 * tag.
	 */
	private class ViewHolder {
		RoundedRectangleImageView avatar;
		TextView name;
		TextView content;
		TextView time;
		View line;
	}

}
