/*
 * Shows the user's medal counts and reward balance, lets them exchange a gold, silver or bronze
 * medal for cash, request a withdrawal that comes back as a QR image, and share a watermarked
 * screenshot of the page. onCreate builds the share sheet, binds the views, then fires a balance
 * request. Every network call goes through PaymentRequestTask, which posts a copy of requestParams
 * on a worker thread and hands the result to handleResponse on the UI thread, branching on the
 * action string. The counts and balance are first filled from the balance response, then adjusted
 * locally after each successful exchange, which also writes the new count to the current user and
 * to preferences.
 */
package com.mirovio.holo.holo.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.share.ShareHelper;
import com.mirovio.holo.holo.helper.share.SocialConfig;
import com.mirovio.holo.holo.wxapi.WXEntryActivity;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PersonalDepositActivity extends BaseActivity implements View.OnClickListener{

	private TextView backToWeixinButton,goldNumberText,silverNumberText,bronzeNumberText,rewardMoneyText,qvSaveButton,activityText;
	private ImageView goldMedalButton,silverMedalButton,bronzeMedalButton,backButton,qvImageView,shareButton;
	/**
	 * qvBitmap is written on the task's worker thread in requestInBackground and read later on the
	 * UI thread in handleResponse and saveQrImage; screenshotBitmap is replaced on every share
	 * click.
	 */
	private Bitmap qvBitmap = null,screenshotBitmap;
	/**
	 * Filled from the balance response; a count of 0 blocks the matching exchange click before any
	 * request is sent.
	 */
	private int goldCount,silverCount,bronzeCount;
	/**
	 * Balance shown in rewardMoneyText; withdrawal is refused below 10, and exchanges add to it,
	 * rounded to two decimals.
	 */
	private float amount;
	
	/**
	 * Shared by every request: each click fills it, the task keeps its own copy of the map,
	 * and handleResponse clears it after a handled response. An early return or a caught exception
	 * skips the clear, so keys such as Medal stay until overwritten.
	 */
	private Map<String, String> requestParams = new HashMap<String, String>();
	/**
	 * These strings double as the task's requestType tags, compared with equals in
	 * requestInBackground and handleResponse to pick the request and response handling;
	 * pendingMedalType is set by the medal clicks just before a task is built.
	 */
	private String moneyNumberAction = "getMoneyNumber",exchangeAction = "exchangeMedal",
			depositAction = "depositFromWeixin",pendingMedalType;
	
	private RelativeLayout titleLayout;
	private Dialog qvDialog,shareDialog;
	private ScrollView scrollView;
	private ShareHelper shareHelper;
	
	/**
	 * Sends the initial balance request; its response fills the counts and amount, so the text
	 * views looked up in initViews must exist before it returns.
	 */
	private void initDialog() {
	        requestParams.put("UserNumber", WaoApplication.currentUser.getMobile());
	        new PaymentRequestTask(requestParams, moneyNumberAction)
	            .execute(new String[]{AppConstants.SERVER_URL + AppConstants.GET_MONEY_NUMBER_PATH});     
	}
	private void initViews() {
		scrollView = (ScrollView) findViewById(R.id.sv_personal_deposit);
		
		backButton = (ImageView) findViewById(R.id.iv_personal_center_deposit_back);
		shareButton = (ImageView) findViewById(R.id.iv_personal_center_deposit_shara);
		activityText = (TextView) findViewById(R.id.tv_personal_center_deposit_activity_text);
		rewardMoneyText = (TextView) findViewById(R.id.tv_personal_center_deposit_reward_plate_money);
		backToWeixinButton = (TextView) findViewById(R.id.tv_personal_center_deposit_back_to_weixin);
		goldNumberText = (TextView) findViewById(R.id.tv_personal_center_deposit_remain_gold_number);
		silverNumberText = (TextView) findViewById(R.id.tv_personal_center_deposit_remain_silver_number);
		bronzeNumberText = (TextView) findViewById(R.id.tv_personal_center_deposit_remain_bronze_number);
		
		goldMedalButton = (ImageView) findViewById(R.id.iv_personal_center_deposit_exchange_gold_medal);
		silverMedalButton = (ImageView) findViewById(R.id.iv_personal_center_deposit_exchange_silver_medal);
		bronzeMedalButton = (ImageView) findViewById(R.id.iv_personal_center_deposit_exchange_bronze_medal);
		
		//二维码dialog
		qvDialog = new Dialog(this, R.style.dialog_share);
		qvDialog.setContentView(R.layout.dialog_qv_layout);
		qvImageView = (ImageView) qvDialog.findViewById(R.id.iv_deposit_show_qv);
		qvSaveButton = (TextView) qvDialog.findViewById(R.id.tv_deposit_show_qv_save);
		
		backButton.setOnClickListener(this);
		qvSaveButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);
		backToWeixinButton.setOnClickListener(this);
		goldMedalButton.setOnClickListener(this);
		silverMedalButton.setOnClickListener(this);
		bronzeMedalButton.setOnClickListener(this);	
	}
	
	//初始化分享dialog
	private void initShareDialog(){
		shareHelper = new ShareHelper(this);
		shareDialog = new Dialog(this, R.style.dialog_share);
		shareDialog.setContentView(R.layout.dialog_share_playing);
		Window window = shareDialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.ActionSheetDialogAnimation);
		window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(params);
		
		ImageView weChatButton = (ImageView) shareDialog.findViewById(R.id.iv_friend_circle_share_dialog);
		ImageView scanQvButton = (ImageView) shareDialog.findViewById(R.id.iv_wechat_share_dialog);
		ImageView qqZoneButton = (ImageView) shareDialog.findViewById(R.id.iv_qq_zone_share_dialog);
		ImageView qqButton = (ImageView) shareDialog.findViewById(R.id.iv_qq_share_dialog);
		ImageView weiboButton = (ImageView) shareDialog.findViewById(R.id.iv_weibo_share_dialog);
		
		weChatButton.setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				captureScrollView(scrollView); 
				if (screenshotBitmap != null) {
					// The watermark is decoded and copied as a mutable ARGB_8888 bitmap on each
					// click; the watermarked result replaces screenshotBitmap until the next
					// capture.
					Bitmap watermark = BitmapFactory.decodeResource(
							getResources(), R.raw.maskimage).copy(Bitmap.Config.ARGB_8888, true); 					
					screenshotBitmap = HoloUtils.addWatermark(screenshotBitmap, watermark);
					shareHelper.shareToWeChat(0, 
							SocialConfig.weixinShareImageKey, screenshotBitmap, null,
							null, null);
				}
				// The callback is registered through WXEntryActivity even when the capture failed;
				// only the exact result "WXShareSuccess" produces a toast, and any other result is
				// silent.
				WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {                   
					@Override
					public void onResult(String result) {
						if ("WXShareSuccess".equals(result)) {
							Toast.makeText(PersonalDepositActivity.this, "分享成功", 
									Toast.LENGTH_SHORT).show();
						}
					}
				});   
			}
		});
		scanQvButton.setOnClickListener(new View.OnClickListener() {          
			@Override
			public void onClick(View v) {
				captureScrollView(scrollView);
				if (screenshotBitmap != null) {
					Bitmap watermark = BitmapFactory.decodeResource(
							getResources(), R.raw.maskimage).copy(Bitmap.Config.ARGB_8888, true);
					screenshotBitmap = HoloUtils.addWatermark(screenshotBitmap, watermark);
					shareHelper.shareToWeChat(1,
							SocialConfig.weixinShareImageKey, screenshotBitmap, null,
							null, null);
				}
				WXEntryActivity.setShareCallback(new WXEntryActivity.ShareCallback() {                   
					@Override
					public void onResult(String result) {
						if ("WXShareSuccess".equals(result)) {
							Toast.makeText(PersonalDepositActivity.this, "分享成功", 
									Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});
		// All three callbacks are empty, so QQ share success, error and cancel give the user no
		// feedback.
		IUiListener qqShareListener = 
				new IUiListener() {		
			@Override
			public void onComplete(Object arg0) {}	
			@Override
			public void onError(UiError arg0) {}		
			@Override
			public void onCancel() {}
		};
		qqZoneButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				captureScrollView(scrollView);
				if (screenshotBitmap != null) {
					Bitmap watermark = BitmapFactory.decodeResource(
							getResources(), R.raw.maskimage).copy(Bitmap.Config.ARGB_8888, true);
					screenshotBitmap = HoloUtils.addWatermark(screenshotBitmap, watermark);
					// The QQ Zone and QQ buttons make the same shareToQQ call apart from the
					// boolean argument, true here and false below.
					shareHelper.shareToQQ(getString(R.string.shara_to_qq_title),
							getString(R.string.shara_to_qq_content), 
							"http://share.example", screenshotBitmap, qqShareListener, true, SocialConfig.qqShareImageKey);
				}	
			}
		});
		qqButton.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				captureScrollView(scrollView);
				if (screenshotBitmap != null) {
					Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.raw.maskimage).copy(Bitmap.Config.ARGB_8888, true);
					// Unlike the other buttons, this keeps the watermarked copy in a local and
					// leaves screenshotBitmap unmarked.
					Bitmap watermarkedBitmap = HoloUtils.addWatermark(screenshotBitmap, watermark); 
					shareHelper.shareToQQ(getString(R.string.shara_to_qq_title),
							getString(R.string.shara_to_qq_content), 
							"http://share.example", watermarkedBitmap, qqShareListener, false, SocialConfig.qqShareImageKey);
				}
			}
		});
		WeiboAuthListener weiBoshareListener = new WeiboAuthListener() {	
			@Override
			public void onWeiboException(WeiboException e) {
				e.printStackTrace(); 
				Toast.makeText(PersonalDepositActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onCancel() {
				Toast.makeText(PersonalDepositActivity.this, "分享被取消", Toast.LENGTH_SHORT).show();
			}
			@Override
			public void onComplete(Bundle arg0) {
				Toast.makeText(PersonalDepositActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
				
			}
		};
		weiboButton.setOnClickListener(new View.OnClickListener() {           
			@Override
			public void onClick(View v) {
				   captureScrollView(scrollView);
		            if (screenshotBitmap != null) {
		            	Bitmap originalBitmap = screenshotBitmap;
		            	Bitmap watermark = BitmapFactory.decodeResource(getResources(), 
		            			R.raw.maskimage).copy(Bitmap.Config.ARGB_8888, true);
		            	// The watermark variable is reused to hold the combined image, which is
		            	// what gets shared.
		            	watermark = HoloUtils.addWatermark(screenshotBitmap, watermark);
		            		            	       	
		            	shareHelper.shareToWeibo(SocialConfig.weiboShareImageKey, watermark, null,
		            			"", getString(R.string.shara_to_qq_content), weiBoshareListener);
		            }
			}
		});
	}
	/**
	 * Saves whatever the last withdrawal response decoded; the save button lives in the QR dialog,
	 * which is only shown when that bitmap is non-null.
	 */
	private void saveQrImage(){
		HoloUtils.saveBitmapToGallery(qvBitmap,this);
	}
	//请求提现
	private void requestDepositFromWeixin() {
        // Without a connection only a toast is shown, so requestParams keeps the values the click
        // just put in.
        if (ApiClient.isNetworkAvailable(this)) {
            new PaymentRequestTask(requestParams, depositAction)
                .execute(new String[]{AppConstants.SERVER_URL + AppConstants.DEPOSIT_FROM_WEIXIN_PATH});
        } else {
            Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
        }
    }
	//请求兑换奖牌
	private void requestExchangeMedal(){
		if (ApiClient.isNetworkAvailable(this)) {
			new PaymentRequestTask(requestParams, exchangeAction)
                .execute(new String[]{AppConstants.SERVER_URL + AppConstants.EXCHANGE_MEDAL_PATH});
		}else {
			Toast.makeText(this, "请检查网络连接", Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Runs only after an exchange reported a positive amount; lowers the chosen count by one, then
	 * updates the label, the current user and the stored preference so all three agree. Example:
	 * gold 3 becomes 2 in the text, on the user and under GOLD_NUMBER_KEY.
	 */
	private void decrementMedalCount(){
		switch (pendingMedalType) {
		case "gold":
			goldCount--;
			goldNumberText.setText(goldCount +"");
			WaoApplication.currentUser.setGoldNumber(goldCount);
			HoloUtils.putPreferenceValue(this, AppConstants.PREFS_SECTION, AppConstants.PREFS_NAME, AppConstants.GOLD_NUMBER_KEY, goldCount +"", false, goldCount, 0L);
			break;
		case "silver":
			silverCount--;
			silverNumberText.setText(silverCount+"");
			WaoApplication.currentUser.setSilverNumber(silverCount);
			HoloUtils.putPreferenceValue(this, AppConstants.PREFS_SECTION, AppConstants.PREFS_NAME, AppConstants.SILVER_NUMBER_KEY, silverCount +"", false, silverCount, 0L);
			break;
		case "bronze":
			bronzeCount--;
			bronzeNumberText.setText(bronzeCount+"");
			WaoApplication.currentUser.setBronzeNumber(bronzeCount);
			HoloUtils.putPreferenceValue(this, AppConstants.PREFS_SECTION, AppConstants.PREFS_NAME, AppConstants.BRONZE_NUMBER_KEY, bronzeCount +"", false, bronzeCount, 0L);
			break;
		default:
			break;
		}
		
	}

	/**
	 * Renders the whole scroll content, not just the visible part, into a bitmap and stores a
	 * downsampled copy in screenshotBitmap.
	 */
	public void captureScrollView(ScrollView scrollView) {
	    int h = 0;
	    for (int i = 0; i < scrollView.getChildCount(); i++) {
	        // h ends as the height of the last child; a ScrollView normally holds one child, so
	        // this is that child's full scrolled height.
	        h = scrollView.getChildAt(i).getHeight();
	        // A white background keeps areas with no background from coming out black in the
	        // capture, which has no alpha channel.
	        scrollView.getChildAt(i).setBackgroundColor(Color.parseColor("#ffffff"));
	    }
	    // 创建对应大小的bitmap  
	    Bitmap bitmap = Bitmap.createBitmap(scrollView.getWidth(), h, Bitmap.Config.RGB_565); 
	    scrollView.draw(new Canvas(bitmap));
	    // The raw capture is scaled against the screen's width and real height before sharing; the
	    // last argument is passed through unchanged.
	    screenshotBitmap = HoloUtils.decodeSampledBitmap(bitmap, HoloUtils.getScreenWidth(this),
	    		HoloUtils.getRealScreenSize(this).y, 30);
	}
	@Override
	public void onClick(View v) {         
		switch (v.getId()) {
		case R.id.tv_personal_center_deposit_back_to_weixin:
			// Example: a balance of 9.5 shows the refusal dialog and sends nothing; 10 or more
			// posts the withdrawal.
			if (amount < 10) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage("对不起，提现金额小于10元，无法提现")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			}else {			    		       		       			     			    
	        	requestParams.put("UserNumber", WaoApplication.currentUser.getMobile());
	            // The amount sent is the label text rather than the float field; the two match
	            // because the label is only set from amount.
	            requestParams.put("Amount", "" + rewardMoneyText.getText());	        
	            requestDepositFromWeixin();   
			}			
			break;
		case R.id.tv_deposit_show_qv_save:
			saveQrImage();
			// The toast is shown without checking what saveBitmapToGallery did.
			Toast.makeText(PersonalDepositActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
			qvDialog.cancel();
			break;
		case R.id.iv_personal_center_deposit_shara:
			shareDialog.show();
			break;
		case R.id.iv_personal_center_deposit_back:
			finish();
			break;
		case R.id.iv_personal_center_deposit_exchange_gold_medal:
			if (goldCount == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				                    .setMessage("对不起，你的奖牌数不足")
				                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
				                });
				builder.setCancelable(false);
				builder.create().show();
			}else {          
	        	requestParams.put("UserNumber", WaoApplication.currentUser.getMobile());
	            // The server gets medal code 1 for gold, 2 for silver and 3 for bronze;
	            // pendingMedalType must be set before requestExchangeMedal, because the task reads
	            // it when it is constructed.
	            requestParams.put("Medal", 1+"");   
	            pendingMedalType = "gold";
	            requestExchangeMedal();   
			}           
			break;
		case R.id.iv_personal_center_deposit_exchange_silver_medal:
			if (silverCount == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage("对不起，你的奖牌数不足")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			}else {
				requestParams.put("UserNumber", WaoApplication.currentUser.getMobile());
	            requestParams.put("Medal", 2+"");  
	            pendingMedalType = "silver"; 
	            requestExchangeMedal();   
			}	           
			break;
		case R.id.iv_personal_center_deposit_exchange_bronze_medal:
			if (bronzeCount == 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage("对不起，你的奖牌数不足")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.setCancelable(false);
				builder.create().show();
			}else {
				requestParams.put("UserNumber", WaoApplication.currentUser.getMobile());
	            requestParams.put("Medal", 3+"");  
	            pendingMedalType = "bronze";
	            requestExchangeMedal();   
			}	            
			break;
		default:
			// Each view registered in initViews has its own case, so this runs only for other
			// views passed to this listener.
			shareDialog.cancel();
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// From API 19 the status bar is made translucent, so content draws beneath it; the title
		// bar below is made taller by the status bar height to make room.
		if (Build.VERSION.SDK_INT >= 19) { 
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		}
		setContentView(R.layout.activity_personal_deposit);
		titleLayout = (RelativeLayout) findViewById(R.id.rl_personal_center_deposit_title);
		// Height example: 50dp on a 3x screen is 150px, plus a 72px status bar gives 222px.
		titleLayout.setLayoutParams(new RelativeLayout.LayoutParams(
				HoloUtils.dpToPx(this, HoloUtils.getScreenWidth(this)), 
				HoloUtils.dpToPx(this, 50.0F) + HoloUtils.getStatusBarHeight(this)));
		// The share dialog is built first and the views second; initDialog comes last so the
		// balance response finds the labels it updates.
		initShareDialog();
		initViews();
		initDialog();
	}
	/**
	 * One-shot AsyncTask that posts a snapshot of the given params to the URL passed to execute
	 * and routes the result to handleResponse by requestType. Withdrawal requests decode the
	 * response body as an image into qvBitmap and return null; the other actions return the body
	 * text. Exchange tasks keep the medal type that was pending when they were created, so a later
	 * medal click cannot change which count this response decrements.
	 */
	private class  PaymentRequestTask extends AsyncTask{
		private String requestType = null;
		private Map<String, String> params = new HashMap<String,String>();
		ApiClient.ApiResponse response = null;
		/**
		 * Field initializers run at construction, so this captures pendingMedalType as set by the
		 * click that created this task.
		 */
		private String medalType = pendingMedalType;
		
		public PaymentRequestTask(Map<String, String> params,String type){
			if(type!=null){
				requestType = type;	
			}
			// Copying decouples the worker thread from requestParams, which later clicks overwrite
			// and handleResponse clears.
			this.params = new HashMap<String, String>(params);  			
		}
		@Override
		protected Object doInBackground(Object... arg0) {
			return requestInBackground((String[])arg0);
		}
		@Override
		protected void onPostExecute(Object result) {
			
			handleResponse((String)result);
		}
		
		protected String requestInBackground(String... urls){
			if(requestType.equals(depositAction)){
				response= ApiClient.request(PersonalDepositActivity.this, urls[0], "POST", params);
				// The withdrawal response body is treated as raw image bytes; if they do not
				// decode, qvBitmap becomes null and handleResponse returns early.
				byte[] imgCache =  HoloUtils.readStreamToBytes(response.getContent());
				qvBitmap = BitmapFactory.decodeByteArray(imgCache, 0, imgCache.length);
				return null;
			}
			response= ApiClient.request(PersonalDepositActivity.this, urls[0], "POST", params);
			return ApiClient.readResponseBody(response);
		}
		
		/**
		 * Runs on the UI thread; any parse error, such as a missing "Content" key or a non-numeric
		 * count, is caught below and leaves the screen unchanged.
		 */
		protected void handleResponse(String response){
			super.onPostExecute(response); 
			try{
				if(requestType.equals(moneyNumberAction)){
					String _response = ResponseDecoder.decode(response);				
					String Content = new JSONObject(_response).getString("Content");
					
					goldCount = Integer.valueOf(HoloJsonParser.getJsonString(Content, "Gold"));
					silverCount = Integer.valueOf(HoloJsonParser.getJsonString(Content, "Silver"));
					bronzeCount = Integer.valueOf(HoloJsonParser.getJsonString(Content, "Bronze"));
					amount =  Float.valueOf(HoloJsonParser.getJsonString(Content, "Amount"));
					// A zero balance leaves the label at its layout text; the counts are shown
					// whatever their values.
					if (amount != 0) {
						rewardMoneyText.setText(amount + "");
					}
					goldNumberText.setText(goldCount +"");
					silverNumberText.setText(silverCount+"");
					bronzeNumberText.setText(bronzeCount+"");    			    	     				
				} else if (requestType.equals(exchangeAction)) {
					String _response = ResponseDecoder.decode(response);
					String Content = new JSONObject(_response).getString("Content");
					float increaseAmount =  Float.valueOf(HoloJsonParser.getJsonString(Content, "Amount"));
					// A zero or negative amount means no reward: no dialog is shown and no medal
					// count changes.
					if (increaseAmount > 0) {
						AlertDialog.Builder builder = new AlertDialog.Builder(PersonalDepositActivity.this)
		                    .setMessage("恭喜您，获得了" + increaseAmount + "元")
		                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
		                });
						builder.setCancelable(false);
					    builder.create().show();
					    amount = amount + increaseAmount;
					    // Rounds to two decimals; example: 12.3 + 0.456 = 12.756, times 100 is
					    // 1275.6, rounded to 1276, divided back to 12.76.
					    amount = Math.round(amount*100)/100.0f;
					    rewardMoneyText.setText(amount + "");
					    // Restores this task's medal type first, because decrementMedalCount reads
					    // the shared field and another click may have changed it meanwhile.
					    pendingMedalType = medalType;
					    decrementMedalCount();
					}
				} else if (requestType.equals(depositAction)) {
					if (qvBitmap != null) {
						qvDialog.show();
						qvImageView.setImageBitmap(qvBitmap);
					}else {
						return;
					}
				}
			requestParams.clear();
			}catch(Exception e){
				e.printStackTrace();
			}				
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the call in onResume so the analytics agent sees each period this screen is
		// in the foreground.
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
