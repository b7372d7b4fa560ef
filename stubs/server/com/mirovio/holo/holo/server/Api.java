package com.mirovio.holo.holo.server;

import static com.mirovio.holo.holo.helper.AppConstants.*;

import com.mirovio.holo.holo.helper.ResponseDecoder;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The API host of the server stand-in (see HoloServer): every call of the app, on an in-memory
 * store seeded from stubs/data/api.json and the catalogue files among the seeded objects.
 * Routes are "<path>?<first query key>" (case-insensitive), the HTTP method picks the operation.
 * Replies are {"Code": "...", "Content": ...} encoded with the app's ResponseDecoder; every value
 * is a string. Users are identified by their mobile number, which is also their ID.
 */
public class Api {

	interface Op {
		Object run(String method, Params p) throws Exception;
	}

	/** request parameters: null, "" and "null" read as ""; a name is matched exactly, else ignoring case */
	static class Params extends HashMap<String, String> {
		String get(String name) {
			String v = super.get(name);
			if (v == null)
				for (Map.Entry<String, String> e : entrySet())
					if (e.getKey().equalsIgnoreCase(name))
						v = e.getValue();
			return v == null || v.equals("null") ? "" : v;
		}
	}

	private static final String TIME = "yyyy-MM-dd HH:mm:ss SSS";
	private static final String[] USER_FIELDS = { "ID", "Mobile", "Avator", "OpenId", "OpenPwd", "Introduction",
			"NickName", "Position", "Gender" };
	private static final String[] SHARE_FIELDS = { "ID", "UserId", "Content", "ShareTime", "Resource", "Model", "Label",
			"Source", "Scale", "ProductId", "Brand", "GlassModel", "ShareTopics" };
	private static final String[] TOPIC_FIELDS = { "ID", "Title", "Description", "DescriptionImage", "Order",
			"CreateTime", "HeadImage" };
	private static final String[] MEDALS = { "Gold", "Silver", "Bronze" };

	private final HoloServer server;
	private final Map<String, Op> routes = new HashMap<String, Op>();
	private final Random random = new Random();
	private final String basePath;
	private long lastTime;
	private int nextId = 1000;

	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** "AccountType:UniqueNo" to mobile */
	private final Map<String, String> links = new HashMap<String, String>();
	private final Map<String, String> codes = new HashMap<String, String>();
	private final Set<String> verified = new HashSet<String>();
	private final List<JSONObject> topics = new ArrayList<JSONObject>();
	private final List<JSONObject> shares = new ArrayList<JSONObject>();
	private final List<JSONObject> cards = new ArrayList<JSONObject>();
	private final List<JSONObject> praises = new ArrayList<JSONObject>();
	private final List<JSONObject> comments = new ArrayList<JSONObject>();
	/** reports, suggestions, share records, withdrawals and share pages, as received */
	private final Map<String, List<JSONObject>> records = new HashMap<String, List<JSONObject>>();
	private final Map<String, JSONObject> glasses = new LinkedHashMap<String, JSONObject>();
	/** mall group name to the ids of its glasses */
	private final Map<String, List<String>> groups = new HashMap<String, List<String>>();
	private final Map<String, Set<String>> favourites = new HashMap<String, Set<String>>();
	private final Map<String, int[]> medalStock = new HashMap<String, int[]>();
	private final Set<String> draws = new HashSet<String>();
	/** filter name to its group */
	private final Map<String, String> vocabulary = new HashMap<String, String>();
	private final JSONObject seed;

