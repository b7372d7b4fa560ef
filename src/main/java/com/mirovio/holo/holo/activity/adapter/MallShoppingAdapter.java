/*
 * Backs a shopping-mall ListView. Position 0 shows a banner carousel, position 1 shows a
 * recommendation gallery, and each later position shows one entry of rows: first one row per goods
 * topic, then the normal items paired two to a row. Each setter replaces its backing list, calls
 * rebuildRows and then notifyDataSetChanged, so getCount and getRow's offset of 2 always match the
 * current data. getView inflates one layout that holds every section and shows only the section
 * for that position. Clicks open ShoppingListActivity or ShowWebActivity, report analytics events
 * through HoloUtils, or pass a glass id to listener.
 */
package com.mirovio.holo.holo.activity.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.holder.Holder;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.activity.ShoppingListActivity;
import com.mirovio.holo.holo.activity.ShowWebActivity;
import com.mirovio.holo.holo.activity.Callbacks.StringCallback;
import com.mirovio.holo.holo.activity.fragment.GalleryFragment;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.bean.LensInfo;
import com.mirovio.holo.holo.bean.Photo;
import com.mirovio.holo.holo.bean.PhotoDownloader;
import com.mirovio.holo.holo.bean.PhotoDownloader2;
import com.mirovio.holo.holo.helper.Constants;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ImageLoader;
import com.mirovio.holo.holo.helper.TextHelper;
import com.mirovio.holo.holo.helper.callback.BitmapLoadCallback;
import com.mirovio.holo.holo.view.Gallery;
import com.mirovio.holo.holo.view.RoundedRectangleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Holds four backing lists, but rows is built only from goods and normalGoods, so banners and
 * recommends never take up a row of their own.
 */
public class MallShoppingAdapter extends BaseAdapter {

	/**
	 * rebuildRows sets exactly one of the two fields per row, and getView tests goods first to
	 * pick the row kind.
	 */
	private class ShopRow {
		public PhotoDownloader2 goods;
		public List<LensInfo> normalItems;
	};

	/**
	 * Goods rows always come before normal rows. getView relies on this order when it places the
	 * normal-section title and when it turns a list position into a goods index.
	 */
	List<ShopRow> rows = new ArrayList<ShopRow>();

	/**
	 * The first two list positions are the fixed banner and gallery headers, so row n sits at
	 * position n + 2. For example, position 2 maps to rows.get(0) and position 0 returns null.
	 */
	public ShopRow getRow(int position) {
		if (position == 0) {
			return null;
		}

		return rows.get(position - 2);
	}

	/**
	 * Example: 3 goods and 5 normal items give three goods rows, then [n0,n1], [n2,n3] and [n4],
	 * which is 6 rows in total, so getCount returns 8.
	 */
	public void rebuildRows() {

		// Cleared first so that repeated setter calls rebuild from scratch instead of appending
		// duplicate rows.
		rows.clear();

		for (int i = 0; i < goods.size(); ++i) {
			ShopRow data = new ShopRow();
			data.goods = goods.get(i);
			rows.add(data);
		}

		// Runs once for every pair, rounding up, so an odd count still gets a final row.
		for (int i = 0; i * 2 < normalGoods.size(); ++i) {
			ShopRow data = new ShopRow();
			List<LensInfo> normalItems = new ArrayList<LensInfo>();

			if (normalGoods.size() > i * 2) {
				normalItems.add(normalGoods.get(i * 2));
			}

			// With an odd count the last row holds one item, and getView then hides normalImage2.
			if (normalGoods.size() > i * 2 + 1) {
				normalItems.add(normalGoods.get(i * 2 + 1));
			}

			data.normalItems = normalItems;
			rows.add(data);
		}
	}

	/**
	 * Receives a glass id for try-on, from a banner URL containing "tryon=" or from a badge click.
	 * When it is null, those clicks do nothing.
	 */
	public StringCallback listener;

