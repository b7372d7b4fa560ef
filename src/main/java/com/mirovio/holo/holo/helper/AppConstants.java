/*
 * Holds the app's configuration values: the server bases, API paths, preference file and keys,
 * folder names, intent extras and input limits. Most names are aliases set from another constant,
 * so equal names reach one endpoint, preference entry or extra. The server bases are mutable
 * statics that must be changed together. Every other field is a static final String or int set
 * from a constant. By the Java language rules these are compile-time constants, copied into each
 * class that uses them, so a changed value needs those classes rebuilt.
 */
package com.mirovio.holo.holo.helper;

/**
 * Constants of the app: server bases and API paths, preference files and keys, directory names,
 * intent extras. Several names are used for one value on purpose: the code writes a value under
 * one name and reads it under another, and those names must meet.
 */
public class AppConstants {

	// ---- server bases; WaoApplication sets them through the flavor methods ----
	public static String BASE_URL = "http://api.example/";
	/**
	 * This is copied from BASE_URL once, when the class initializes. A later assignment to
	 * BASE_URL does not reach it, which is why setBase writes every base field itself.
	 */
	public static String SERVER_URL = BASE_URL;
	public static String baseUrl = BASE_URL;
	public static String serverBaseUrl = BASE_URL;
	public static String API_BASE_URL = BASE_URL;
	public static String API_HOST = BASE_URL;
	/** a share's web page is SHARE_PAGE_URL + id + ".html" */
	public static String SHARE_PAGE_URL = "http://share.example/";
	/**
	 * This starts as a copy of SHARE_PAGE_URL. Like the API bases, it only follows later changes
	 * through setBase.
	 */
	public static String SHARE_PAGE_BASE_URL = SHARE_PAGE_URL;

	/**
	 * Call this before anything builds a URL from a base, because a string already built keeps the
	 * old host.
	 */
	public static void applyPrimaryFlavor() {
		setBase("http://api.example/", "http://share.example/");
	}

	/**
	 * This does the same with the test hosts. Whichever of the two flavor methods runs last
	 * decides the hosts.
	 */
	public static void applySecondaryFlavor() {
		setBase("http://api-test.example/", "http://share-test.example/");
	}

	/**
	 * Sets all six API base fields to base and both share-page fields to sharePage, keeping each
	 * alias equal. A new base alias must be added here too, or it keeps its first value.
	 */
	private static void setBase(String base, String sharePage) {
		BASE_URL = base;
		SERVER_URL = base;
		baseUrl = base;
		serverBaseUrl = base;
		API_BASE_URL = base;
		API_HOST = base;
		SHARE_PAGE_URL = sharePage;
		SHARE_PAGE_BASE_URL = sharePage;
	}

	// ---- API paths, relative to the base ----
	public static final String CHECK_USER_PATH = "user/?exist";
	public static final String USER_EXIST_PATH = CHECK_USER_PATH;
	public static final String CHECK_MOBILE_PATH = CHECK_USER_PATH;
	public static final String CHECK_EXIST_PATH = CHECK_USER_PATH;
	/**
	 * REGIST_PATH and VERIFY_CODE_PATH are the same "sms" path.
	 */
	public static final String REGIST_PATH = "sms";
	public static final String VERIFY_CODE_PATH = REGIST_PATH;
	/**
	 * userApiPrefix holds the whole register path, and REGISTER_PATH aliases it.
	 */
	public static final String userApiPrefix = "user/?register";
	public static final String REGISTER_PATH = userApiPrefix;
	public static final String LOGIN_PATH = "user/?login";
	public static final String THIRD_LOGIN_PATH = "user/?external";
	public static final String USER_INFO_PATH = "user/?info";
	/**
	 * Modify, update and avatar calls all use "user/?info", so their path alone does not tell them
	 * apart.
	 */
	public static final String MODIFY_USER_INFO_PATH = USER_INFO_PATH;
	public static final String UPDATE_INFO_PATH = USER_INFO_PATH;
	public static final String UPDATE_AVATAR_PATH = USER_INFO_PATH;
	public static final String USER_SCORE_PATH = "user/?score";
	public static final String URL_GET_SCORE = USER_SCORE_PATH;
	/**
	 * The medal calls differ only in the word after "medal/?".
	 */
	public static final String GET_MONEY_NUMBER_PATH = "medal/?money";
	public static final String EXCHANGE_MEDAL_PATH = "medal/?exchange";
	public static final String DEPOSIT_FROM_WEIXIN_PATH = "medal/?deposit";
	public static final String DRAW_MEDAL_PATH = "medal/?draw";
	/** the glasses id is appended */
	public static final String GLASSES_PATH = "glass/?medals=";
	public static final String PLAYING_LABELS_PATH = "Content/?labels";
	public static final String SQUARE_SHARE_PATH = "share/?share";
	public static final String SHARE_DETAIL_PATH = "share/?detail";
	public static final String SHARE_CONTENT_PATH = "share/?page";
	public static final String SHARE_RECORD_PATH = "share/?record";
	public static final String PRAISE_PATH = "share/?praise";
	/**
	 * Like and praise use one endpoint.
	 */
	public static final String SHARE_LIKE_PATH = PRAISE_PATH;
	public static final String COMMENT_PATH = "share/?comment";
	public static final String URL_SUGGESTION = "general/?suggestion";
	public static final String GLASSES_FILTER_URL = "glass/?filters";
	/**
	 * FILTER_PATH is "glass/?filters", but GLASSES_FILTER_PATH below is "glass/?list"; despite the
	 * similar names, they are different endpoints.
	 */
	public static final String FILTER_PATH = GLASSES_FILTER_URL;
	public static final String GLASSES_SEARCH_PATH = "glass/?search";
	public static final String GLASSES_FILTER_PATH = "glass/?list";
	/**
	 * The general/?config= paths differ only in the config value: glasses, mirror, banner, mall,
	 * advert or version.
	 */
	public static final String GLASSES_DATA_URL_PATH = "general/?config=glasses";
	public static final String API_PATH_DATA_SOURCE = "general/?config=mirror";
	public static final String BANNER_CONFIG_PATH = "general/?config=banner";
	public static final String GLASSES_CONFIG_PATH = "general/?config=mall";
	public static final String AD_CONFIG_PATH = "general/?config=advert";
	public static final String VERSION_CHECK_API = "general/?config=version";