	Api(HoloServer server) throws Exception {
		this.server = server;
		basePath = URI.create(BASE_URL).getPath();
		seed = new JSONObject(new String(Files.readAllBytes(new File(server.dataDir, "api.json").toPath()), "UTF-8"));
		JSONArray list = seed.getJSONArray("users");
		for (int i = 0; i < list.length(); i++) {
			JSONObject u = list.getJSONObject(i);
			u.put("ID", u.getString("Mobile")).put("Hash", hash(u.getString("Mobile"), u.optString("Password")));
			u.remove("Password");
			users.put(u.getString("Mobile"), u);
			if (u.has("UniqueNo"))
				links.put(u.getString("AccountType") + ":" + u.getString("UniqueNo"), u.getString("Mobile"));
		}
		addAll(topics, seed.getJSONArray("topics"));
		addAll(shares, seed.getJSONArray("shares"));
		addAll(cards, seed.getJSONArray("cards"));
		addAll(comments, seed.getJSONArray("comments"));
		addAll(praises, seed.getJSONArray("praises"));
		loadCatalogue(seed.getJSONObject("config"));
		JSONObject filters = seed.getJSONObject("filters");
		for (Iterator<String> it = filters.keys(); it.hasNext();) {
			String group = it.next();
			JSONArray names = filters.getJSONArray(group);
			for (int i = 0; i < names.length(); i++)
				vocabulary.put(names.getJSONObject(i).keys().next(), group);
		}

		on((m, p) -> reply(users.containsKey(p.get("mobile")) ? "5.1" : "5.2", null), CHECK_USER_PATH,
				CHECK_MOBILE_PATH, CHECK_EXIST_PATH, USER_EXIST_PATH);
		on(this::sms, REGIST_PATH, VERIFY_CODE_PATH, "sms");
		on(this::register, userApiPrefix, REGISTER_PATH);
		on(this::login, LOGIN_PATH);
		on(this::external, THIRD_LOGIN_PATH, "user/?external");
		on(this::password, "user/?password");
		on(this::security, "security/");
		on(this::info, USER_INFO_PATH, MODIFY_USER_INFO_PATH, UPDATE_INFO_PATH, UPDATE_AVATAR_PATH, "user/?info");
		on(this::score, USER_SCORE_PATH, URL_GET_SCORE, GET_MONEY_NUMBER_PATH);
		on(this::exchange, EXCHANGE_MEDAL_PATH);
		on(this::deposit, DEPOSIT_FROM_WEIXIN_PATH);
		on(this::draw, DRAW_MEDAL_PATH);
		on(this::glassMedals, GLASSES_PATH);
		on((m, p) -> reply("1", new JSONObject().put("Labels", seed.getJSONArray("labels"))), PLAYING_LABELS_PATH);
		on(this::labelContent, "Content/?label=");
		on(this::feed, "share/?sns");
		on(this::topics, "share/?topicKey", "share/?topickey=");
		on(this::newTopic, "share/?newTopic");
		on(this::share, "Share/?share", "share/?share", SQUARE_SHARE_PATH);
		on(this::detail, SHARE_DETAIL_PATH);
		on(this::page, SHARE_CONTENT_PATH);
		on((m, p) -> record("record", p, "UserNumber", "Target", "Type"), SHARE_RECORD_PATH);
		on(this::praise, PRAISE_PATH, SHARE_LIKE_PATH);
		on(this::praiseList, "Share/?praiseId=");
		on(this::comment, COMMENT_PATH);
		on(this::commentList, "Share/?commentId=");
		on((m, p) -> record("report", p, "AppId", "Type", "ID"), "general/?complaint");
		on((m, p) -> p.get("Content").isEmpty() ? reply("0", null) : record("suggestion", p, "Content", "AppID"),
				URL_SUGGESTION);
		on((m, p) -> reply("1", seed.getJSONObject("filters")), GLASSES_FILTER_URL, FILTER_PATH);
		on(this::search, GLASSES_SEARCH_PATH, GLASSES_FILTER_PATH);
		on(this::favourite, "glass/?favorite", "glass/?delFav");
		on(this::config, GLASSES_DATA_URL_PATH, API_PATH_DATA_SOURCE, BANNER_CONFIG_PATH, GLASSES_CONFIG_PATH,
				AD_CONFIG_PATH, VERSION_CHECK_API);
	}

	/** The last verification code issued for a mobile (there is no SMS here; it is also printed). */
	public synchronized String getCode(String mobile) {
		return codes.get(mobile);
	}

	// ---- routing ----

	private void on(Op op, String... paths) {
		for (String path : paths) {
			String[] key = key(path);
			routes.put(key[key[0] != null ? 0 : 1], op);
		}
	}

	/** {"path?k=v" or null when v is empty, "path?k"}, lower case */
	private static String[] key(String pathAndQuery) {
		int q = pathAndQuery.indexOf('?');
		String path = (q < 0 ? pathAndQuery : pathAndQuery.substring(0, q)).toLowerCase(Locale.US);
		String first = q < 0 ? "" : pathAndQuery.substring(q + 1).split("&", 2)[0].toLowerCase(Locale.US);
		int eq = first.indexOf('=');
		String k = eq < 0 ? first : first.substring(0, eq);
		return new String[] { eq < 0 || eq == first.length() - 1 ? null : path + "?" + first, path + "?" + k };
	}

	void handle(HttpExchange ex) throws Exception {
		URI uri = ex.getRequestURI();
		String path = uri.getPath() == null ? "" : uri.getPath();
		path = path.startsWith(basePath) ? path.substring(basePath.length()) : path.substring(1);
		String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
		String[] key = key(path + "?" + query);
		Op op = key[0] != null && routes.containsKey(key[0]) ? routes.get(key[0]) : routes.get(key[1]);
		if (op == null)
			op = routes.get(path.toLowerCase(Locale.US) + "?");
		if (op == null) {
			HoloServer.send(ex, 404, new byte[0], null);
			return;
		}
		Params p = new Params();
		parse(query, p);
		if (!"GET".equals(ex.getRequestMethod()))
			parse(new String(HoloServer.readBody(ex), "UTF-8"), p);
		Object result;
		synchronized (this) {
			try {
				result = op.run(ex.getRequestMethod(), p);
			} catch (Exception e) {
				e.printStackTrace();
				result = reply("0", null);
			}
		}
		if (result instanceof byte[])
			HoloServer.send(ex, 200, (byte[]) result, "image/png");
		else
			HoloServer.send(ex, 200, ResponseDecoder.encode(result.toString()).getBytes("UTF-8"), "text/plain; charset=utf-8");
	}