	private Context context;
	private LayoutInflater inflater;
	/**
	 * Filled by setBanners in the same order as banners, so a carousel page index is also an index
	 * into banners in the click handler. It stays null until setBanners gets a non-null list.
	 */
	private ArrayList<Bitmap> bannerBitmaps;
	private final FragmentManager fragmentManager;

	/**
	 * Created the first time position 1 is bound with data, then reused. Its fragments reflect
	 * recommends as they were at that first bind.
	 */
	private GalleryPagerAdapter galleryAdapter;

	private ArrayList<PhotoDownloader2> goods;
	private ArrayList<PhotoDownloader> banners;
	private ArrayList<LensInfo> recommends;
	private ArrayList<LensInfo> normalGoods;

	/**
	 * Supplies the carousel page views. Each page is an ImageView as wide as the screen, with the
	 * bitmap centre-cropped.
	 */
	public class BannerImageHolder implements Holder<Bitmap> {
		private ImageView imageView;

		@Override
		public View createView(Context context) {
			// Reads the display size from the adapter's context, not from the context argument.
			int width = MallShoppingAdapter.this.context.getResources().getDisplayMetrics().widthPixels;
			// Divides before multiplying, so a 1080 px width gives 216 * 2 = 432 px, and 1081 px
			// also gives 432 px.
			int height = width / 5 * 2;
			imageView = new ImageView(context);
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(width, height);
			imageView.setLayoutParams(lp);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			return imageView;
		}

		@Override
		public void UpdateUI(Context context, int position, Bitmap bitmap) {
			imageView.setImageBitmap(bitmap);
			imageView.setBackgroundResource(R.color.bg_main_color_while);
		}
	}