	// ---- preferences: one file for all ----
	public static final String PREFS_NAME = "holo_prefs";
	/**
	 * Every preference-file alias equals "holo_prefs". Whatever name opens the file,
	 * getSharedPreferences returns one file with one key space, so a key must differ from every
	 * other key stored there.
	 */
	public static final String PREFS_APP = PREFS_NAME;
	public static final String PREFS_CONFIG = PREFS_NAME;
	public static final String PREFS_LOGIN = PREFS_NAME;
	public static final String PREFS_USER = PREFS_NAME;
	public static final String PREFS_SETTINGS = PREFS_NAME;
	public static final String PREFERENCES_NAME = PREFS_NAME;
	public static final String PREF_NAME = PREFS_NAME;
	public static final String PREF_FILE = PREFS_NAME;
	public static final String PREF_FILE_NAME = PREFS_NAME;
	public static final String SHARED_PREFS_NAME = PREFS_NAME;
	public static final String LOGIN_PREFS = PREFS_NAME;
	public static final String LOGIN_PREFS_NAME = PREFS_NAME;
	public static final String USER_PREFS = PREFS_NAME;
	public static final String USER_PREFS_NAME = PREFS_NAME;
	public static final String USER_INFO_PREFS = PREFS_NAME;
	public static final String PATH_PREFS_NAME = PREFS_NAME;
	public static final String SP_HOLO = PREFS_NAME;
	public static final String SP_USER = PREFS_NAME;

	// value-type tags of HoloUtils.putPreferenceValue
	public static final String TYPE_BOOLEAN = "type_boolean";
	public static final String TYPE_STRING = "type_string";
	public static final String TYPE_INT = "type_int";
	public static final String TYPE_LONG = "type_long";
	/**
	 * Tag aliases are equal strings, so a tag written under one name matches the other.
	 */
	public static final String PREF_TYPE_BOOLEAN = TYPE_BOOLEAN;
	public static final String PREF_TYPE_STRING = TYPE_STRING;
	/**
	 * These five aliases equal TYPE_STRING. As keys or section names they all address one entry,
	 * "type_string".
	 */
	public static final String PREF_TYPE = TYPE_STRING;
	public static final String PREF_SECTION_USER = TYPE_STRING;
	public static final String PREFS_SECTION = TYPE_STRING;
	public static final String KEY_USER_INFO = TYPE_STRING;
	public static final String PREF_KEY_AVATAR = TYPE_STRING;