	private static void parse(String form, Params p) throws Exception {
		for (String pair : form.split("[&?]")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	// ---- helpers ----

	private static JSONObject reply(String code, Object content) throws JSONException {
		JSONObject reply = new JSONObject().put("Code", code);
		return content == null ? reply : reply.put("Content", content);
	}

	private static void addAll(List<JSONObject> to, JSONArray from) throws JSONException {
		for (int i = 0; i < from.length(); i++)
			to.add(from.getJSONObject(i));
	}

	private String id() {
		return String.valueOf(nextId++);
	}

	/** now, strictly after the last time given out, so that time cursors never skip an entry */
	private String now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return new SimpleDateFormat(TIME, Locale.US).format(new Date(lastTime));
	}

	private static boolean isTime(String text) {
		try {
			SimpleDateFormat format = new SimpleDateFormat(TIME, Locale.US);
			format.setLenient(false);
			format.parse(text);
			return text.length() == TIME.length();
		} catch (ParseException e) {
			return false;
		}
	}

	private static String hash(String mobile, String password) throws Exception {
		byte[] digest = MessageDigest.getInstance("SHA-256").digest((mobile + ":" + password).getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private static String money(double amount) {
		return String.format(Locale.US, "%.2f", amount);
	}

	private static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static JSONObject copy(JSONObject from, String... names) throws JSONException {
		JSONObject to = new JSONObject();
		for (String name : names)
			to.put(name, from.optString(name));
		return to;
	}

	private static <T> List<T> page(List<T> list, int page, int size) {
		int from = Math.max(0, (page - 1) * size);
		return from >= list.size() ? new ArrayList<T>() : list.subList(from, Math.min(list.size(), from + size));
	}

	private Object record(String kind, Params p, String... names) throws JSONException {
		String id = id();
		JSONObject r = new JSONObject().put("RecordId", id).put("Time", now());
		for (String name : names)
			r.put(name, p.get(name));
		if (!records.containsKey(kind))
			records.put(kind, new ArrayList<JSONObject>());
		records.get(kind).add(r);
		return reply("1", new JSONObject().put("ID", id));
	}

	/** reports, suggestions, share records, withdrawals or pages received so far */
	public synchronized List<JSONObject> getRecords(String kind) {
		return records.containsKey(kind) ? new ArrayList<JSONObject>(records.get(kind)) : new ArrayList<JSONObject>();
	}

	/** a copy of the stored user (profile fields, score, medals, amount), or null */
	public synchronized JSONObject getUser(String mobile) throws JSONException {
		return users.containsKey(mobile) ? new JSONObject(users.get(mobile).toString()) : null;
	}

	/** the shares not deleted, oldest first, as the viewer sees them (counts, latest comments) */
	public synchronized List<JSONObject> getShares(String viewer) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : shares)
			if (!s.optBoolean("Deleted"))
				list.add(shareJson(s, viewer));
		return list;
	}

	/** the topics with their share counts */
	public synchronized List<JSONObject> getTopics() throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject t : topics)
			list.add(topicJson(t));
		return list;
	}

	// ---- accounts ----

	private JSONObject user(JSONObject u) throws JSONException {
		return copy(u, USER_FIELDS);
	}

	/** POST issues a code for Mobile, PUT checks it; a checked mobile may then register or reset once */
	private Object sms(String method, Params p) throws Exception {
		String mobile = p.get("Mobile");
		if (mobile.isEmpty())
			return reply("0", null);
		if ("POST".equals(method)) {
			String code = String.format(Locale.US, "%06d", random.nextInt(1000000));
			codes.put(mobile, code);
			System.out.println("[HoloServer] verification code for " + mobile + ": " + code);
			return reply("1", null);
		}
		if (p.get("Code").isEmpty() || !p.get("Code").equals(codes.get(mobile)))
			return reply("0", null);
		codes.remove(mobile);
		verified.add(mobile);
		return reply("1", null);
	}

	/** a phone account (Password), or with UniqueNo a third-party account bound to the phone */
	private Object register(String method, Params p) throws Exception {
		String mobile = p.get("Mobile");
		if (users.containsKey(mobile) || !verified.remove(mobile))
			return reply("0", null);
		String gender = p.get("Gender").equals("2") ? "2" : "1";
		JSONObject u = new JSONObject().put("ID", mobile).put("Mobile", mobile).put("NickName", p.get("NickName"))
				.put("Gender", gender).put("Position", p.get("Position")).put("Avator", p.get("Avator"))
				.put("Introduction", "").put("OpenId", p.get("UniqueNo")).put("OpenPwd", "")
				.put("AccountType", p.get("AccountType")).put("Score", "0").put("Gold", "0").put("Silver", "0")
				.put("Bronze", "0").put("Amount", "0.00");
		if (p.get("UniqueNo").isEmpty()) {
			u.put("Hash", hash(mobile, ResponseDecoder.decode(p.get("Password"))));
		} else {
			links.put(p.get("AccountType") + ":" + p.get("UniqueNo"), mobile);
		}
		users.put(mobile, u);
		return reply("1", user(u));
	}

	private Object login(String method, Params p) throws Exception {
		JSONObject u = users.get(p.get("Mobile"));
		if (u == null || !u.has("Hash"))
			return reply("0", null);
		String password = ResponseDecoder.decode(p.get("Password"));
		return u.getString("Hash").equals(hash(p.get("Mobile"), password)) ? reply("1", user(u)) : reply("0", null);
	}

	/** third-party login: "6.10" when the account has no bound phone yet */
	private Object external(String method, Params p) throws Exception {
		JSONObject u = users.get(links.get(p.get("AccountType") + ":" + p.get("UniqueNo")));
		return u == null ? reply("6.10", null) : reply("1", user(u));
	}

	private Object password(String method, Params p) throws Exception {
		String mobile = p.get("Mobile");
		JSONObject u = users.get(mobile);
		if (u == null || !verified.contains(mobile))
			return reply("0", null);
		String password = ResponseDecoder.decode(p.get("NewPassword"));
		verified.remove(mobile);
		u.put("Hash", hash(mobile, password));
		return reply("1", null);
	}

	/** POST registers the device and gives its AppID; GET gives a token valid for 30 days */
	private Object security(String method, Params p) throws Exception {
		if ("POST".equals(method)) {
			String appId = "A" + id();
			return reply("1", new JSONObject().put("AppID", appId));
		}
		String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		JSONObject token = new JSONObject().put("AppID", p.get("AppID")).put("expire_in", expire);
		return reply("1", new JSONObject().put("Token", ResponseDecoder.encode(token.toString())));
	}

	/** Info = "<Field>-<value>", split at the first '-' */
	private Object info(String method, Params p) throws Exception {
		JSONObject u = users.get(p.get("UserNumber"));
		String info = p.get("Info");
		int dash = info.indexOf('-');
		if (u == null || dash < 0)
			return reply("0", null);
		String field = info.substring(0, dash), value = info.substring(dash + 1);
		if (!field.matches("NickName|Introduction|Gender|Position|Avator") || field.equals("Gender") && !value.matches("[12]"))
			return reply("0", null);
		u.put(field, value);
		return reply("1", null);
	}

	// ---- points, medals, money ----

	private Object score(String method, Params p) throws Exception {
		JSONObject u = users.get(p.get("UserNumber"));
		return u == null ? reply("0", null) : reply("1", copy(u, "Score", "Gold", "Silver", "Bronze", "Amount"));
	}

	/** Medal 1 gold, 2 silver, 3 bronze: one medal is taken and its value credited */
	private Object exchange(String method, Params p) throws Exception {
		JSONObject u = users.get(p.get("UserNumber"));
		int medal = parseInt(p.get("Medal"), 0) - 1;
		if (u == null || medal < 0 || medal > 2 || parseInt(u.getString(MEDALS[medal]), 0) <= 0)
			return reply("0", new JSONObject().put("Amount", "0"));
		double value = seed.getJSONArray("medalValues").getDouble(medal);
		u.put(MEDALS[medal], String.valueOf(parseInt(u.getString(MEDALS[medal]), 0) - 1));
		u.put("Amount", money(Double.parseDouble(u.getString("Amount")) + value));
		return reply("1", new JSONObject().put("Amount", money(value)));
	}

	/**
	 * Withdrawal to WeChat: the amount (at least 10, at most the balance) is taken from the balance
	 * and recorded; the reply is the picture the user scans (payment itself is not rebuilt here).
	 */
	private Object deposit(String method, Params p) throws Exception {
		JSONObject u = users.get(p.get("UserNumber"));
		double amount, balance = u == null ? 0 : Double.parseDouble(u.getString("Amount"));
		try {
			amount = Double.parseDouble(p.get("Amount"));
		} catch (NumberFormatException e) {
			amount = 0;
		}
		if (u == null || amount < 10 || amount > balance + 0.001)
			return reply("0", null);
		u.put("Amount", money(balance - amount));
		record("withdrawal", p, "UserNumber", "Amount");
		return server.getObject(HoloServer.CONFIG_BUCKET, "deposit.png");
	}

	private int[] stock(String glassId) throws JSONException {
		if (!medalStock.containsKey(glassId)) {
			JSONArray s = seed.getJSONArray("medalStock");
			medalStock.put(glassId, new int[] { s.getInt(0), s.getInt(1), s.getInt(2) });
		}
		return medalStock.get(glassId);
	}

	/**
	 * One draw per user, glasses and day. WinnerType 1 with MedalType 1-3 when a medal is won from
	 * the glasses' stock, 0 when not, 2 when the stock is used up.
	 */
	private Object draw(String method, Params p) throws Exception {
		JSONObject u = users.get(p.get("UserNumber"));
		String glassId = p.get("GlassId");
		if (u == null || !glasses.containsKey(glassId))
			return reply("0", null);
		int[] stock = stock(glassId);
		int left = stock[0] + stock[1] + stock[2];
		String winner = "0", medal = "0";
		if (left == 0) {
			winner = "2";
		} else if (draws.add(u.getString("ID") + "/" + glassId + "/" + now().substring(0, 10))) {
			int pick = random.nextInt(2 * left);
			for (int i = 0; i < 3; pick -= stock[i++]) {
				if (pick < stock[i]) {
					stock[i]--;
					u.put(MEDALS[i], String.valueOf(parseInt(u.getString(MEDALS[i]), 0) + 1));
					winner = "1";
					medal = String.valueOf(i + 1);
					break;
				}
			}
		}
		return reply("1", new JSONObject().put("WinnerType", winner).put("MedalType", medal));
	}

	/** "1" for each medal kind the glasses still have */
	private Object glassMedals(String method, Params p) throws Exception {
		if (!glasses.containsKey(p.get("medals")))
			return reply("0", null);
		int[] stock = stock(p.get("medals"));
		JSONObject medals = new JSONObject().put("FirstMedal", stock[0] > 0 ? "1" : "0")
				.put("SecondMedal", stock[1] > 0 ? "1" : "0").put("ThirdMedal", stock[2] > 0 ? "1" : "0");
		return reply("1", new JSONObject().put("Medals", new JSONArray().put(medals)));
	}

	// ---- labels, topics, shares ----

	private JSONObject find(List<JSONObject> list, String id) {
		for (JSONObject o : list)
			if (o.optString("ID").equals(id))
				return o;
		return null;
	}

	private JSONObject liveShare(String id) {
		JSONObject s = find(shares, id);
		return s == null || s.optBoolean("Deleted") ? null : s;
	}

	private static String topicOf(String text) {
		String t = text.replace("#", "").trim();
		return t.equals("null") ? "" : t;
	}

	private JSONObject topicJson(JSONObject t) throws JSONException {
		int count = 0;
		for (JSONObject s : shares)
			if (!s.optBoolean("Deleted") && topicOf(s.optString("ShareTopics")).equals(t.getString("Title")))
				count++;
		return copy(t, TOPIC_FIELDS).put("ShareCount", String.valueOf(count));
	}

	private JSONObject commentJson(JSONObject c) throws JSONException {
		JSONObject u = users.get(c.getString("UserId")), to = users.get(c.getString("ToUserId"));
		return copy(c, "ShareId", "ID", "UserId", "ToUserId", "Content", "CommentTime")
				.put("NickName", u == null ? "" : u.getString("NickName")).put("Avator", u == null ? "" : u.getString("Avator"))
				.put("Gender", u == null ? "" : u.getString("Gender")).put("ToNickName", to == null ? "" : to.getString("NickName"));
	}

	private List<JSONObject> of(List<JSONObject> list, String shareId) {
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (JSONObject o : list)
			if (o.optString("ShareId").equals(shareId))
				found.add(o);
		return found;
	}

	/** a share as the viewer sees it, with its counts, owner and latest two comments */
	private JSONObject shareJson(JSONObject s, String viewer) throws JSONException {
		JSONObject out = copy(s, SHARE_FIELDS);
		String id = s.getString("ID");
		List<JSONObject> shareComments = of(comments, id), sharePraises = of(praises, id);
		boolean praised = false, commented = false;
		for (JSONObject o : sharePraises)
			praised |= o.getString("UserId").equals(viewer);
		JSONArray latest = new JSONArray();
		for (int i = shareComments.size() - 1; i >= 0; i--) {
			commented |= shareComments.get(i).getString("UserId").equals(viewer);
			if (latest.length() < 2)
				latest.put(commentJson(shareComments.get(i)));
		}
		JSONObject owner = users.get(s.getString("UserId"));
		out.put("PraiseCount", String.valueOf(sharePraises.size())).put("Praised", praised ? "1" : "0")
				.put("CommentCount", String.valueOf(shareComments.size())).put("Commented", commented ? "1" : "0")
				.put("Comments", latest);
		if (owner != null)
			out.put("NickName", owner.getString("NickName")).put("Avator", owner.getString("Avator"))
					.put("Gender", owner.getString("Gender")).put("Score", owner.getString("Score") + ","
							+ owner.getString("Gold") + "," + owner.getString("Silver") + "," + owner.getString("Bronze"));
		return out;
	}

	/** cards of one label by Order: 1 a share, 2 a topic, 3 a set of banners */
	private Object labelContent(String method, Params p) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject c : cards)
			if (c.getString("Label").equals(p.get("label")) && (!c.getString("Type").equals("1") || liveShare(c.getString("Ref")) != null))
				list.add(c);
		Collections.sort(list, (a, b) -> Integer.compare(a.optInt("Order"), b.optInt("Order")));
		JSONArray out = new JSONArray();
		for (JSONObject c : page(list, parseInt(p.get("pi"), 1), parseInt(p.get("ps"), 10))) {
			String type = c.getString("Type");
			Object model = type.equals("1") ? shareJson(liveShare(c.getString("Ref")), p.get("uid"))
					: type.equals("2") ? topicJson(find(topics, c.getString("Ref")))
					: new JSONObject().put("Banners", c.getJSONArray("Banners"));
			out.put(copy(c, "ID", "Type", "Order").put("Model", model));
		}
		return reply("1", new JSONObject().put("Contents", out));
	}

	/** the square, newest first, or one topic's shares; Type 2 continues after ShareId */
	private Object feed(String method, Params p) throws Exception {
		String topic = topicOf(p.get("Topic"));
		int after = p.get("Type").equals("2") && !p.get("ShareId").isEmpty() ? parseInt(p.get("ShareId"), 0) : Integer.MAX_VALUE;
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject s : shares)
			if (!s.optBoolean("Deleted") && parseInt(s.getString("ID"), 0) < after
					&& (topic.isEmpty() || topicOf(s.optString("ShareTopics")).equals(topic)))
				list.add(s);
		Collections.sort(list, (a, b) -> Integer.compare(b.optInt("ID"), a.optInt("ID")));
		JSONArray out = new JSONArray();
		for (JSONObject s : page(list, 1, parseInt(p.get("PageSize"), 10)))
			out.put(shareJson(s, p.get("UserNumber")));
		JSONObject content = new JSONObject().put("Shares", out);
		JSONObject t = topic.isEmpty() ? null : findTopic(topic);
		if (!topic.isEmpty())
			content.put("TopicImage", t == null ? "" : t.optString("HeadImage"))
					.put("TopicContent", t == null ? "" : t.optString("Description"));
		return reply("1", content);
	}

	private JSONObject findTopic(String title) {
		for (JSONObject t : topics)
			if (t.optString("Title").equals(title))
				return t;
		return null;
	}

	/** topics whose title holds the keyword (all without one), most discussed first */
	private Object topics(String method, Params p) throws Exception {
		String keyword = topicOf(p.get("topickey"));
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject t : topics)
			if (t.getString("Title").contains(keyword))
				list.add(topicJson(t));
		Collections.sort(list, (a, b) -> Integer.compare(b.optInt("ShareCount"), a.optInt("ShareCount")));
		return reply("1", new JSONObject().put("Topics", new JSONArray(list)));
	}

	private Object newTopic(String method, Params p) throws Exception {
		String title = topicOf(p.get("Title"));
		if (title.isEmpty())
			return reply("0", null);
		if (findTopic(title) == null)
			topics.add(new JSONObject().put("ID", id()).put("Title", title).put("Description", p.get("Description"))
					.put("DescriptionImage", "").put("Order", "0").put("CreateTime", now()).put("HeadImage", ""));
		return reply("1", null);
	}

	/** POST publishes a share (Source 3 a photo, 1 a try-on with Product); PUT deletes the owner's share */
	private Object share(String method, Params p) throws Exception {
		String userNumber = p.get("UserNumber");
		if ("PUT".equals(method)) {
			JSONObject s = liveShare(p.get("ShareId"));
			if (s == null || !s.getString("UserId").equals(userNumber))
				return reply("0", null);
			s.put("Deleted", true);
			return reply("1", null);
		}
		if (!users.containsKey(userNumber))
			return reply("0", null);
		String topic = topicOf(p.get("ShareTopics")), product = p.get("Product");
		JSONObject glass = glasses.get(product);
		JSONObject s = new JSONObject().put("ID", id()).put("UserId", userNumber).put("Content", p.get("Content"))
				.put("ShareTime", now()).put("Resource", p.get("Resource")).put("Model", p.get("Model")).put("Label", "")
				.put("Source", p.get("Source")).put("Scale", p.get("Scale").isEmpty() ? "1" : p.get("Scale"))
				.put("ProductId", product).put("Brand", glass == null ? "" : glass.getString("Brand"))
				.put("GlassModel", glass == null ? "" : glass.getString("Model"))
				.put("ShareTopics", topic.isEmpty() ? "" : "#" + topic + "#").put("TryonImg", p.get("TryonImg"));
		shares.add(s);
		return reply("1", new JSONObject().put("ID", s.getString("ID")));
	}

	private Object detail(String method, Params p) throws Exception {
		JSONObject s = liveShare(p.get("ShareId"));
		return s == null ? reply("4.1", null) : reply("1", shareJson(s, p.get("UserNumber")));
	}

	/** keeps the images of a multi-image try-on; Value is its page's name under SHARE_PAGE_URL */
	private Object page(String method, Params p) throws Exception {
		if (p.get("TryonImg").isEmpty())
			return reply("0", null);
		JSONObject r = (JSONObject) record("page", p, "UserNumber", "Source", "TryonImg");
		return reply("1", new JSONObject().put("Value", r.getJSONObject("Content").getString("ID") + ".html"));
	}

	// ---- praises and comments ----

	/** POST praises, PUT takes the praise back: "7.5" praised, "7.11" not praised */
	private Object praise(String method, Params p) throws Exception {
		String userNumber = p.get("UserNumber");
		JSONObject s = liveShare(p.get("ShareId"));
		if (s == null || !users.containsKey(userNumber))
			return reply("0", null);
		JSONObject mine = null;
		for (JSONObject o : of(praises, s.getString("ID")))
			if (o.getString("UserId").equals(userNumber))
				mine = o;
		if ("POST".equals(method)) {
			if (mine == null)
				praises.add(new JSONObject().put("ID", id()).put("ShareId", s.getString("ID")).put("UserId", userNumber)
						.put("PraiseTime", now()));
			return reply("7.5", null);
		}
		praises.remove(mine);
		return reply("7.11", null);
	}

	/** praises after date, oldest first, at most count */
	private Object praiseList(String method, Params p) throws Exception {
		String date = p.get("date");
		JSONArray out = new JSONArray();
		for (JSONObject o : of(praises, p.get("praiseId"))) {
			if (!isTime(date) || out.length() >= parseInt(p.get("count"), 20) || o.getString("PraiseTime").compareTo(date) <= 0)
				continue;
			JSONObject u = users.get(o.getString("UserId"));
			out.put(copy(o, "ShareId", "ID", "UserId", "PraiseTime").put("OpenID", u == null ? "" : u.optString("OpenId"))
					.put("NickName", u == null ? "" : u.getString("NickName"))
					.put("Avator", u == null ? "" : u.getString("Avator")).put("Gender", u == null ? "" : u.getString("Gender")));
		}
		return reply("1", new JSONObject().put("Praises", out));
	}

	/** POST adds a comment (a reply when ToNumber names a user): "7.3"; PUT deletes CommentId of ShareId */
	private Object comment(String method, Params p) throws Exception {
		if ("PUT".equals(method)) {
			JSONObject c = find(of(comments, p.get("ShareId")), p.get("CommentId"));
			if (c == null)
				return reply("0", null);
			comments.remove(c);
			return reply("1", null);
		}
		JSONObject s = liveShare(p.get("ShareId"));
		if (s == null || !users.containsKey(p.get("UserNumber")) || p.get("Content").isEmpty())
			return reply("0", null);
		String to = users.containsKey(p.get("ToNumber")) ? p.get("ToNumber") : "0";
		comments.add(new JSONObject().put("ID", id()).put("ShareId", s.getString("ID")).put("UserId", p.get("UserNumber"))
				.put("ToUserId", to).put("Content", p.get("Content")).put("CommentTime", now()));
		return reply("7.3", null);
	}

	/** comments before date, newest first, at most count */
	private Object commentList(String method, Params p) throws Exception {
		String date = p.get("date");
		List<JSONObject> list = of(comments, p.get("commentId"));
		JSONArray out = new JSONArray();
		for (int i = list.size() - 1; i >= 0 && isTime(date) && out.length() < parseInt(p.get("count"), 10); i--)
			if (list.get(i).getString("CommentTime").compareTo(date) < 0)
				out.put(commentJson(list.get(i)));
		return reply("1", new JSONObject().put("Comments", out));
	}

	// ---- glasses, favourites, configuration ----

	private byte[] object(String ossPath) {
		int slash = ossPath.indexOf('/');
		return slash < 0 ? null : server.getObject(ossPath.substring(0, slash), ossPath.substring(slash + 1));
	}

	/** the glasses of the categories file and the mall groups, as the config pointers name them */
	private void loadCatalogue(JSONObject config) throws Exception {
		JSONArray categories = new JSONArray(new String(object(config.getString("glasses")), "UTF-8"));
		for (int i = 0; i < categories.length(); i++) {
			JSONArray list = new JSONObject(new String(object(categories.getJSONObject(i).getString("Glasses")), "UTF-8"))
					.getJSONArray("Glasses");
			for (int j = 0; j < list.length(); j++)
				glasses.put(list.getJSONObject(j).getString("GlassId"), list.getJSONObject(j));
		}
		JSONArray mall = new JSONArray(new String(object(config.getString("mall")), "UTF-8"));
		for (int i = 0; i < mall.length(); i++) {
			JSONArray list = mall.getJSONObject(i).optJSONArray("Glasses");
			for (int j = 0; list != null && j < list.length(); j++) {
				List<String> ids = new ArrayList<String>();
				JSONArray members = list.getJSONObject(j).getJSONArray("Glasses");
				for (int k = 0; k < members.length(); k++)
					ids.add(members.getJSONObject(k).getString("GlassId"));
				groups.put(list.getJSONObject(j).getString("Name"), ids);
			}
		}
	}

	private JSONObject glassJson(JSONObject g, String viewer) throws JSONException {
		Set<String> fans = favourites.get(g.getString("GlassId"));
		return new JSONObject(g.toString()).put("Favorite", String.valueOf(fans == null ? 0 : fans.size()))
				.put("Favorited", fans != null && fans.contains(viewer) ? "1" : "0");
	}

	/**
	 * Filter "page-keywords" (search: every keyword is in a name of the glasses) or
	 * "page:page-shop<Id>" / "page:page-category<group Name>" (listing); ten a page
	 */
	private Object search(String method, Params p) throws Exception {
		String filter = p.get("Filter").replaceFirst("^page:", "");
		int dash = filter.indexOf('-');
		String terms = dash < 0 ? filter : filter.substring(dash + 1);
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (JSONObject g : glasses.values()) {
			String gender = g.getString("Gender").equals("1") ? "女性" : g.getString("Gender").equals("2") ? "男性" : "通用";
			boolean match;
			if (p.get("Filter").startsWith("page:") && terms.startsWith("shop")) {
				match = g.getString("PID").equals(terms.substring(4));
			} else if (p.get("Filter").startsWith("page:") && terms.startsWith("category")) {
				List<String> ids = groups.get(terms.substring(8));
				match = ids != null && ids.contains(g.getString("GlassId"));
			} else {
				String names = g.getString("Title") + " " + g.getString("Brand") + " " + g.getString("Category") + " "
						+ g.getString("Feature") + " " + g.getString("Frame") + " " + g.getString("Model") + " " + gender;
				// names of one filter group are alternatives; every group and every other word must match
				Map<String, Boolean> hits = new HashMap<String, Boolean>();
				for (String word : terms.trim().split("\\s+"))
					hits.merge(vocabulary.containsKey(word) ? vocabulary.get(word) : "=" + word, names.contains(word), Boolean::logicalOr);
				match = !hits.containsValue(false);
			}
			if (match)
				list.add(glassJson(g, p.get("UserNumber")));
		}
		JSONArray out = new JSONArray();
		for (JSONObject g : page(list, parseInt(dash < 0 ? "1" : filter.substring(0, dash), 1), 10))
			out.put(g);
		return reply("1", new JSONObject().put("Glasses", out));
	}

	/** favorite: "8.1"; delFav: "8.7" */
	private Object favourite(String method, Params p) throws Exception {
		String userNumber = p.get("UserNumber"), glassId = p.get("GlassId");
		if (!users.containsKey(userNumber) || !glasses.containsKey(glassId))
			return reply("0", null);
		if (!favourites.containsKey(glassId))
			favourites.put(glassId, new HashSet<String>());
		if (p.containsKey("favorite")) {
			favourites.get(glassId).add(userNumber);
			return reply("8.1", null);
		}
		favourites.get(glassId).remove(userNumber);
		return reply("8.7", null);
	}

	/** config=glasses|mirror|banner|mall|advert: Value names the current file; config=version: the app's latest version */
	private Object config(String method, Params p) throws Exception {
		String name = p.get("config");
		if (name.equals("version"))
			return reply("1", seed.getJSONObject("version"));
		String value = seed.getJSONObject("config").optString(name);
		return value.isEmpty() ? reply("0", null) : reply("1", new JSONObject().put("Value", value));
	}

	/** What config=name answers from now on (as the operators publish it): "version" takes the version's fields, other names a file; returns the former value */
	public synchronized Object setConfig(String name, Object value) throws JSONException {
		JSONObject holder = name.equals("version") ? seed : seed.getJSONObject("config");
		Object former = holder.opt(name);
		holder.put(name, value);
		return former;
	}
}
