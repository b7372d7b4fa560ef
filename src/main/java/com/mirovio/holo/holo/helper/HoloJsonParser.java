/*
 * Turns JSON response text from the server into the app's bean objects and lists, using the
 * org.json classes. Every method is static and the class holds no fields, so calls share no state
 * and can run in any order. Nested arrays arrive as string values and are handed on to other
 * parsers here: parseGlassGroups feeds each group's Glasses into parseGlassArray, parseShareCards
 * passes each card's Model and Type to parseShareDetail, and the share parsers pass Comments to
 * parseComments. JSON errors are printed and swallowed, so callers get null, an empty result or a
 * partly filled result instead of an exception.
 */
package com.mirovio.holo.holo.helper;

import android.content.Context;

import com.mirovio.holo.holo.bean.DetailInfo;
import com.mirovio.holo.holo.bean.FileListLoader;
import com.mirovio.holo.holo.bean.GlassResourceManager;
import com.mirovio.holo.holo.bean.GlassesMirrorModel;
import com.mirovio.holo.holo.bean.GlassesSearchFilterModel;
import com.mirovio.holo.holo.bean.GlassesSearchModel;
import com.mirovio.holo.holo.bean.ItemInfo;
import com.mirovio.holo.holo.bean.MirrorImages;
import com.mirovio.holo.holo.bean.PhotoDownloader2;
import com.mirovio.holo.holo.bean.PlayingLabelBean;
import com.mirovio.holo.holo.bean.PlayingShareBean;
import com.mirovio.holo.holo.bean.PlayingShareWrapper;
import com.mirovio.holo.holo.bean.ProductInfo;
import com.mirovio.holo.holo.bean.User;
import com.mirovio.holo.holo.bean.PhotoDownloader;
import com.mirovio.holo.holo.bean.LensInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HoloJsonParser {

	/**
	 * Expects an object whose Content value is itself JSON text holding Token, so the Content
	 * string is parsed a second time to reach it. Returns null when either parse fails or either
	 * key is absent, because getString throws JSONException and token keeps its initial null.
	 */
	public static String parseToken(String responseString){
		String token = null;
		try {
			JSONObject json = new JSONObject(responseString);
			String content = json.getString("Content");
			JSONObject json2 = new JSONObject(content);
			token = json2.getString("Token");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return token;
	}

	/**
	 * Returns null only for null input. A malformed document or a missing key leaves the empty
	 * string created on the first line, so callers cannot tell a missing key from an empty value.
	 * Example: ({"a":"x"}, "b") returns "", while ({"b":"y"}, "b") returns "y".
	 */
	public static String getJsonString(String responseString, String key){
		String value = new String();
		if (responseString == null)
			return null;
		try{
			JSONObject json = new JSONObject(responseString);
			value = json.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}
	
	/**
	 * Reads a top-level array of category objects. optString yields an empty string for an absent
	 * key, so entries with missing fields are still added. If the text is not a JSON array the
	 * method returns null, because the list is only created after the array parses. If an element
	 * is not an object, the list keeps only the entries before it. Each category's Glasses value
	 * is kept as a string (its JSON text when it is an array) rather than parsed here.
	 */
	public static List<FileListLoader> parseGlassCategories(Context context, String rawResource){
		List<FileListLoader> psList = null;
		try {
			JSONArray jsonArray = new JSONArray(rawResource);
			psList = new ArrayList<FileListLoader>();
			for (int i = 0; i < jsonArray.length(); i++) {
				FileListLoader glasses = new FileListLoader(context);
				JSONObject dataObj = jsonArray.getJSONObject(i);
				glasses.setDirectory(dataObj.optString("Name"));
				glasses.setFileName(dataObj.optString("Count"));
				glasses.setObjectKey(dataObj.optString("Glasses"));
				glasses.setOssPath(dataObj.optString("Order"));
				psList.add(glasses);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return psList;
	}

	/**
	 * Scans an array of objects and returns the JSON text of the first one whose key is present
	 * with a non-null value. isNull is true both for an absent key and for an explicit JSON null,
	 * so both are skipped. Example: [{"a":1},{"b":null},{"b":2}] with key b returns {"b":2}. Null
	 * input, a non-array or no match all return the empty string.
	 */
	public static String findObjectWithKey(String jsonContent, String key){
		String value = "";

		if (jsonContent == null) return value;

		try{
			JSONArray jsonArray = new JSONArray(jsonContent);
			for (int i = 0; i < jsonArray.length(); i++) {

				JSONObject dataObj = jsonArray.getJSONObject(i);
				if (!dataObj.isNull(key)) {
					return dataObj.toString();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * Expects an object holding a Glasses array. Null input returns null, but malformed text or a
	 * missing Glasses array returns the empty list created before the try. Every field is read
	 * with getString, so an element missing any of the listed keys throws. The elements before it
	 * stay in the list, and that element and all after it are dropped.
	 */
	public static List<GlassResourceManager> parseGlassListFromObject(Context context, String glassObjectList){
		List<GlassResourceManager> psList = null;
		if (glassObjectList == null) {
			return null;			
		}
		psList = new ArrayList<>();
		
		try{
			JSONObject mainJson = new JSONObject(glassObjectList);
			JSONArray jsonArray = mainJson.getJSONArray("Glasses");
			for (int i = 0; i < jsonArray.length(); i++) {
				GlassResourceManager glasses = new GlassResourceManager(context);
				JSONObject dataObj = jsonArray.getJSONObject(i);
				glasses.setGlassId(dataObj.getString("GlassId"));
				glasses.setUserKey(dataObj.getString("Title"));
				glasses.setObjectKey(dataObj.getString("Category"));
				glasses.setSessionId(dataObj.getString("SerialNO"));
				glasses.setUserName(dataObj.getString("Model"));
				glasses.setPhotoKey(dataObj.getString("Cover"));
				glasses.setModelKey(dataObj.getString("Thumbnail"));
				glasses.setPageId(dataObj.getString("Brand"));
				glasses.setTitle(dataObj.getString("Width"));
				glasses.setDeviceName(dataObj.getString("Nasalbreadth"));
				glasses.setDeviceModel(dataObj.getString("LensWidth"));
				glasses.setZipKey(dataObj.getString("FrameHeight"));
				glasses.setMediaKey(dataObj.getString("SideLength"));
				glasses.setZipObjectPath(dataObj.getString("Glass3D"));
				glasses.setFileObjectPath(dataObj.getString("GlassTextureData"));
				glasses.setVersion(dataObj.getString("Price"));
				glasses.setAuthor(dataObj.getString("PID"));
				glasses.setSource(dataObj.getString("TryOn"));
				glasses.setDescription(dataObj.getString("Favorite"));
				glasses.setExtra(dataObj.getString("TryOned"));
				glasses.setThumbnailUrl(dataObj.getString("Favorited"));
				glasses.setCoverUrl(dataObj.getString("StarShow"));
				glasses.setShareUrl(dataObj.getString("Labels"));
				glasses.setCategory(dataObj.getString("Feature"));
				glasses.setLabel(dataObj.getString("Gender"));
				glasses.setRemark(dataObj.getString("Frame"));
				glasses.setSubtitle(dataObj.getString("Vendor"));
				glasses.setSubtitle(dataObj.getString("Vendor"));
				psList.add(glasses);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return psList;
	}

	/**
	 * Builds one search group per top-level key, where each key maps to an array of filter
	 * entries. The list is created before parsing, so malformed JSON yields an empty or partial
	 * list rather than null. A null argument fails in trim with a NullPointerException, which the
	 * JSONException handler does not catch.
	 */
	public static List<GlassesSearchModel> parseSearchFilters(String json){
		List<GlassesSearchModel> models = new ArrayList<>();

		try {
			JSONObject obj = new JSONObject(json.trim());


			Iterator<String> iterator = obj.keys();
			while(iterator.hasNext()){
				String key = iterator.next();
				// getJSONArray throws if a value is not an array, which ends parsing and drops
				// that key and any keys not yet visited.
				JSONArray jsonArray = obj.getJSONArray(key);
				GlassesSearchModel g = new GlassesSearchModel();
				// Only these five keys get a display name. Any other key still produces a group,
				// but its name is left unset.
				switch(key){
					case "Category": g.setName("分类");break;
					case "Brand": g.setName("品牌");break;
					case "Gender": g.setName("性别");break;
					case "Feature": g.setName("功能");break;
					case "Frame": g.setName("框架");break;
				}
				List<GlassesSearchFilterModel> filters = new ArrayList<>();
				for (int i=0; i<jsonArray.length(); i++){
					GlassesSearchFilterModel filter = new GlassesSearchFilterModel();
					// Each element is read as a string and parsed again as an object. An element
					// that is an empty object would make keys().next() throw
					// NoSuchElementException, which this handler does not catch.
					JSONObject object = new JSONObject(jsonArray.getString(i).trim());
					// the filter name is the first key of each entry
					filter.setFilterName(object.keys().next());
					filters.add(filter);
				}
				g.setListType(filters);

				models.add(g);
			}



		} catch (JSONException e) {
			e.printStackTrace();
		}

		return models;
	}

	/**
	 * As in parseToken, the fields sit inside a Content value that is parsed again as JSON.
	 * Because the catch covers Exception and fields are set one at a time, a failure part way
	 * returns a User holding only the fields set before it. A malformed input returns a User on
	 * which no setter has been called.
	 */
	public static User parseUser(String userRaw){
		User user = new User();
		try {
			JSONObject mainObj = new JSONObject(userRaw);
			String content = mainObj.getString("Content");
			JSONObject object = new JSONObject(content);
			user.setId(object.getString("ID"));
			user.setMobile(object.getString("Mobile"));
			user.setAvator(object.getString("Avator"));
			user.setOpenId(object.getString("OpenId"));
			user.setOpenPWD(object.getString("OpenPwd"));
			user.setDescription(object.getString("Introduction"));
			user.setNickName(object.getString("NickName"));
			user.setPosition(object.getString("Position"));
			// getInt is the only numeric read here, so a Gender that is not a number ends parsing.
			// It comes last, so every other field is already set by then.
			user.setGender(object.getInt("Gender"));
		} catch (Exception e){
			e.printStackTrace();
		}
		return user;
	}

	/**
	 * Chooses the field mapping by card type, and the returned object is never null. A type other
	 * than the three handled leaves it unpopulated. So does a shareString that is not a JSON
	 * object, including the empty string parseShareCards passes when a card has no Model.
	 */
	private static PlayingShareWrapper.PlayingShareData parseShareDetail(String shareString, String type){
		PlayingShareWrapper.PlayingShareData data = new PlayingShareWrapper.PlayingShareData();

		try {
			JSONObject object = new JSONObject(shareString);
			//1：分享， 2：主题， 3：BANNER
			if(type.equals("1")){
				data.setId(object.optString("ID"));
				data.setContent(object.optString("Content"));
				data.setShareTime(object.optString("ShareTime"));
				data.setResource(object.optString("Resource"));
				data.setModel(object.optString("Model"));
				data.setLabel(object.optString("Label"));
				data.setCommentCount(object.optString("CommentCount"));
				data.setPraiseCount(object.optString("PraiseCount"));
				data.setSource(object.optString("Source"));
				data.setScale(object.optString("Scale"));
				data.setProductId(object.optString("ProductId"));
				data.setBrand(object.optString("Brand"));
				data.setGlassModel(object.optString("GlassModel"));
				data.setUserId(object.optString("UserId"));
				data.setNickName(object.optString("NickName"));
				data.setAvator(object.optString("Avator"));
				data.setGender(object.optString("Gender"));
				data.setPraised(object.optString("Praised"));
				// Comments is handed to parseComments as text. When the key is absent, optString
				// gives an empty string and that parse fails, so images becomes null rather than
				// an empty list.
				data.setImages(parseComments(object.optString("Comments")));
			} else if(type.equals("2")){
				data.setId(object.optString("ID"));
				data.setTags(object.optString("Title"));
				data.setStatus(object.optString("Description"));
				data.setRemark(object.optString("DescriptionImage"));
				data.setCoverUrl(object.optString("Order"));
				data.setShareUrl(object.optString("CreateTime"));
				data.setTagline(object.optString("ShareCount"));
				data.setBigImage(object.optString("HeadImage"));
			} else if(type.equals("3")){
				// A banner card carries its list under Banners. An absent key becomes an empty
				// string, for which parseShareBanners returns null.
				data.setComments(parseShareBanners(object.optString("Banners")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}


	/**
	 * Uses the same field mapping and failure rules as parseGlassListFromObject, but the input is
	 * the array itself rather than an object wrapping it. Null input returns null. Malformed
	 * input, including the empty string, returns an empty list.
	 */
	public static List<GlassResourceManager> parseGlassArray(Context context, String rawResource){
		List<GlassResourceManager> psList = null;
		if (rawResource == null) {
			return null;
		}
		psList = new ArrayList<>();
		try{
			JSONArray jsonArray = new JSONArray(rawResource);
			for (int i = 0; i < jsonArray.length(); i++) {
				GlassResourceManager glasses = new GlassResourceManager(context);
				JSONObject dataObj = jsonArray.getJSONObject(i);
				glasses.setGlassId(dataObj.getString("GlassId"));
				glasses.setUserKey(dataObj.getString("Title"));
				glasses.setObjectKey(dataObj.getString("Category"));
				glasses.setSessionId(dataObj.getString("SerialNO"));
				glasses.setUserName(dataObj.getString("Model"));
				glasses.setPhotoKey(dataObj.getString("Cover"));
				glasses.setModelKey(dataObj.getString("Thumbnail"));
				glasses.setPageId(dataObj.getString("Brand"));
				glasses.setTitle(dataObj.getString("Width"));
				glasses.setDeviceName(dataObj.getString("Nasalbreadth"));
				glasses.setDeviceModel(dataObj.getString("LensWidth"));
				glasses.setZipKey(dataObj.getString("FrameHeight"));
				glasses.setMediaKey(dataObj.getString("SideLength"));
				glasses.setZipObjectPath(dataObj.getString("Glass3D"));
				glasses.setFileObjectPath(dataObj.getString("GlassTextureData"));
				glasses.setVersion(dataObj.getString("Price"));
				glasses.setAuthor(dataObj.getString("PID"));
				glasses.setSource(dataObj.getString("TryOn"));
				glasses.setDescription(dataObj.getString("Favorite"));
				glasses.setExtra(dataObj.getString("TryOned"));
				glasses.setThumbnailUrl(dataObj.getString("Favorited"));
				glasses.setCoverUrl(dataObj.getString("StarShow"));
				glasses.setShareUrl(dataObj.getString("Labels"));
				glasses.setCategory(dataObj.getString("Feature"));
				glasses.setLabel(dataObj.getString("Gender"));
				glasses.setRemark(dataObj.getString("Frame"));
				glasses.setSubtitle(dataObj.getString("Vendor"));
				glasses.setSubtitle(dataObj.getString("Vendor"));
				psList.add(glasses);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return psList;		
	}




	/**
	 * Null or empty input returns null, and so does text that is not a JSON array, since the list
	 * is only created after the array parses. Labels with missing keys are still added, with empty
	 * strings for those fields.
	 */
	public static ArrayList<PlayingLabelBean> parseLabels(String rawResource){
		ArrayList<PlayingLabelBean> psList = null;
		if (rawResource == null || rawResource.isEmpty()) {
			return null;			
		}
		try {		
			JSONArray jsonArray = new JSONArray(rawResource);
			psList = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				PlayingLabelBean label = new PlayingLabelBean();
				JSONObject dataObj = jsonArray.getJSONObject(i);
				label.setId(dataObj.optString("ID"));
				label.setLabelNo(dataObj.optString("LabelNO"));
				label.setName(dataObj.optString("Name"));
				psList.add(label);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return psList;
	}
	
	/**
	 * Reads the same records as parseGlassArray minus Category, Feature, Gender and Frame. Those
	 * four keys need not be present, and their setters are not called. Every key it does read is
	 * still required through getString, so one missing key drops that element and the rest.
	 */
	public static List<GlassResourceManager> parseGlassBriefs(Context context, String rawResource){
		List<GlassResourceManager> psList = null;
		if (rawResource == null) {
			return null;
		}
		psList = new ArrayList<>();
		
		try{
			JSONArray jsonArray = new JSONArray(rawResource);
			for (int i = 0; i < jsonArray.length(); i++) {
				GlassResourceManager glasses = new GlassResourceManager(context);
				JSONObject dataObj = jsonArray.getJSONObject(i);
				glasses.setGlassId(dataObj.getString("GlassId"));
				glasses.setUserKey(dataObj.getString("Title"));
				glasses.setSessionId(dataObj.getString("SerialNO"));
				glasses.setUserName(dataObj.getString("Model"));
				glasses.setPhotoKey(dataObj.getString("Cover"));
				glasses.setModelKey(dataObj.getString("Thumbnail"));
				glasses.setPageId(dataObj.getString("Brand"));
				glasses.setTitle(dataObj.getString("Width"));
				glasses.setDeviceName(dataObj.getString("Nasalbreadth"));
				glasses.setDeviceModel(dataObj.getString("LensWidth"));
				glasses.setZipKey(dataObj.getString("FrameHeight"));
				glasses.setMediaKey(dataObj.getString("SideLength"));
				glasses.setZipObjectPath(dataObj.getString("Glass3D"));
				glasses.setFileObjectPath(dataObj.getString("GlassTextureData"));
				glasses.setVersion(dataObj.getString("Price"));
				glasses.setAuthor(dataObj.getString("PID"));
				glasses.setSource(dataObj.getString("TryOn"));
				glasses.setDescription(dataObj.getString("Favorite"));
				glasses.setExtra(dataObj.getString("TryOned"));
				glasses.setThumbnailUrl(dataObj.getString("Favorited"));
				glasses.setCoverUrl(dataObj.getString("StarShow"));
				glasses.setShareUrl(dataObj.getString("Labels"));
				glasses.setSubtitle(dataObj.getString("Vendor"));
				psList.add(glasses);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return psList;
	}

	/**
	 * Builds one group per array element, keeping its Name and Image. A group is still added even
	 * when its glasses fail to parse, holding whatever parseGlassArray produced.
	 */
	public static List<PhotoDownloader2> parseGlassGroups(Context context, String rawResource){
		List<PhotoDownloader2> psList = null;
		try {
			JSONArray jsonArray = new JSONArray(rawResource);
			psList = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				PhotoDownloader2 photo = new PhotoDownloader2();
				JSONObject dataObj = jsonArray.getJSONObject(i);
				photo.setLocalPath(dataObj.optString("Name"));
				photo.setRemoteKey(dataObj.optString("Image"));
				// optString returns the Glasses array's JSON text, or an empty string when the key
				// is absent. parseGlassArray turns the empty string into an empty list, not null,
				// because it is not a null reference.
				photo.setItemList(parseGlassArray(context,dataObj.optString("Glasses")));
				psList.add(photo);		
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return psList;		
	}
	
	/**
	 * Each card's Type is stored as the code and also chooses how its Model value is parsed in
	 * parseShareDetail. Model is passed as text, so a nested object is parsed again there. Null,
	 * empty or non-array input returns null.
	 */
	public static List<PlayingShareWrapper> parseShareCards(String rawResource){
		List<PlayingShareWrapper> psList = null;
		if (rawResource == null || rawResource.isEmpty()) {
			return null;			
		}
		try {
			JSONArray jsonArray = new JSONArray(rawResource);
			psList = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				PlayingShareWrapper photo = new PlayingShareWrapper();
				JSONObject dataObj = jsonArray.getJSONObject(i);

				photo.setMsg(dataObj.optString("ID"));
				photo.setCode(dataObj.optString("Type"));
				photo.setStatus(dataObj.optString("Order"));
				// The raw Type string is passed, and optString never yields null here, so the type
				// comparisons in parseShareDetail always have a string to test.
				photo.setShareData(parseShareDetail(dataObj.optString("Model"), dataObj.optString("Type")));
				psList.add(photo);		
			}			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return psList;		
	}
	
	/**
	 * Only null input is rejected up front. An empty or malformed string fails in the JSONArray
	 * constructor and also returns null. Key lookups are case-sensitive, so url, description and
	 * category must arrive lower-case while the image and rectangle keys start upper-case.
	 */
	public static List<MirrorImages> parseBannerList(Context context, String rawResource) {
		List<MirrorImages> psList = null;
		if (rawResource == null) {
			return null;
		}
		try {
			JSONArray jsonArray = new JSONArray(rawResource);
			psList = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				MirrorImages photo = new MirrorImages(context);
				JSONObject dataObj = jsonArray.getJSONObject(i);
				photo.setUrl(dataObj.optString("url"));
				photo.setDescription(dataObj.optString("description"));
				photo.setLeftImage(dataObj.optString("LeftImage"));
				photo.setLeftRectangle(dataObj.optString("LeftRectangle"));
				photo.setRightImage(dataObj.optString("RightImage"));
				photo.setRightRectangle(dataObj.optString("RightRectangle"));
				photo.setCategory(dataObj.optString("category"));
				psList.add(photo);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return psList;		
	}
	
	
	/**
	 * Always returns a non-null list, because it is created before the try. Since Exception is
	 * caught, any failure leaves the shares parsed so far. Each share's comments go through
	 * parseComments, which returns null when Comments is absent.
	 */
	public static List<PlayingShareBean> parsePlayingShares(String raw){
		List<PlayingShareBean> list = new ArrayList<>();
		try{
			JSONArray array = new JSONArray(raw);
			for(int i=0; i<array.length(); i++){
				PlayingShareBean bean = new PlayingShareBean();
				JSONObject object = array.getJSONObject(i);
				bean.setID(object.optString("ID"));
				bean.setUserId(object.optString("UserId"));
				bean.setContent(object.optString("Content"));
				bean.setShareTime(object.optString("ShareTime"));
				bean.setResource(object.optString("Resource"));
				bean.setModel(object.optString("Model"));
				bean.setLabel(object.optString("Label"));
				bean.setCommentCount(object.optString("CommentCount"));
				bean.setPraiseCount(object.optString("PraiseCount"));
				bean.setSource(object.optString("Source"));
				bean.setProductId(object.optString("ProductId"));
				bean.setTitle(object.optString("Title"));
				bean.setImage(object.optString("Image"));
				bean.setUrl(object.optString("Url"));
				bean.setCommented(object.optString("Commented"));
				bean.setPraised(object.optString("Praised"));
				
				bean.setNickName(object.optString("NickName"));
				bean.setAvator(object.optString("Avator"));
				bean.setGender(object.optString("Gender"));
				bean.setScale(object.optString("Scale"));
				bean.setPKScore(object.optString("PKScore"));
				bean.setBrand(object.optString("Brand"));
				bean.setGlassModel(object.optString("GlassModel"));
				
				bean.setShareTopics(object.optString("ShareTopics"));
				bean.setIsReverse(object.optString("isReverse"));
				bean.setVote(object.optString("Vote"));
				bean.setScore(object.optString("Score"));
				bean.setComments(parseComments(object.optString("Comments")));
				list.add(bean);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Single-object counterpart of parsePlayingShares with the same keys. Returns null when raw is
	 * not JSON object text. Once the object parses, none of the optString reads can throw, so the
	 * bean is always fully populated.
	 */
	public static PlayingShareBean parsePlayingShare(String raw){
		PlayingShareBean bean = null;
		try{
			JSONObject object = new JSONObject(raw);

				bean = new PlayingShareBean();
				bean.setID(object.optString("ID"));
				bean.setUserId(object.optString("UserId"));
				bean.setContent(object.optString("Content"));
				bean.setShareTime(object.optString("ShareTime"));
				bean.setResource(object.optString("Resource"));
				bean.setModel(object.optString("Model"));
				bean.setLabel(object.optString("Label"));
				bean.setCommentCount(object.optString("CommentCount"));
				bean.setPraiseCount(object.optString("PraiseCount"));
				bean.setSource(object.optString("Source"));
				bean.setProductId(object.optString("ProductId"));
				bean.setTitle(object.optString("Title"));
				bean.setImage(object.optString("Image"));
				bean.setUrl(object.optString("Url"));
				bean.setCommented(object.optString("Commented"));
				bean.setPraised(object.optString("Praised"));
				
				bean.setNickName(object.optString("NickName"));
				bean.setAvator(object.optString("Avator"));
				bean.setGender(object.optString("Gender"));
				bean.setScale(object.optString("Scale"));
				bean.setPKScore(object.optString("PKScore"));
				bean.setBrand(object.optString("Brand"));
				bean.setGlassModel(object.optString("GlassModel"));
				
				bean.setShareTopics(object.optString("ShareTopics"));
				bean.setIsReverse(object.optString("isReverse"));
				bean.setVote(object.optString("Vote"));
				bean.setScore(object.optString("Score"));
				bean.setComments(parseComments(object.optString("Comments")));
		}catch (JSONException e){
			e.printStackTrace();
		}
		return bean;
	}
	
	/**
	 * Returns null, not an empty list, when raw is not a JSON array. This includes the empty
	 * string that optString gives for an absent Comments key, while an array of zero elements
	 * gives an empty list. A non-object element stops the loop, and earlier entries are kept.
	 */
	public static List<ItemInfo> parseComments(String raw){
		List<ItemInfo> list = null;
		try{
			JSONArray array = new JSONArray(raw);
			list = new ArrayList<>();
			for(int i=0; i<array.length(); i++){
				ItemInfo info = new ItemInfo();
				JSONObject object = array.getJSONObject(i);
				info.setName(object.optString("ShareId"));
				info.setImage(object.optString("ID"));
				info.setCode(object.optString("UserId"));
				info.setIcon(object.optString("ToUserId"));
				info.setColor(object.optString("NickName"));
				info.setSize(object.optString("Avator"));
				info.setType(object.optString("Gender"));
				info.setHeight(object.optString("ToNickName"));
				info.setExtra(object.optString("Content"));
				info.setValue(object.optString("CommentTime"));
				list.add(info);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Follows the same null and partial-list rules as parseComments: null for text that is not an
	 * array, and a non-object element stops the loop with earlier entries kept.
	 */
	public static List<DetailInfo> parsePraises(String raw){
		List<DetailInfo> list = null;
		try{
			JSONArray array = new JSONArray(raw);
			list = new ArrayList<>();
			for(int i=0; i<array.length(); i++){
				DetailInfo info = new DetailInfo();
				JSONObject object = array.getJSONObject(i);
				info.setName(object.optString("ShareId"));
				info.setTag(object.optString("ID"));
				info.setType(object.optString("UserId"));
				info.setLevel(object.optString("NickName"));
				info.setRegion(object.optString("Avator"));
				info.setCode(object.optString("Gender"));
				info.setRemark(object.optString("OpenID"));
				info.setRemarkName(object.optString("PraiseTime"));
				list.add(info);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Reads the same topic keys that parseShareDetail handles for type 2, copying them into
	 * ProductInfo fields. The null and partial-list rules match parseComments.
	 */
	public static List<ProductInfo> parseShareTopics(String raw){
		List<ProductInfo> list = null;
		try{
			JSONArray array = new JSONArray(raw);
			list = new ArrayList<>();
			for(int i=0; i<array.length(); i++){
				ProductInfo product = new ProductInfo();
				JSONObject object = array.getJSONObject(i);
				product.setProductId(object.optString("ID"));
				product.setName(object.optString("Title"));
				product.setBrand(object.optString("Description"));
				product.setModel(object.optString("DescriptionImage"));
				product.setPrice(object.optString("Order"));
				product.setImageUrl(object.optString("CreateTime"));
				product.setCategory(object.optString("ShareCount"));
				product.setDescription(object.optString("HeadImage"));
				list.add(product);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Each entry contributes Resource, Url and Location as strings. Absent keys become empty
	 * strings rather than causing the entry to be skipped.
	 */
	public static List<PhotoDownloader> parseResources(String raw){
		List<PhotoDownloader> list = null;
		try{
			JSONArray array = new JSONArray(raw);
			list = new ArrayList<>();
			for(int i=0; i<array.length(); i++){
				PhotoDownloader product = new PhotoDownloader();
				JSONObject object = array.getJSONObject(i);
				product.setObjectKey(object.optString("Resource"));
				product.setDirectory(object.optString("Url"));
				product.setOssDirectory(object.optString("Location"));
				list.add(product);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Copies seventeen shop keys into LensInfo setters, one key per setter. As in the other
	 * optString parsers, only a malformed array or a non-object element stops parsing.
	 */
	public static List<LensInfo> parseShops(String raw){
		List<LensInfo> list = null;
		try{
			JSONArray array = new JSONArray(raw);
			list = new ArrayList<>();
			for(int i=0; i<array.length(); i++){
				LensInfo lens = new LensInfo();
				JSONObject object = array.getJSONObject(i);
				lens.setName(object.optString("Id"));
				lens.setLensType(object.optString("ShopID"));
				lens.setCoating(object.optString("DisplayName"));
				lens.setFrame(object.optString("VenderName"));
				lens.setColorCode(object.optString("URL"));
				lens.setMaterial(object.optString("Cover"));
				lens.setWeight(object.optString("Price"));
				lens.setWidth(object.optString("Platform"));
				lens.setHeight(object.optString("PID"));
				lens.setBridgeWidth(object.optString("Order"));
				lens.setTempleLength(object.optString("Description"));
				lens.setLensWidth(object.optString("CreateTime"));
				lens.setShape(object.optString("Owner"));
				lens.setPrice(object.optString("State"));
				lens.setSize(object.optString("HeadImage"));
				lens.setImageUrl(object.optString("Type"));
				lens.setDescription(object.optString("Recommend"));
				list.add(lens);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return list;
	}
	
	/**
	 * Null input returns null. Other bad input returns the list created inside the try, which is
	 * empty or holds the groups read before the failure. Both name and images are required through
	 * getString. images is stored as a string, so any structure inside it is left for the caller
	 * to parse.
	 */
	public static List<GlassesMirrorModel> parseImageGroups(String rawResponse) {
		if (rawResponse == null) {
			return null;
		}
		List<GlassesMirrorModel> models = null;
		try {
			models = new ArrayList<>();
			JSONArray array = new JSONArray(rawResponse);
			for (int i=0; i<array.length(); i++){
				JSONObject object = new JSONObject();
				GlassesMirrorModel mirrorModel = new GlassesMirrorModel();
				object = array.getJSONObject(i);

				mirrorModel.setName(object.getString("name"));
				mirrorModel.setDescription(object.getString("images"));

				models.add(mirrorModel);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return models;
	}
	
	/**
	 * Returns null for null or empty text, which is what parseShareDetail passes when a banner
	 * card has no Banners key. Otherwise it reads each banner's keys into a ShareComment, with
	 * absent keys becoming empty strings and a non-object element ending the loop.
	 */
	private static List<PlayingShareWrapper.PlayingShareData.ShareComment> parseShareBanners(String json){
		List<PlayingShareWrapper.PlayingShareData.ShareComment> list = null;
		if (json == null || json.isEmpty()) {
			return null;
		}
		try{
			JSONArray array = new JSONArray(json);
			list = new ArrayList<>();
			for(int i=0; i< array.length(); i++){
				PlayingShareWrapper.PlayingShareData.ShareComment banner = new PlayingShareWrapper.PlayingShareData.ShareComment();
				JSONObject object = array.getJSONObject(i);
				banner.setCommentId(object.optString("ID"));
				banner.setUserId(object.optString("Order"));
				banner.setContent(object.optString("BannerImage"));
				banner.setAvator(object.optString("Url"));
				banner.setTime(object.optString("Title"));
				banner.setTargetId(object.optString("ShareTitle"));
				banner.setToUserName(object.optString("ShareContent"));
				list.add(banner);
			}
		}catch (JSONException e){
			e.printStackTrace();
		}
		return list;
	}

}
