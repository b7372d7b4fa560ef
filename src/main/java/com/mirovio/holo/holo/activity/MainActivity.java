/*
 * Runs the app's main screen: a two-page pager switched by a radio group, a left sliding menu
 * showing the current user's profile, medals and settings rows, and a full-screen avatar zoom
 * dialog. onCreate builds the menu and dialog, then creates both fragments with this activity as
 * their string callback, and starts a background version check only when the application's enabled
 * flag is set, clearing that flag afterwards. The menu's contents come from
 * WaoApplication.currentUser and the login flag in shared preferences, and are redrawn when the
 * menu opens or when a login, profile-edit or deposit screen returns. Every menu row, the avatar
 * and the try button share one onClick that switches on view id.
 */
package com.mirovio.holo.holo.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mirovio.holo.holo.R;
import com.mirovio.holo.holo.WaoApplication;
import com.mirovio.holo.holo.activity.fragment.MyFragment;
import com.mirovio.holo.holo.activity.fragment.WaoFragment;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.helper.ApiClient;
import com.mirovio.holo.holo.helper.AppConstants;
import com.mirovio.holo.holo.helper.HoloJsonParser;
import com.mirovio.holo.holo.helper.HoloUtils;
import com.mirovio.holo.holo.helper.ImageLoader;
import com.mirovio.holo.holo.helper.LevelHelper;
import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.mirovio.holo.holo.helper.ShareData;
import com.mirovio.holo.holo.helper.callback.CompleteCallback;
import com.mirovio.holo.holo.view.HoloViewPage;
import com.mirovio.holo.holo.view.LoadingDialog;
import com.mirovio.holo.holo.view.TryChooseDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends BaseActivity implements View.OnClickListener,RadioGroup.OnCheckedChangeListener,Callbacks.StringCallback {

	public static LruCache<String, Bitmap> bitmapCache;
	private HoloViewPage pager;
	private FragmentPagerAdapter pagerAdapter;
	private RadioGroup menuGroup;
	private ImageButton tryButton;
	private RadioButton waoRadio,myRadio;
	/**
	 * Order matters: index 0 is WaoFragment and index 1 is MyFragment, and onCheckedChanged,
	 * syncTabSelection and onActivityResult all map radio buttons to pages by these indexes.
	 */
	private ArrayList<Fragment> fragments;
	private SlidingMenu slidingMenu;
	private RelativeLayout userInfoLayout,userInfoContainer,modifyUserInfoLayout,depositLayout,aboutLayout,deleteCacheLayout,
	protocolLayout,suggestionLayout;//交互布局
	private TextView usernameText,locationText,notLoginText;
	private ImageView avatarImage,genderImage,levelImage,noMedalImage,zoomAvatarImage;
    private RelativeLayout goldLayout,silverLayout,bronzeLayout,medalListLayout;
    private TextView goldNumberText,silverNumberText,bronzeNumberText;//显示奖状信息布局
    private Button logoutButton;
	/**
	 * updateUserInfo points this at the same object as WaoApplication.currentUser whenever it is
	 * non-null, so a bitmap set through either reference is seen through both.
	 */
	private User user = new User();//用户实体
	private LoadingDialog loadingDialog;
	private WaoApplication app;//全局变量
	private HashMap<String,String> eventParams = new HashMap<String,String>();
	private boolean menuOpened = false;
	private Dialog zoomDialog; // 放大头像
	/**
	 * Used as the context for the update dialog built inside UpdateCheckTask.
	 */
	Activity hostActivity;
	/**
	 * Replaced on every onResult call; onRequestPermissionsResult forwards granted permissions to
	 * it, so it has to be set before a permission result arrives.
	 */
	TryChooseDialog permissionHelper;
	
	/**
	 * Created with the no-argument constructor while the activity is being built, so it runs on
	 * the main thread and can touch slidingMenu directly. It acts on what codes 5665 (toggle the
	 * menu) and 5666 (set the menu's touch mode), and ignores any other code.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
		 		case 5665:
					slidingMenu.toggle();
					break;
				case 5666:
					Bundle bundle = msg.getData();
					// Bundle.getInt returns 0 when the key is absent, so a message without
					// "position" takes the first-page branch.
					int position = bundle.getInt("position");
					if(position == 0){//仅第一页可侧滑出菜单
						slidingMenu.setTouchModeAbove(1);
					}else{
						slidingMenu.setTouchModeAbove(2);
					}
					break;
				default:
					break;
			}
		}
	};
	
	//放大用户头像并可以保存头像
	private void initDialog(){
		// The window is forced to match the parent in both directions with zero decor padding, so
		// the dialog's background covers the whole screen around the avatar.
		zoomDialog = new Dialog(this,R.style.dialogZoomHead);
		zoomDialog.setContentView(R.layout.dialog_avator_zoom_layout);
		Window window = zoomDialog.getWindow();
		window.setGravity( Gravity.CENTER );  
        window.setWindowAnimations(R.style.HeadZoomDialogAnimation);
        window.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams wl = window.getAttributes();
		wl.width = WindowManager.LayoutParams.MATCH_PARENT;
		wl.height = WindowManager.LayoutParams.MATCH_PARENT;
		window.setAttributes(wl);
		final RelativeLayout xml_dialog_zoom_user_head = (RelativeLayout)zoomDialog.findViewById(R.id.ll_dialog_scale_user_head);
		final LinearLayout xml_main_user_head_save = (LinearLayout)zoomDialog.findViewById(R.id.ll_main_user_head_save);
		zoomAvatarImage = (ImageView)zoomDialog.findViewById(R.id.iv_zoom_user_head);
		TextView tv_save_user_large_head_dialog = (TextView)zoomDialog.findViewById(R.id.tv_save_user_large_head_dialog);
		TextView tv_cancel_save_user_large_head_dialog = (TextView)zoomDialog.findViewById(R.id.tv_cancel_save_user_large_head_dialog);
		
		// One tap does one thing: if the save bar is showing it is only hidden, and the dialog is
		// cancelled only on a tap made while the bar is gone.
		xml_dialog_zoom_user_head.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(xml_main_user_head_save.getVisibility() == View.VISIBLE) // 关闭长按弹出Dialog
					xml_main_user_head_save.setVisibility(View.GONE);
				else
					zoomDialog.cancel();
				
			}
		});
		// Returning true consumes the long press, so Android does not also deliver the click that
		// would hide the bar or cancel the dialog.
		xml_dialog_zoom_user_head.setOnLongClickListener(new View.OnLongClickListener() { // 弹出提示dialog，提示用于是否要保存大头像
			
			@Override
			public boolean onLongClick(View v) {
				xml_main_user_head_save.setVisibility(View.VISIBLE);
				return true;
			}
		});
		tv_save_user_large_head_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				xml_main_user_head_save.setVisibility(View.GONE); // 关闭dialog
				/**保存图片到SD卡*/
				SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_USER,MODE_PRIVATE);
				 final String user_number = sp.getString(AppConstants.KEY_USER_NUMBER, null);
				 loadingDialog = LoadingDialog.showWithText(MainActivity.this, "正在保存...", R.style.CustomProgressDialog);
				 ImageLoader.saveBitmap(MainActivity.this, HoloUtils.loadBitmapFromDir(user_number, WaoApplication.currentUser.getLargeAvatar()), 
						 Environment.getExternalStorageDirectory()+ "/DCIM/Camera/"+WaoApplication.currentUser.getLargeAvatar(), new CompleteCallback() {
						
						@Override
						public void onComplete() {
							// View work has to run on the UI thread, so the loading dialog is
							// closed and the toast shown through runOnUiThread, whatever thread
							// ImageLoader calls onComplete from.
							MainActivity.this.runOnUiThread(new Runnable(){

								@Override
								public void run() {
									loadingDialog.cancel();
									Toast.makeText(MainActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
								}
								
							});
						}
					});
			}

		});
		tv_cancel_save_user_large_head_dialog.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				xml_main_user_head_save.setVisibility(View.GONE);
			}
		});
	}
	
	private void initSlidingMenu(){
		// The menu layout is set before bindMenuViews runs, because every menu view is found
		// inside it. The initial touch mode 2 is the same value the handler uses for pages other
		// than the first.
		slidingMenu = new SlidingMenu(this);
		slidingMenu.setMode(0);
	    slidingMenu.attachToActivity(this,1);
	    slidingMenu.setFadeDegree(0.35f);
	    slidingMenu.setBehindOffsetRes(R.dimen.sliding_menu_behind_offset);
	    slidingMenu.setMenu(R.layout.item_slidingmenu);
	    slidingMenu.setTouchModeAbove(2);
	    // Each time the menu opens, the profile is redrawn from the current user and login flag,
	    // so changes made elsewhere show without an explicit refresh.
	    slidingMenu.setOnOpenListener(new SlidingMenu.OnOpenListener() {
			
			@Override
			public void onOpen() {
				 menuOpened = true;
				 updateUserInfo();
			}
		});
	    
		bindMenuViews();
		refreshMenu();
	}
	
	private void bindMenuViews(){
		userInfoLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_userInfo);
		avatarImage = (ImageView) slidingMenu.findViewById(R.id.iv_sliding_menu_hv);
		notLoginText = (TextView) slidingMenu.findViewById(R.id.tv_sliding_menu_not_login);
		userInfoContainer = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_user_info);
		genderImage = (ImageView) slidingMenu.findViewById(R.id.iv_sliding_menu_sex);
		usernameText = (TextView) slidingMenu.findViewById(R.id.tv_sliding_menu_username);
		locationText = (TextView) slidingMenu.findViewById(R.id.tv_sliding_menu_location);
		levelImage = (ImageView) slidingMenu.findViewById(R.id.iv_sliding_menu_user_info_level);
		medalListLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_user_info_medal_list);
		noMedalImage = (ImageView) slidingMenu.findViewById(R.id.iv_sliding_menu_user_info_no_medal);
		goldLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_user_info_bottom_gold);
		silverLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_user_info_bottom_silver);
		bronzeLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_user_info_bottom_bronze);
		goldNumberText = (TextView) slidingMenu.findViewById(R.id.tv_sliding_menu_user_info_gold_medal_number);
		silverNumberText = (TextView) slidingMenu.findViewById(R.id.tv_sliding_menu_user_info_silver_medal_number);
		bronzeNumberText = (TextView) slidingMenu.findViewById(R.id.tv_sliding_menu_user_info_bronze_medal_number);
		modifyUserInfoLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_modify_userInfo_entrance);
		deleteCacheLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_delete_cache_temp);
		depositLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_deposit_temp);
		aboutLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_about_holo_temp);
		protocolLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_protocol_declaration_temp);
		suggestionLayout = (RelativeLayout) slidingMenu.findViewById(R.id.rl_sliding_menu_suggestion_holo_temp);
		logoutButton = (Button) slidingMenu.findViewById(R.id.bt_sliding_menu_loginout);
	
		// All menu clicks go to this activity's onClick, which tells them apart by view id.
		avatarImage.setOnClickListener(this);
		userInfoLayout.setOnClickListener(this);
		modifyUserInfoLayout.setOnClickListener(this);
		levelImage.setOnClickListener(this);
		medalListLayout.setOnClickListener(this);
		noMedalImage.setOnClickListener(this);
		deleteCacheLayout.setOnClickListener(this);
		depositLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		suggestionLayout.setOnClickListener(this);
		protocolLayout.setOnClickListener(this);
		logoutButton.setOnClickListener(this);

	}
	
	private void refreshMenu(){
		updateUserInfo();
	}
	
	/**
	 * Redraws the whole menu from the login flag in PREFS_LOGIN. When logged out, it shows the
	 * not-logged-in text, hides the logout button, the profile block and the edit row, and enables
	 * the info row so that tapping it opens login. When logged in, it fills in the level, name,
	 * position, gender icon and avatar. Medals are redrawn in both cases.
	 */
	private void updateUserInfo(){
		// A non-null user is pointed at WaoApplication.currentUser. A null user is replaced with a
		// User built from currentUser.
		if(user != null){
			user = WaoApplication.currentUser;
		}else{
			user = new User(WaoApplication.currentUser);
		}
		
		boolean isLogin = getSharedPreferences(AppConstants.PREFS_LOGIN, MODE_PRIVATE).getBoolean(AppConstants.KEY_IS_LOGIN, false);//判断是否已经登录后
		logoutButton.setVisibility(isLogin?View.VISIBLE:View.GONE);
		
		// The image is cleared first, so the placeholder background shows instead of a previous
		// user's avatar until a new bitmap is set.
		avatarImage.setImageBitmap(null);
		avatarImage.setBackground(isLogin?new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.mipmap.me_head_icon)):
			new BitmapDrawable(getResources(),BitmapFactory.decodeResource(getResources(), R.mipmap.me_head_iogin_icon)));
		notLoginText.setVisibility(isLogin?View.GONE:View.VISIBLE);
		modifyUserInfoLayout.setVisibility(isLogin?View.VISIBLE:View.GONE);
		userInfoContainer.setVisibility(isLogin?View.VISIBLE:View.GONE);
		// The row is clickable only when logged out, where onClick sends it to LoginActivity.
		userInfoLayout.setEnabled(isLogin?false:true);
		
		updateMedals();//更新奖章信息

		if(isLogin){
			// The level icon is derived from the score through LevelHelper. A gender value of 2
			// picks me_user, and any other value picks me_ueser_girl.
			levelImage.setImageBitmap(LevelHelper.getLevelBitmap(this, LevelHelper.getLevelForValue(user.getScore())));
			usernameText.setText(user.getNickName());
			locationText.setText(user.getPosition());
			genderImage.setImageBitmap(user.getGender()==2?
					BitmapFactory.decodeResource(getResources(), R.mipmap.me_user):
						BitmapFactory.decodeResource(getResources(), R.mipmap.me_ueser_girl));
			
			if(user.getBitmap() != null){//判断用户头像是否已经存在
				avatarImage.setImageBitmap(user.getBitmap());
			}else{
				// The loaded bitmap is cached on the user in AvatarLoadTask.onPostExecute, so
				// later refreshes take the branch above and skip loading.
				new AvatarLoadTask().execute(user.getAvator());//头像不存在时加载
			}
		}
	}
	
	/**
	 * If all three counts are zero, the three medal rows are hidden and the no-medal image is
	 * shown. Otherwise each non-zero count shows its row with the number, and any non-zero count
	 * hides the placeholder. For example, gold 0, silver 3, bronze 1 hides gold, shows "3" and "1"
	 * and hides the placeholder.
	 */
	private void updateMedals(){
		if(user.getGoldNumber() == 0 && user.getSilverNumber() == 0 && user.getBronzeNumber() == 0){
			goldLayout.setVisibility(View.GONE);
			silverLayout.setVisibility(View.GONE);
			bronzeLayout.setVisibility(View.GONE);
			noMedalImage.setVisibility(View.VISIBLE);
		}
		else{
			if(user.getGoldNumber() != 0){
				goldLayout.setVisibility(View.VISIBLE);
				// Appending "" turns the count into a String; passing the bare int to setText
				// would make Android look it up as a string resource id.
				goldNumberText.setText(user.getGoldNumber()+"");
				noMedalImage.setVisibility(View.GONE);
			}
			else{
				goldLayout.setVisibility(View.GONE);
			}
			if(user.getSilverNumber() != 0){
				silverLayout.setVisibility(View.VISIBLE);
				silverNumberText.setText(user.getSilverNumber()+"");
				noMedalImage.setVisibility(View.GONE);
			}
			else{
				silverLayout.setVisibility(View.GONE);
			}
	 		if(user.getBronzeNumber() != 0){
				bronzeLayout.setVisibility(View.VISIBLE);
				bronzeNumberText.setText(user.getBronzeNumber()+"");
				noMedalImage.setVisibility(View.GONE);
			}
			else{
				bronzeLayout.setVisibility(View.GONE);
			}
		}
	}
	
	private void checkUpdate(){
		new UpdateCheckTask().execute();
	}
	
	/**
	 * Returns -1, 0 or 1 by comparing dot-separated parts as integers after trimming, with a
	 * missing part counted as 0. For example, "2.0" against "2" gives 0 (the second part is 0 on
	 * both sides), and "1.2.1" against "1.2" gives 1. Leading zeros don't matter: "1.05" equals
	 * "1.5". Both arguments must be non-null, since each is trimmed.
	 */
	private int compareVersions(String a, String b){
		String[] x = a.trim().split("\\.");
		String[] y = b.trim().split("\\.");
		for(int i = 0; i < Math.max(x.length, y.length); i++){
			int p = i < x.length ? Integer.parseInt(x[i].trim()) : 0;
			int q = i < y.length ? Integer.parseInt(y[i].trim()) : 0;
			if(p != q) return p < q ? -1 : 1;
		}
		return 0;
	}
	
	/**
	 * Checks the radio button for the pager's current page so the tab bar matches the page.
	 * Checking it fires onCheckedChanged, which moves the pager to the page it is already on.
	 * Positions other than 0 and 1 change nothing.
	 */
	private void syncTabSelection(){
		switch (pager.getCurrentItem()) {
			case 0:
				waoRadio.setChecked(true);
				break;
			case 1:
				myRadio.setChecked(true);
				break;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityStack.getInstance();
		ActivityStack.addActivity(this);
		hostActivity = this;
		setContentView(R.layout.activity_main);
		app = (WaoApplication)getApplication();
		if(WaoApplication.currentUser != null){
		    user = WaoApplication.currentUser;
		}
		initSlidingMenu();
		initDialog();
		
		fragments = new ArrayList<Fragment>();
		WaoFragment waoFragment = new WaoFragment();
		// The fragments report back through onResult, which is where permissionHelper gets set.
		waoFragment.setCallback(this);
		fragments.add(waoFragment);
		MyFragment myFragment = new MyFragment();
		myFragment.setCallback(this);
		fragments.add(myFragment);
		
		pager = (HoloViewPage) findViewById(R.id.vp_pager);
		pager.setNoScroll(true);
		menuGroup = (RadioGroup) findViewById(R.id.rg_menu);
		tryButton = (ImageButton) findViewById(R.id.rb_try);
		waoRadio = (RadioButton) findViewById(R.id.rb_wa_o);
		myRadio = (RadioButton) findViewById(R.id.rb_my);
		
		menuGroup.setOnCheckedChangeListener(this);
		tryButton.setOnClickListener(this);
		
		pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), fragments);
		pager.setAdapter(pagerAdapter);
		
		// The flag lives on the Application object, so it outlives this activity. Clearing it
		// means a recreated MainActivity in the same process does not check for updates again.
		WaoApplication app = (WaoApplication)getApplication();
		if(app.enabled){
			checkUpdate();
		}
		app.enabled = false;
	}
	
	@Override
	public void onResult(String result) {
		permissionHelper = FitActivity.startFit(result, this, this);
	}
	
	 @Override
		public void onBackPressed() {
			if(slidingMenu.isMenuShowing()){
				slidingMenu.toggle();
				menuOpened = false;
			}
			else if(!exitPending){
				exitPending = true;
				Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
				new Timer(true).schedule(new TimerTask() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			}
			else{
				super.onBackPressed();
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}		
		}

	    /**
	     * True only during the 2000 ms after a first back press. The timer's thread resets it.
	     */
	    private boolean exitPending = false;
		/**
		 * In the background, it sends a GET to the version API, decodes the body and reads Value,
		 * DownLoadPath and TipContent from its Content object. onPostExecute, on the main thread,
		 * shows the update dialog only if hasUpdate was set. AsyncTask makes the fields written in
		 * doInBackground visible to onPostExecute.
		 */
		private class UpdateCheckTask extends AsyncTask<Void, Void, Void> {

			boolean hasUpdate = false;
			String downloadUrl = "";
			String tipContent = "";
			@Override
			protected Void doInBackground(Void... params) {
				Map<String,String> parameters = new HashMap<String,String>();
				parameters.put("UserNumber","0");
				ApiClient.ApiResponse response = ApiClient.request(
						MainActivity.this,
						AppConstants.SERVER_URL + AppConstants.VERSION_CHECK_API, 
						"GET",
						parameters);
				try {
					// Any exception from reading, decoding or parsing is caught below, so a failed
					// check just leaves hasUpdate false and shows nothing.
					String body = ResponseDecoder.decode(ApiClient.readResponseBody(response));
					if(body != null && body.length() > 0){
						// Content is itself read as a JSON string and then queried for each field,
						// so it is extracted three times.
						String version = HoloJsonParser.getJsonString(
								HoloJsonParser.getJsonString(body,"Content"), 
								"Value");
						String downloadUrl = HoloJsonParser.getJsonString(
								HoloJsonParser.getJsonString(body,"Content"), 
								"DownLoadPath");
						tipContent = HoloJsonParser.getJsonString(
								HoloJsonParser.getJsonString(body,"Content"), 
								"TipContent");
						// An update is offered only when both the version and the download path
						// are non-empty and the local version compares lower part by part, e.g.
						// local "1.9" and remote "1.10". A part that doesn't parse as a number
						// throws, is caught below and leaves hasUpdate false.
						if(version != null && version.length() > 0 && downloadUrl != null && downloadUrl.length() > 0){
							String nativeVersion = HoloUtils.getVersionName(MainActivity.this);
							// The local downloadUrl hides the task's field, so it is copied in
							// through this explicitly. The download button reads the field.
							this.downloadUrl = downloadUrl;
							if(compareVersions(nativeVersion, version) < 0){
								hasUpdate = true;
							}
						}
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
					
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				if(hasUpdate){
					// The negative button opens the download address with ACTION_VIEW, and any
					// exception from starting that activity is only printed. The positive button
					// closes the dialog and does nothing else.
					new AlertDialog.Builder(MainActivity.this.hostActivity).setTitle("Holo").setMessage(tipContent)  
					  
					.setNegativeButton("立即下载", new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int whichButton) {  
			            	try {  
			                    Uri uri = Uri.parse(downloadUrl);  
			                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
			                    startActivity(intent);  
			                } catch (Exception e) {  
			                    e.printStackTrace();  
			                }  
			            }  
			        }).setPositiveButton("以后再说", new DialogInterface.OnClickListener() {  
			            public void onClick(DialogInterface dialog, int whichButton) {  
			            }  
			        }).show();
				}
			}
		}
		
		 /**
		  * Only the first result is checked. Android passes an empty array when the request is
		  * interrupted, and that counts as denied.
		  */
		 private boolean isGranted(int[] grantResults){
			 return grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		 }
		 
		 @Override
		 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
			 // Code 1 opens the multi-shot camera, 2 the single-shot camera and 3 the album. A
			 // denial or an unknown code does nothing. The helper
			 // comes from the last onResult call.
			 if(requestCode == 1){
				 if(isGranted(grantResults)){
					 permissionHelper.openMultiCamera();
				 }
			 }else if(requestCode == 2){
				 if(isGranted(grantResults)){
					 permissionHelper.openSingleCamera();
				 }
			 }else if(requestCode == 3){
				 if(isGranted(grantResults)){
					 permissionHelper.openAlbum();
				 }
			 }
		 }
		 
		/**
		 * Codes 600 and 609 come from the profile-edit and deposit screens started in onClick. The
		 * menu is always redrawn, and the user reference is re-pointed only when data came back.
		 * Code 697 comes from LoginActivity, and both re-pointing and redrawing happen only when
		 * no data is returned. Code 800 changes only the page or tab state.
		 */
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			if(requestCode == 600 || requestCode == 609){//修改用户信息或提现后返回
				if(data != null){
					user = WaoApplication.currentUser;
				}
				updateUserInfo();
			}else if(requestCode == 697){//登录后刷新个人信息
				if(data == null){
					user = WaoApplication.currentUser;
					updateUserInfo();
				}
			}else if(requestCode == 800){
				if(getSharedPreferences(AppConstants.PREFS_LOGIN, MODE_PRIVATE).getBoolean(AppConstants.KEY_IS_LOGIN, false)){
					// Jumps straight to the MyFragment page when logged in. When logged out, the
					// radio buttons are re-synced to whatever page is showing.
					pager.setCurrentItem(1);
				}else{
					syncTabSelection();
				}
			}
		}
		
		/**
		 * Serves the activity's fragment list by index. FragmentPagerAdapter calls getItem only
		 * for a position whose fragment isn't already held by the FragmentManager.
		 */
		private class MainPagerAdapter extends FragmentPagerAdapter {
			private ArrayList<Fragment> fragments;
	
			public MainPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments) {
				super(fm);
				this.fragments = fragments;
			}
	
			@Override
			public Fragment getItem(int position) {
				return fragments.get(position);
			}
	
			@Override
			public int getCount() {
				return fragments.size();
			}
		}
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Reads the group's checked id rather than the checkedId argument, and scrolls
			// smoothly to page 0 or 1. Any other id leaves the pager alone.
			switch (group.getCheckedRadioButtonId()) {
			case R.id.rb_wa_o:
				pager.setCurrentItem(0,true);
				break;			
			case R.id.rb_my:
				pager.setCurrentItem(1,true);
				break;
			}
			
		}
		
		/**
		 * Looks for the avatar first in the user-number folder under its file name. If it isn't
		 * there, the task downloads it from the avatar host and saves it as a PNG. A null result
		 * leaves the placeholder in place.
		 */
		private class AvatarLoadTask extends AsyncTask<String, Void, Bitmap>{

			Bitmap bitmap = null;
			@Override
			protected Bitmap doInBackground(String... params) {
				SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_USER, MODE_PRIVATE);
				bitmap = HoloUtils.loadBitmapFromDir(sp.getString(AppConstants.KEY_USER_NUMBER, null), params[0]);
				if(bitmap == null){
					bitmap = HoloUtils.loadBitmapFromUrl("http://avatars.example/"+ params[0]);
					HoloUtils.saveBitmapPngToDir(MainActivity.this, params[0], bitmap);
				}
				return bitmap;
			}
			
			@Override
			protected void onPostExecute(Bitmap result) {
				super.onPostExecute(result);
				if(result != null){
					// Both references get the bitmap. When they point at the same object this is
					// one write, and the next updateUserInfo uses it without reloading.
					WaoApplication.currentUser.setBitmap(result);
					user.setBitmap(result);
					avatarImage.setImageBitmap(result);
				}
			}
		}
		
		@Override
		public void onClick(View v) {
			// Created up front because several cases only call setClass or putExtra on it instead
			// of building a new one.
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.rb_try:
				onResult("");//tryButton
				// eventParams is shared by every analytics report, so it is cleared before each
				// one to keep earlier keys out.
				eventParams.clear();//切换之前清除数据
				eventParams.put("type", "trybutton");
				HoloUtils.reportUmengEvent(this, "go_to_try", eventParams);
				break;
			case R.id.rl_sliding_menu_userInfo:// 登录
				intent = new Intent(this,LoginActivity.class);
				intent.putExtra("fromActivity", "PlayingFragment");
				startActivityForResult(intent, 697);
				overridePendingTransition(R.anim.anim_bottom_2_top, R.anim.activity_stay);
				break;
			case R.id.iv_sliding_menu_hv:// 查看大头像
				// Opens the large-avatar viewer only when a small avatar is already loaded and the
				// user is logged in. The large image is loaded from the cache folder or the
				// network, and a downloaded image is saved only if it is non-null. The image goes
				// to ShareResourceActivity through the static ShareData.shareImage, and the
				// avatar's on-screen position and size go as extras. overridePendingTransition(0,
				// 0) turns off the default transition. A null result only closes the loading
				// dialog.
				if(user.getBitmap() != null){//判断用户头像是否已经存在
					if(getSharedPreferences(AppConstants.PREFS_LOGIN, MODE_PRIVATE).getBoolean(AppConstants.KEY_IS_LOGIN, false)){
						loadingDialog = LoadingDialog.showWithText(this, "正在加载", R.style.CustomProgressDialog);
						new AsyncTask<String, Void, Bitmap>(){
							Bitmap bitmap = null;
							@Override
							protected Bitmap doInBackground(String... params) {
								SharedPreferences sp = getSharedPreferences(AppConstants.PREFS_USER, MODE_PRIVATE);
								bitmap = HoloUtils.loadBitmapFromDir(sp.getString(AppConstants.KEY_USER_NUMBER, null), params[0]);
								if(bitmap == null){
									bitmap = HoloUtils.loadBitmapFromUrl("http://avatars.example/"+ params[0]);
									if(bitmap != null){
										HoloUtils.saveBitmapPngToDir(MainActivity.this, params[0], bitmap);
									}
								}
								return bitmap;
							}
							protected void onPostExecute(Bitmap result) {
								super.onPostExecute(result);
								loadingDialog.cancel();
								if(result != null){
									ShareData.shareImage = result;
									Intent intent = new Intent(MainActivity.this,ShareResourceActivity.class);
									int[] location = new int[2] ; 
									avatarImage.getLocationOnScreen(location); 
									intent.putExtra("resource", WaoApplication.currentUser.getLargeAvatar());
									intent.putExtra("locationX", location[0]);
									intent.putExtra("locationY", location[1]);
									intent.putExtra("width", avatarImage.getWidth());
									intent.putExtra("height", avatarImage.getHeight());
									startActivity(intent);
									overridePendingTransition(0, 0);
								}
							}
						}.execute(WaoApplication.currentUser.getLargeAvatar());
					}
				}
				break;
			case R.id.rl_sliding_menu_modify_userInfo_entrance:// 修改个人信息跳转到修改资料页面
				intent = new Intent(this,ModifyUserInfoActivity.class);
			    startActivityForResult(intent, 600);
				break;
			case R.id.iv_sliding_menu_user_info_level:// 跳转到我的积分页面
				intent = new Intent(this,MyPointsActivity.class);
				startActivity(intent);
				break;
			case R.id.iv_sliding_menu_user_info_no_medal:// 跳转到我的奖章列表页面
			case R.id.rl_sliding_menu_user_info_medal_list:
				intent = new Intent(this,MyMedalActivity.class);
				startActivity(intent);
				break;
			case R.id.rl_sliding_menu_delete_cache_temp:
				// The cache screen always opens; the analytics event is sent only when the user
				// has a non-empty mobile number.
				if(WaoApplication.currentUser.getMobile()!=null && !"".equals(WaoApplication.currentUser.getMobile())){
					eventParams.clear();//切换之前清除数据
					eventParams.put("userNumber", WaoApplication.currentUser.getMobile());
					HoloUtils.reportUmengEvent(this, "self_clean", eventParams);
				}
				intent.setClass(this, PersonalSetDeleteCache.class);
				startActivity(intent);
				break;
			case R.id.iv_sliding_menu_bottom_banner:
			// The banner and the deposit row share this path. Logged-in users go to the deposit
			// screen with code 609, and everyone else goes to login with code 697 and the
			// bottom-to-top animation.
			case R.id.rl_sliding_menu_deposit_temp:// 提现
				if(getSharedPreferences(AppConstants.PREFS_LOGIN, MODE_PRIVATE).getBoolean(AppConstants.KEY_IS_LOGIN, false)){
					eventParams.clear();
					eventParams.put("userNumber", WaoApplication.currentUser.getMobile());
					HoloUtils.reportUmengEvent(this, "self_getMoney", eventParams);
					intent = new Intent(this,PersonalDepositActivity.class);
					startActivityForResult(intent, 609);
				}else{
					intent = new Intent(this,LoginActivity.class);
					intent.putExtra("fromActivity", "PlayingFragment");
					startActivityForResult(intent, 697);
					overridePendingTransition(R.anim.anim_bottom_2_top, R.anim.activity_stay);
				}
				break;
			case R.id.rl_sliding_menu_about_holo_temp:// 关于Holo
				intent.setClass(this,PersonalSetAboutHolo.class);
				startActivity(intent);
				break;
			case R.id.rl_sliding_menu_suggestion_holo_temp:// 意见反馈
				intent.setClass(this,PersonalSuggestion.class);
				startActivity(intent);
				break;
			case R.id.rl_sliding_menu_protocol_declaration_temp:// 声明或协议
				intent.putExtra("protocalType", "protocalTypeDeclaration");//声明
				intent.setClass(this,PersonalSetProtocolDeclaration.class);
				startActivity(intent);
				break;
			case R.id.bt_sliding_menu_loginout:// 退出登录
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage("是否退出");
				// The confirm handler acts only if the login flag is still true. It reports the
				// event and writes false to KEY_IS_LOGIN before calling updateUserInfo, because
				// that method reads the flag to draw the logged-out menu. The navigator is
				// notified last.
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {//清空数据
						boolean isLoginOut = getSharedPreferences(AppConstants.PREFS_LOGIN, MODE_PRIVATE).getBoolean(AppConstants.KEY_IS_LOGIN, false);//判断是否已经登录后
						if(isLoginOut){
							eventParams.clear();//切换之前清除数据
							eventParams.put("userNumber", WaoApplication.currentUser.getMobile());
							HoloUtils.reportUmengEvent(MainActivity.this, "self_log_off", eventParams);
							HoloUtils.putPreferenceValue(MainActivity.this, AppConstants.PREF_TYPE_BOOLEAN, AppConstants.PREFS_LOGIN, AppConstants.KEY_IS_LOGIN, null, false, 0, 0L);
							updateUserInfo();
							ShareData.LoginFlowNavigator.onLogout();
						}
					}
				});
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				// Not cancelable, so the dialog closes only through one of its two buttons.
				builder.setCancelable(false);
				builder.create();
				builder.show();
				break;
			}
			if(false){
				intent.setClass(this, null);
				startActivity(intent);
				overridePendingTransition(R.anim.anim_bottom_2_top, R.anim.activity_stay);
			}
		}
		

		
		@Override
		protected void onResume() {
			super.onResume();
			// Paired with MobclickAgent.onPause below so Umeng analytics can record this screen's
			// session. Every resume needs a matching pause.
			MobclickAgent.onResume(this);
		}
		
		@Override
		protected void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}

}