	/**
	 * All lists start empty, so getCount returns 2 before any setter runs. The fragment manager is
	 * kept for building GalleryPagerAdapter later.
	 */
	public MallShoppingAdapter(Context context, FragmentManager fragmentManager) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		goods = new ArrayList<>();
		banners = new ArrayList<>();
		recommends = new ArrayList<>();
		normalGoods = new ArrayList<>();
		this.fragmentManager = fragmentManager;
	}

	/**
	 * A null list keeps the old goods but still rebuilds rows and refreshes the view.
	 */
	public void setGoods(List<PhotoDownloader2> list) {
		if (list != null) {
			goods.clear();
			goods.addAll(list);
		}
		rebuildRows();
		notifyDataSetChanged();
	}

	/**
	 * listType picks which list to replace. "ShopRecommend" feeds the gallery, "ShopNormal" feeds
	 * the paired rows, and any other value changes nothing but still triggers a rebuild.
	 */
	public void setShopList(List<LensInfo> list, String listType) {
		if ("ShopRecommend".equals(listType)) {
			if (list != null) {
				recommends.clear();
				recommends.addAll(list);
			}
		} else if ("ShopNormal".equals(listType)) {
			if (list != null) {
				normalGoods.clear();
				normalGoods.addAll(list);
			}
		}

		rebuildRows();
		notifyDataSetChanged();
	}

	/**
	 * Reads each banner's bitmap reference once, at call time. The carousel shows these references
	 * rather than reading the banners again.
	 */
	public void setBanners(List<PhotoDownloader> list) {
		if (list != null) {
			banners.clear();
			banners.addAll(list);
			bannerBitmaps = new ArrayList<>();
			for (int i = 0; i < banners.size(); i++) {
				bannerBitmaps.add(banners.get(i).getPhoto().getBitmap());
			}
		}
		rebuildRows();
		notifyDataSetChanged();
	}

	/**
	 * One parameter map shared by every analytics call. Each handler clears it before filling it,
	 * so keys from an earlier event are not sent with the next one.
	 */
	private HashMap<String, String> m = new HashMap<String, String>();

	@Override
	public int getCount() {
		// Accounts for the two fixed header positions, banner and gallery.
		int length = 2;
		return rows.size() + length;
	}

	@Override
	public Object getItem(int position) {
		return getRow(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Every branch sets the visibility of all four sections, because a recycled view may still
	 * show the sections of whichever row it last displayed.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ItemViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_mall_shopping_list, null);
			holder = new ItemViewHolder();
			holder.banner = (ConvenientBanner) convertView.findViewById(R.id.bannerview_banner_shopping);
			holder.recommendLayout = (RelativeLayout) convertView.findViewById(R.id.rl_shop_recommend_shopping_item);
			holder.gallery = (Gallery) convertView.findViewById(R.id.gallery_shopping_item);
			holder.titleLayout = (RelativeLayout) convertView.findViewById(R.id.rl_title_mall_shopping_item);
			holder.goodsLayout = (LinearLayout) convertView.findViewById(R.id.ll_mall_shopping_item);
			holder.goodsImage = (ImageView) convertView.findViewById(R.id.iv_mall_shopping_item);
			holder.glasses1Layout = (LinearLayout) convertView.findViewById(R.id.ll_glasses1_mall_shopping_item);
			holder.glasses1Image = (ImageView) convertView.findViewById(R.id.iv_glasses1_mall_shopping_item);
			holder.glasses1Price = (TextView) convertView.findViewById(R.id.tv_price_glasses1_mall_shopping_item);
			holder.glasses1Badge = (ImageView) convertView
					.findViewById(R.id.iv_shidai_glasses1_mall_shopping_item);
			holder.glasses2Layout = (LinearLayout) convertView.findViewById(R.id.ll_glasses2_mall_shopping_item);
			holder.glasses2Image = (ImageView) convertView.findViewById(R.id.iv_glasses2_mall_shopping_item);
			holder.glasses2Price = (TextView) convertView.findViewById(R.id.tv_price_glasses2_mall_shopping_item);
			holder.glasses2Badge = (ImageView) convertView
					.findViewById(R.id.iv_shidai_glasses2_mall_shopping_item);
			holder.glasses3Layout = (LinearLayout) convertView.findViewById(R.id.ll_glasses3_mall_shopping_item);
			holder.glasses3Image = (ImageView) convertView.findViewById(R.id.iv_glasses3_mall_shopping_item);
			holder.glasses3Price = (TextView) convertView.findViewById(R.id.tv_price_glasses3_mall_shopping_item);
			holder.glasses3Badge = (ImageView) convertView
					.findViewById(R.id.iv_shidai_glasses3_mall_shopping_item);
			holder.normalLayout = (RelativeLayout) convertView.findViewById(R.id.rl_shop_normal_shopping_item);
			holder.normalTitleLayout = (RelativeLayout) convertView
					.findViewById(R.id.rl_title_shop_normal_shopping_item);
			holder.normalImage1 = (RoundedRectangleImageView) convertView
					.findViewById(R.id.iv_shop_normal_1_shopping_item);
			holder.normalImage2 = (RoundedRectangleImageView) convertView
					.findViewById(R.id.iv_shop_normal_2_shopping_item);
			// The holder is stored in the view's tag, so a recycled view skips the findViewById
			// lookups.
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		if (position == 0) {// 渲染banners
			// With no banners, every section is hidden and the header collapses.
			if (banners != null && banners.size() != 0) {
				// 显示banners
				holder.banner.setVisibility(View.VISIBLE);
				holder.recommendLayout.setVisibility(View.GONE);
				holder.goodsLayout.setVisibility(View.GONE);
				holder.normalLayout.setVisibility(View.GONE);

				// 默认图占位
				int width = this.context.getResources().getDisplayMetrics().widthPixels;
				// The banner placeholder is half the screen width tall, for example 540 px on a
				// 1080 px screen.
				int height = width / 2;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						width, height);
				holder.banner.setLayoutParams(layoutParams);

				// Pages, indicator and click handler are set again on every bind of position 0,
				// using bannerBitmaps in banner order.
				holder.banner.setPages(new CBViewHolderCreator<BannerImageHolder>() {
					@Override
					public BannerImageHolder createHolder() {
						return new BannerImageHolder();
					}
				}, bannerBitmaps).setPageIndicator(
						new int[]{R.drawable.ic_page_indicator,
								R.drawable.ic_page_indicator_focused})
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(int position) {
								HoloUtils.reportUmengEvent(context, "mall_banner", null);
								// 链接中带有 tryon= 时，取其后的眼镜id进行试戴
								String id = "";
								String url = banners.get(position).getDirectory();
								if (url.indexOf("tryon=") != -1) {
									id = url.substring(url.indexOf("tryon=") + "tryon=".length());
								}

								// Without a try-on id, the banner's directory is opened as a web
								// page.
								if (id == null || id.isEmpty()) {
									Intent intent = new Intent(context, ShowWebActivity.class);
									intent.putExtra("url", banners.get(position).getDirectory());
									intent.putExtra("title", "商品详情");
									context.startActivity(intent);
								} else {
									if (listener != null) {
										listener.onResult(id);
									}
								}
							}
						});
				// The carousel turns automatically every 4000 ms.
				holder.banner.startTurning(4000L);
			} else {
				holder.banner.setVisibility(View.GONE);
				holder.recommendLayout.setVisibility(View.GONE);
				holder.goodsLayout.setVisibility(View.GONE);
				holder.normalLayout.setVisibility(View.GONE);
			}
		} else if (position == 1) {
			// The gallery is shown only when both recommends and normalGoods are non-empty;
			// otherwise the header collapses.
			if (recommends != null && recommends.size() != 0 && normalGoods.size() != 0) {
				holder.banner.setVisibility(View.GONE);
				holder.recommendLayout.setVisibility(View.VISIBLE);
				holder.goodsLayout.setVisibility(View.GONE);
				holder.normalLayout.setVisibility(View.GONE);
				holder.gallery.setVisibility(View.VISIBLE);

				DisplayMetrics dm = context.getResources().getDisplayMetrics();
				int width = dm.widthPixels;
				// Keeps a 41:23 aspect ratio, for example 1080 * 23 / 41 = 605 px tall.
				int height = width * 23 / 41;

				RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
						width, height);
				layoutParams.setMargins(0, HoloUtils.dpToPx(context, 50.0F), 0, 0);
				holder.gallery.setLayoutParams(layoutParams);

				// A negative margin of a fifth of the screen width makes neighbouring pages
				// overlap and peek in from the sides. An offscreen limit of 2 keeps two pages
				// alive on each side.
				holder.gallery.setPageMargin(-dm.widthPixels / 5);
				holder.gallery.setOffscreenPageLimit(2);
				holder.gallery.setPageTransformer(true, new ViewPager.PageTransformer() {
					@Override
					public void transformPage(View page, float positionOffset) {
						// Pages outside [-1, 1] keep whatever scale they last had.
						if (positionOffset < -1) { // [-Infinity,-1)
							// This page is way off-screen to the left.
						} else if (positionOffset <= 1) { // [-1,1]
							// Modify the default slide transition to shrink the page as
							// well
							if (positionOffset < 0) {
								// Offsets are clamped to ±0.1, so the scale stays between 0.7 and
								// 0.8. For example, offset -0.05 gives 0.75, offset 0.5 is clamped
								// to 0.1 and gives 0.7, and the centred page at 0 gives 0.8.
								if (positionOffset < -0.1f) {
									positionOffset = -0.1f;
								}
								page.setScaleY(0.8f + positionOffset);
								page.setScaleX(0.8f + positionOffset);
							} else {
								if (positionOffset > 0.1) {
									positionOffset = 0.1f;
								}
								page.setScaleY(0.8f - positionOffset);
								page.setScaleX(0.8f - positionOffset);
							}
						}
					}
				});

				// Setting the adapter to null and back makes the recycled ViewPager rebuild its
				// pages. Item 2 is the first real recommendation, because indices 0 and 1 are
				// padding copies.
				if (galleryAdapter != null) {
					holder.gallery.setAdapter(null);
					holder.gallery.setAdapter(galleryAdapter);

					holder.gallery.setCurrentItem(2, false);
					if (!holder.gallery.isAutoScrolling()) {
						holder.gallery.startAutoScrollDefault();
					}
				} else if (galleryAdapter == null) {
					// Builds padding, then the real items, then padding. For recommends [A,B,C]
					// the pages are [B,C,A,B,C,A,B]; a single item [A] gives five A pages. This
					// gives the first and last real pages a neighbour on each side.
					galleryAdapter = new GalleryPagerAdapter(context, fragmentManager);
					holder.gallery.setAdapter(galleryAdapter);

					// 增加 无限 item
					if (recommends.size() > 1) {
						galleryAdapter.addFragment(GalleryFragment.newInstance(context, recommends.get(recommends.size() - 2)));
						galleryAdapter.addFragment(GalleryFragment.newInstance(context, recommends.get(recommends.size() - 1)));
					} else {
						galleryAdapter.addFragment(GalleryFragment.newInstance(context, recommends.get(0)));
						galleryAdapter.addFragment(GalleryFragment.newInstance(context, recommends.get(0)));
					}

					// 增加商品 item
					for (int i = 0; i < recommends.size(); i++) {
						GalleryFragment fragment = GalleryFragment.newInstance(context, recommends.get(i));
						galleryAdapter.addFragment(fragment);
					}

					// 增加 无限 item
					if (recommends.size() > 1) {
						galleryAdapter.addFragment(GalleryFragment.newInstance(context, recommends.get(0)));
						galleryAdapter.addFragment(GalleryFragment.newInstance(context, recommends.get(1)));
					} else {
						galleryAdapter.addFragment(GalleryFragment.newInstance(context, recommends.get(0)));
						galleryAdapter.addFragment(GalleryFragment.newInstance(context, recommends.get(0)));
					}

					holder.gallery.startAutoScrollDefault();
				}
			} else {
				holder.banner.setVisibility(View.GONE);
				holder.recommendLayout.setVisibility(View.GONE);
				holder.goodsLayout.setVisibility(View.GONE);
				holder.normalLayout.setVisibility(View.GONE);
			}
		} else if (getRow(position).goods != null) {
			holder.banner.setVisibility(View.GONE);
			holder.recommendLayout.setVisibility(View.GONE);
			holder.goodsLayout.setVisibility(View.VISIBLE);
			holder.normalLayout.setVisibility(View.GONE);

			// Only the first goods row, at position 2, shows the section title.
			if (position == 2) {
				holder.titleLayout.setVisibility(View.VISIBLE);
			} else {
				holder.titleLayout.setVisibility(View.GONE);
			}

			// 商品信息

			// 商品海报
			PhotoDownloader2 goodsData = getRow(position).goods;
			if (goodsData.getPhoto() != null && goodsData.getPhoto().getBitmap() != null) {
				// 大图
				int width = this.context.getResources().getDisplayMetrics().widthPixels;
				// The poster is sized to the screen width and 4/15 of it in height, for example
				// 1080 * 4 / 15 = 288 px.
				int height = width * 4 / 15;
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						width, height);
				holder.goodsImage.setLayoutParams(layoutParams);
				holder.goodsImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				holder.goodsImage.setImageBitmap(goodsData.getPhoto().getBitmap());
			} else {
				holder.goodsImage.setImageDrawable(null);
			}

			// There are three fixed product slots. A slot whose index is beyond the item list is
			// made INVISIBLE, so the layout keeps its space.
			if (goodsData.getItemList() != null) {
				// g is reused across the slots. When a slot's index is out of range, g still
				// refers to the previous item, and the hidden slot is filled with that item's
				// price and image.
				GlassResourceManager g = null;
				if (goodsData.getItemList().size() > 0) {
					g = goodsData.getItemList().get(0);
					holder.glasses1Layout.setVisibility(View.VISIBLE);
				} else {
					holder.glasses1Layout.setVisibility(View.INVISIBLE);
				}
				if (g != null) {
					// 商品价格
					holder.glasses1Price.setText("¥" + TextHelper.formatMoney(g.getVersion()));
					// 商品图片

					if (g.getPhoto() == null) {
						g.setPhoto(new Photo());
					}

					if (g.getPhoto().getBitmap() == null) {
						Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_photo_loading);
						g.getPhoto().setBitmap(bitmap);
					}
					holder.glasses1Image.setImageBitmap(g.getPhoto().getBitmap());
				}
				if (goodsData.getItemList().size() > 1) {
					g = goodsData.getItemList().get(1);
					holder.glasses2Layout.setVisibility(View.VISIBLE);
				} else {
					holder.glasses2Layout.setVisibility(View.INVISIBLE);
				}
				if (g != null) {
					// 商品价格
					holder.glasses2Price.setText("¥" + TextHelper.formatMoney(g.getVersion()));
					// 商品图片
					if (g.getPhoto() == null) {
						g.setPhoto(new Photo());
					}

					if (g.getPhoto().getBitmap() == null) {
						Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_photo_loading);
						g.getPhoto().setBitmap(bitmap);
					}
					holder.glasses2Image.setImageBitmap(g.getPhoto().getBitmap());
				}
				if (goodsData.getItemList().size() > 2) {
					g = goodsData.getItemList().get(2);
					holder.glasses3Layout.setVisibility(View.VISIBLE);
				} else {
					holder.glasses3Layout.setVisibility(View.INVISIBLE);
				}
				if (g != null) {
					// 商品价格
					holder.glasses3Price.setText("¥" + TextHelper.formatMoney(g.getVersion()));
					// 商品图片
					if (g.getPhoto() == null) {
						g.setPhoto(new Photo());
					}

					if (g.getPhoto().getBitmap() == null) {
						Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(),
								R.drawable.ic_photo_loading);
						g.getPhoto().setBitmap(bitmap);
					}
					holder.glasses3Image.setImageBitmap(g.getPhoto().getBitmap());
				}
			}

			// Passes an index into goods, not a list position. position - 2 works because the
			// goods rows come first in rows.
			bindGoodsClicks(holder, position - 2);

		} else if (getRow(position).normalItems != null) {
			holder.banner.setVisibility(View.GONE);
			holder.recommendLayout.setVisibility(View.GONE);
			holder.goodsLayout.setVisibility(View.GONE);
			holder.normalLayout.setVisibility(View.VISIBLE);

			// The row whose index equals goods.size() is the first normal row, and it alone shows
			// the normal-section title.
			if (position - 2 == goods.size()) {
				holder.normalTitleLayout.setVisibility(View.VISIBLE);
			} else {
				holder.normalTitleLayout.setVisibility(View.GONE);
			}

			if (getRow(position).normalItems.size() != 0) {
				// Sets the placeholder before loading, so a recycled view does not show the
				// previous row's picture while the new one loads.
				holder.normalImage1.setImageResource(R.mipmap.shop_b_list_loading_pic);
				String imgUrl = getRow(position).normalItems.get(0).getMaterial();
				// Cancels the task this holder started for an earlier row, so its late result
				// cannot land in the reused image view.
				if (holder.loader1 != null) {
					if (!holder.loader1.isCancelled()) {
						holder.loader1.cancel();
					}
				}
				holder.normalImage1.setTag(R.id.tag_bitmap_is_loading, true);
				final ItemViewHolder viewHolder = holder;
				holder.loader1 = ImageLoader.load(context, imgUrl, Constants.IMAGE_CACHE_DIR,
						new BitmapLoadCallback() {
							// The callback is posted through runOnUiThread before it touches the
							// view, which requires the adapter's context to be an Activity.
							@Override
							public void onBitmapLoaded(final Bitmap bitmap) {
								((Activity) MallShoppingAdapter.this.context)
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												viewHolder.normalImage1.setImageBitmap(bitmap);
											}
										});
							}
						});
				// Sizes the image to the pixel dimensions of the placeholder bitmap, which is
				// decoded again on every bind.
				int width = BitmapFactory.decodeResource(
						context.getResources(), R.mipmap.shop_b_list_loading_pic)
						.getWidth();
				int height = BitmapFactory.decodeResource(
						context.getResources(), R.mipmap.shop_b_list_loading_pic)
						.getHeight();
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						width, height);
				holder.normalImage1.setLayoutParams(layoutParams);
				// The click handler looks up the row at click time through the captured position.
				// Extras come from the LensInfo getters: filter from getName, displayName from
				// getCoating, headerImage from getSize and headerContent from getTempleLength.
				holder.normalImage1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ShoppingListActivity.class);
						intent.putExtra("filter", getRow(position).normalItems.get(0).getName());
						intent.putExtra("displayName",
								getRow(position).normalItems.get(0).getCoating());
						intent.putExtra("isFilter", false);
						intent.putExtra("isShop", true);
						intent.putExtra("headerImage",
								getRow(position).normalItems.get(0).getSize());
						intent.putExtra("headerContent",
								getRow(position).normalItems.get(0).getTempleLength());
						context.startActivity(intent);
					}
				});
			} else {
				holder.normalImage1.setVisibility(View.INVISIBLE);
			}

			if (getRow(position).normalItems.size() > 1) {
				// Made visible again because a recycled view may have come from a one-item row
				// where this slot was hidden.
				holder.normalImage2.setVisibility(View.VISIBLE);
				holder.normalImage2.setImageResource(R.mipmap.shop_b_list_loading_pic);
				String imgUrl = getRow(position).normalItems.get(1).getMaterial();
				if (holder.loader2 != null) {
					if (!holder.loader2.isCancelled()) {
						holder.loader2.cancel();
					}
				}
				holder.normalImage2.setTag(R.id.tag_bitmap_is_loading, true);
				final ItemViewHolder viewHolder = holder;
				holder.loader2 = ImageLoader.load(context, imgUrl, Constants.IMAGE_CACHE_DIR,
						new BitmapLoadCallback() {
							@Override
							public void onBitmapLoaded(final Bitmap bitmap) {
								((Activity) MallShoppingAdapter.this.context)
										.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												viewHolder.normalImage2.setImageBitmap(bitmap);
											}
										});
							}
						});
				int width = BitmapFactory.decodeResource(
						context.getResources(), R.mipmap.shop_b_list_loading_pic)
						.getWidth();
				int height = BitmapFactory.decodeResource(
						context.getResources(), R.mipmap.shop_b_list_loading_pic)
						.getHeight();
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
						width, height);
				// Leaves a 6 dp gap on the left and 3 dp on the right of the second image.
				layoutParams.setMargins(HoloUtils.dpToPx(context, 6.0F), 0,
						HoloUtils.dpToPx(context, 3.0F), 0);
				holder.normalImage2.setLayoutParams(layoutParams);
				holder.normalImage2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ShoppingListActivity.class);
						intent.putExtra("filter", getRow(position).normalItems.get(1).getName());
						intent.putExtra("displayName",
								getRow(position).normalItems.get(1).getCoating());
						intent.putExtra("isFilter", false);
						intent.putExtra("isShop", true);
						intent.putExtra("headerImage",
								getRow(position).normalItems.get(1).getSize());
						intent.putExtra("headerContent",
								getRow(position).normalItems.get(1).getTempleLength());
						context.startActivity(intent);
					}
				});
			} else {
				holder.normalImage2.setVisibility(View.INVISIBLE);
			}
		}

		View bottom = convertView.findViewById(R.id.view_bottom_empty_shopping_item);
		// Only the last position shows the bottom spacer. For example, 6 rows give getCount 8, so
		// position 7 shows it.
		if (position == (getCount() - 1)) {
			bottom.setVisibility(View.VISIBLE);
		} else {
			bottom.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Here position is an index into goods. Handlers are replaced on every bind and read goods
	 * again at click time, so they act on the current list contents.
	 */
	private void bindGoodsClicks(ItemViewHolder holder, final int position) {
		// 专题海报
		holder.goodsImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m.clear();
				// The topic reported and sent as the filter is the goods entry's getLocalPath.
				// isShop is false here, while normal-item clicks pass true.
				m.put("topic", goods.get(position).getLocalPath());
				HoloUtils.reportUmengEvent(context, "mall_goods_type", m);
				// 跳转到标签列表
				Intent intent = new Intent(context, ShoppingListActivity.class);
				intent.putExtra("filter", goods.get(position).getLocalPath());
				intent.putExtra("isFilter", false);
				intent.putExtra("isShop", false);
				context.startActivity(intent);
			}
		});

		// 点击查看眼镜
		holder.glasses1Image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShowWebActivity.class);
				intent.putExtra("title", "商品详情");
				// Each glasses image opens the URL from that slot item's getSubtitle in the web
				// view.
				intent.putExtra("url", goods.get(position).getItemList().get(0).getSubtitle());
				context.startActivity(intent);

				m.clear();
				m.put("from", "商品首页");
				HoloUtils.reportUmengEvent(context, "goods_buy_from", m);
			}
		});

		// 点击查看眼镜
		holder.glasses2Image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShowWebActivity.class);
				intent.putExtra("title", "商品详情");
				intent.putExtra("url", goods.get(position).getItemList().get(1).getSubtitle());
				context.startActivity(intent);

				m.clear();
				m.put("from", "商品首页");
				HoloUtils.reportUmengEvent(context, "goods_buy_from", m);
			}
		});

		// 点击查看眼镜
		holder.glasses3Image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, ShowWebActivity.class);
				intent.putExtra("title", "商品详情");
				intent.putExtra("url", goods.get(position).getItemList().get(2).getSubtitle());
				context.startActivity(intent);

				m.clear();
				m.put("from", "商品首页");
				HoloUtils.reportUmengEvent(context, "goods_buy_from", m);
			}
		});

		// 试戴
		holder.glasses1Badge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到眼镜试戴
				String id = goods.get(position).getItemList().get(0).getGlassId();
				if (listener != null) {
					listener.onResult(id);
				}
			}
		});

		// 试戴
		holder.glasses2Badge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到眼镜试戴
				String id = goods.get(position).getItemList().get(1).getGlassId();
				if (listener != null) {
					listener.onResult(id);
				}
			}
		});
		// 试戴
		holder.glasses3Badge.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转到眼镜试戴
				String id = goods.get(position).getItemList().get(2).getGlassId();
				if (listener != null) {
					listener.onResult(id);
				}
			}
		});

	}

	/**
	 * Caches the views of the shared row layout for every section. loader1 and loader2 hold the
	 * pending image tasks so getView can cancel them when the view is rebound.
	 */
	private class ItemViewHolder {
		// banner
		ConvenientBanner banner;
		// 推荐
		RelativeLayout recommendLayout;
		Gallery gallery;
		// 商品
		RelativeLayout titleLayout;
		LinearLayout goodsLayout;
		ImageView goodsImage;
		LinearLayout glasses1Layout;
		ImageView glasses1Image;
		TextView glasses1Price;
		LinearLayout glasses2Layout;
		ImageView glasses2Image;
		TextView glasses2Price;
		LinearLayout glasses3Layout;
		ImageView glasses3Image;
		TextView glasses3Price;
		ImageView glasses1Badge, glasses2Badge, glasses3Badge;
		// 产品分类
		RelativeLayout normalLayout;
		RelativeLayout normalTitleLayout;
		RoundedRectangleImageView normalImage1;
		ImageLoader.ImageTask loader1;
		RoundedRectangleImageView normalImage2;
		ImageLoader.ImageTask loader2;
	}
}