	// stored user
	public static final String KEY_USER_ID = "user_id";
	/**
	 * Stored values live under these exact texts. Changing a text leaves the values already stored
	 * under it unread.
	 */
	public static final String KEY_USER_GENDER = "user_gender";
	public static final String KEY_USER_OPEN_PWD = "user_open_pwd";
	public static final String KEY_USER_ACCOUNT_TYPE = "user_account_type";
	public static final String KEY_USER_UNIQUE = "user_unique";
	public static final String KEY_USER_NICK_NAME = "user_nick_name";
	public static final String KEY_USER_MOBILE = "user_mobile";
	public static final String KEY_USER_POSITION = "user_position";
	public static final String KEY_USER_AVATOR = "user_avator";
	public static final String KEY_USER_DESCRIPTION = "user_description";
	public static final String KEY_USER_SCORE = "user_score";
	public static final String KEY_USER_GOLD_NUMBER = "user_gold_number";
	public static final String KEY_USER_SILVER_NUMBER = "user_silver_number";
	public static final String KEY_USER_BRONZE_NUMBER = "user_bronze_number";
	/**
	 * These short aliases reach the same entries as the KEY_USER_* names they copy. For example,
	 * KEY_NICK_NAME and KEY_USER_NICK_NAME share "user_nick_name".
	 */
	public static final String KEY_DESCRIPTION = KEY_USER_DESCRIPTION;
	public static final String KEY_NICK_NAME = KEY_USER_NICK_NAME;
	public static final String KEY_POSITION = KEY_USER_POSITION;
	public static final String KEY_GENDER = KEY_USER_GENDER;
	public static final String KEY_SCORE = KEY_USER_SCORE;
	public static final String KEY_GOLD_NUMBER = KEY_USER_GOLD_NUMBER;
	public static final String KEY_SILVER_NUMBER = KEY_USER_SILVER_NUMBER;
	public static final String KEY_BRONZE_NUMBER = KEY_USER_BRONZE_NUMBER;
	public static final String GOLD_NUMBER_KEY = KEY_USER_GOLD_NUMBER;
	public static final String SILVER_NUMBER_KEY = KEY_USER_SILVER_NUMBER;
	public static final String BRONZE_NUMBER_KEY = KEY_USER_BRONZE_NUMBER;
	/**
	 * Both avatar aliases address the same entry as KEY_USER_AVATOR.
	 */
	public static final String PREF_KEY_AVATOR = KEY_USER_AVATOR;
	public static final String PREF_KEY_AVATAR_FILE = KEY_USER_AVATOR;

	// login state and security handshake
	public static final String KEY_IS_LOGIN = "is_login";
	/**
	 * Every login-state alias addresses the single "is_login" entry.
	 */
	public static final String KEY_LOGGED_IN = KEY_IS_LOGIN;
	public static final String IS_LOGGED_IN = KEY_IS_LOGIN;
	public static final String KEY_LOGIN_STATE = KEY_IS_LOGIN;
	/**
	 * ApiClient.getWithSign reads this key from PREFS_APP ("holo_prefs") and sends it as AppID.
	 * When nothing is stored, formEncode drops the null value, so no AppID field is sent.
	 */
	public static final String KEY_APP_ID = "app_id";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_TOKEN_EXPIRE = "token_expire";
	/** appended to the version name */
	public static final String KEY_FIRST_LAUNCH = "_first_launch";

	// ---- directories: getDir names and sub-folders ----
	/** SplashActivity skips copying the raw resources once app_config exists */
	public static final String RESOURCE_ROOT = "config";
	public static final String CASCADE_FOLDER = "cascade";
	public static final String MM3D_FOLDER = "mm3d";
	public static final String MODEL_FOLDER = "model";
	/**
	 * These folder names are reused below as preference keys. Editing one of them therefore
	 * renames a folder and a key at once.
	 */
	public static final String DIR_CONFIG = "confData";
	public static final String DIR_CONF_SHARE = "confShare";
	public static final String DIR_CONF_MD5 = "confMd5";
	/** SplashActivity prepares the directories until app_cacheModel exists */
	public static final String DIR_GLASSES_CACHE = "cacheModel";
	public static final String DIR_THUMB_CACHE = "thumbCache";
	public static final String DIR_SAVED_PICTURES = "savedPictures";
	public static final String DIR_APP_CACHE = "appCache";
	public static final String DIR_AD_CACHE = "adCache";
	public static final String PENDING_CACHE_FOLDER = "pending";
	public static final String APPLIED_CACHE_FOLDER = "applied";
	public static final String THUMB_FOLDER = "thumb";
	public static final String CAMERA_FOLDER = "camera";
	/** HoloUtils.getModelDir is ROOT_DIR_NAME + "/Model" */
	public static final String MODEL_SAVE_FOLDER = "Model";
	public static final String TEMPLATE_FOLDER = "template";
	/**
	 * With this alias, HoloUtils.getModelDir resolves to "savedPictures/Model".
	 */
	public static final String ROOT_DIR_NAME = DIR_SAVED_PICTURES;
	public static final String PLAYING_DIR = "playing";
	public static final String PLAYING_LABELS_FILE = "playing_labels.txt";
	public static final String CACHE_DIR = "imageCache";
	/**
	 * Both aliases, like the image cache, use the folder name "imageCache".
	 */
	public static final String CACHE_DIR_NAME = CACHE_DIR;
	public static final String SHARE_IMAGE_DIR = CACHE_DIR;
	public static final String GALLERY_IMAGE_NAME = "gallery";

	// ---- preference keys holding a path; the DIR_* and *_FOLDER names above are keys too ----
	public static final String KEY_FRONTAL_FACE_PATH = "frontal_face_path";
	public static final String KEY_PROFILE_FACE_PATH = "profile_face_path";
	public static final String KEY_MM3D_DIR = "mm3d_dir";
	public static final String KEY_SMM3D_PATH = "smm3d_path";
	public static final String KEY_SHAPE_MODEL_PATH = "shape_model_path";
	/** SplashActivity tests for "cascadePath" to know the resources are copied */
	public static final String KEY_CASCADE_DIR = "cascadePath";
	public static final String KEY_SHADER_DIR = "shader_dir";
	public static final String KEY_THUMB_CACHE_DIR = "thumb_cache_dir";
	public static final String KEY_APP_CACHE_DIR = "app_cache_dir";
	public static final String KEY_AD_CACHE_DIR = "ad_cache_dir";
	public static final String KEY_PENDING_CACHE_DIR = "pending_cache_dir";
	public static final String KEY_APPLIED_CACHE_DIR = "applied_cache_dir";
	public static final String KEY_THUMB_DIR = "thumb_dir";
	/**
	 * ADVERT_DIR_KEY and KEY_SHARE_DIR both read the "ad_cache_dir" entry.
	 */
	public static final String ADVERT_DIR_KEY = KEY_AD_CACHE_DIR;
	public static final String KEY_SHARE_DIR = KEY_AD_CACHE_DIR;
	/**
	 * KEY_LICENSE_DIR reads the same entry as KEY_SHADER_DIR.
	 */
	public static final String KEY_LICENSE_DIR = KEY_SHADER_DIR;
	/**
	 * These four keys equal the folder name "cacheModel", so the preference entry and the folder
	 * share one text.
	 */
	public static final String KEY_MODEL_DIR = DIR_GLASSES_CACHE;
	public static final String CACHE_DIR_KEY = DIR_GLASSES_CACHE;
	public static final String KEY_GLASSES_PATH = DIR_GLASSES_CACHE;
	public static final String KEY_LIST_DIR = DIR_GLASSES_CACHE;
	public static final String KEY_OTHER_DATA_PATH = KEY_APP_CACHE_DIR;
	/**
	 * The camera folder, user number and upload path keys all equal "camera" and so address one
	 * entry.
	 */
	public static final String KEY_CAMERA_DIR = CAMERA_FOLDER;
	public static final String KEY_USER_NUMBER = CAMERA_FOLDER;
	public static final String KEY_UPLOAD_PATH = CAMERA_FOLDER;
	public static final String KEY_CACHE_DIR = KEY_APP_CACHE_DIR;
	public static final String KEY_CACHE_PATH = KEY_APP_CACHE_DIR;
	public static final String KEY_MIRROR_DIR = TEMPLATE_FOLDER;
	public static final String KEY_STORAGE_PATH = TEMPLATE_FOLDER;
	/**
	 * TOKEN_KEY is "template", not KEY_TOKEN's "token", so the two keys read different entries.
	 */
	public static final String TOKEN_KEY = TEMPLATE_FOLDER;
	/**
	 * Banner config, session and photo dir keys share "confShare". Glasses config, user and sign
	 * keys share "confData".
	 */
	public static final String KEY_BANNER_CONFIG = DIR_CONF_SHARE;
	public static final String KEY_SESSION = DIR_CONF_SHARE;
	public static final String KEY_GLASSES_CONFIG = DIR_CONFIG;
	public static final String KEY_USER = DIR_CONFIG;
	public static final String KEY_SIGN = DIR_CONFIG;
	public static final String KEY_PHOTO_DIR = DIR_CONF_SHARE;

	// ---- intent extras ----
	// camera entry mode, read by CameraActivity
	public static final String EXTRA_MODE = "entry";
	/**
	 * Every camera-entry alias puts and gets the extra "entry", and its value picks the mode.
	 */
	public static final String EXTRA_CAMERA_MODE = EXTRA_MODE;
	public static final String EXTRA_CAMERA_ACTION = EXTRA_MODE;
	public static final String EXTRA_ACTION = EXTRA_MODE;
	public static final String EXTRA_CAMERA_SOURCE = EXTRA_MODE;
	public static final String EXTRA_CAMERA_FROM = EXTRA_MODE;
	public static final String KEY_SHOT_MODE = EXTRA_MODE;
	public static final String EXTRA_ENTRY = EXTRA_MODE;
	public static final String CAMERA_ENTRY_KEY = EXTRA_MODE;
	public static final String CAMERA_ENTRY_EXTRA = EXTRA_MODE;
	public static final String CAMERA_MODE_AVATAR = "ModifyAvatar";
	public static final String MODE_SHOT_SINGLE = "TakePhoto";
	/**
	 * MODE_SHOT_MULTI and SOURCE_FIT_GUIDE are both "FullView", so comparing the extra treats them
	 * as the same value.
	 */
	public static final String MODE_SHOT_MULTI = "FullView";
	public static final String SOURCE_FIT_GUIDE = "FullView";
	public static final String FROM_MIRROR_PAINT = "Mirror";
	// album source, read by AlbumActivity
	public static final String EXTRA_ALBUM_SOURCE = "albumSource";
	public static final String KEY_ALBUM_MODE = EXTRA_ALBUM_SOURCE;
	public static final String EXTRA_ALBUM_MODE = EXTRA_ALBUM_SOURCE;
	public static final String EXTRA_ALBUM_FROM = EXTRA_ALBUM_SOURCE;
	public static final String ALBUM_MODE_EXTRA = EXTRA_ALBUM_SOURCE;
	/**
	 * This equals PICTURE_TYPE_PHOTO ("BuildModel"), so the album's value matches that picture
	 * mode.
	 */
	public static final String MODE_ALBUM_TRY = "BuildModel";
	// picture mode, read by ShowPictureActivity
	public static final String MODE_EXTRA = "mode";
	public static final String EXTRA_PICTURE_TYPE = MODE_EXTRA;
	public static final String EXTRA_PICTURE_SOURCE = MODE_EXTRA;
	public static final String EXTRA_PICTURE_TARGET = "target";
	public static final String PICTURE_TYPE_PHOTO = "BuildModel";
	/**
	 * These equal CAMERA_MODE_AVATAR and FROM_MIRROR_PAINT, so one value works as both a camera
	 * mode and a picture mode.
	 */
	public static final String PICTURE_TYPE_AVATAR = "ModifyAvatar";
	public static final String PICTURE_TYPE_MIRROR = "Mirror";
	/** rebuilds the stored model; must differ from "BuildModel" */
	public static final String MODE_BUILD_MODEL = "RebuildModel";
	/**
	 * PICTURE_FOR_FIT selects the rebuild case, "RebuildModel", not "BuildModel".
	 */
	public static final String PICTURE_FOR_FIT = MODE_BUILD_MODEL;
	// picture origin
	public static final String ORIGIN_EXTRA = "from";
	public static final String EXTRA_FROM = ORIGIN_EXTRA;
	public static final String EXTRA_PICTURE_ORIGIN = ORIGIN_EXTRA;
	public static final String FROM_CAMERA = "fromCamera";
	public static final String ORIGIN_ALBUM = "fromAlbum";
	public static final String FROM_ALBUM = ORIGIN_ALBUM;
	/**
	 * SUBMIT_SOURCE equals FROM_ALBUM, so an origin check against FROM_CAMERA fails for both.
	 */
	public static final String SUBMIT_SOURCE = ORIGIN_ALBUM;
	// phone number handed back to LoginActivity
	public static final String EXTRA_MOBILE = "mobile";
	/**
	 * Both result aliases read the "mobile" extra that the phone number is put under.
	 */
	public static final String RESULT_MOBILE = EXTRA_MOBILE;
	public static final String RESULT_PHONE_KEY = EXTRA_MOBILE;
	public static final String RESULT_KEY = "result";
	public static final String RESULT_LOGOUT = "logout";

	// ---- limits ----
	public static final int MOBILE_LENGTH = 11;
	/**
	 * This repeats MOBILE_LENGTH's 11 as a separate literal, so changing one leaves the other as
	 * it was.
	 */
	public static final int PHONE_LENGTH = 11;
	public static final int CODE_LENGTH = 6;
	/**
	 * This and CODE_LENGTH are both 6, but each is its own literal.
	 */
	public static final int PASSWORD_MIN_LENGTH = 6;
}
