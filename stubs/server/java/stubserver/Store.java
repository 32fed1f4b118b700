/*
 * Stands in for the app's own server (with StubServer and Request): its whole state in memory, loaded
 * from stubs/server/data.json, the changes the app's calls make to it, the score rules, and the JSON
 * the app reads. Every answer is computed from this state. Times are seconds since the epoch.
 */
package stubserver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store {

	/** An answer other than 200: its status and a short reason. */
	static class Fail extends RuntimeException {
		final int status;

		Fail(int status, String reason) {
			super(reason);
			this.status = status;
		}
	}

	static final int PAGE_SIZE = 10;

	// The score rules, all in one place: what publishing one work and giving one like are worth,
	// and the levels (the score each starts at, and its title).
	static final int PUBLISH_SCORE = 10;
	static final int LOVE_SCORE = 2;
	static final int[] LEVEL_SCORES = {0, 30, 100, 200, 500};
	static final String[] LEVEL_TITLES = {"童画新手", "小画家", "童画达人", "童画大师", "童画明星"};

	public final List<JSONObject> users, items, loves, comments, topics, releases, messages;
	/** What the app sent: stats events, crash logs, feedback, and the uploaded images and voices. */
	public final List<JSONObject> events = new ArrayList<>(), errlogs = new ArrayList<>(),
			feedback = new ArrayList<>(), uploads = new ArrayList<>();
	final JSONObject visitor, system;
	final File filesDir;
	final Map<String, byte[]> uploadedFiles = new HashMap<>();
	private final Map<String, int[]> imageSizes = new HashMap<>();
	private long seq;

	Store(File dir) throws IOException, JSONException {
		filesDir = new File(dir, "files");
		JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()),
				StandardCharsets.UTF_8));
		visitor = data.getJSONObject("visitor");
		system = data.getJSONObject("system");
		users = list(data, "users");
		items = list(data, "items");
		loves = list(data, "loves");
		comments = list(data, "comments");
		topics = list(data, "topics");
		releases = list(data, "releases");
		messages = new ArrayList<>();
		for (JSONObject love : loves) {
			notifyOwner("love", love.optInt("user"), love.optInt("item"), love);
		}
		for (JSONObject comment : comments) {
			notifyOwner("comment", comment.optInt("user"), comment.optInt("item"), comment);
		}
		for (JSONObject note : list(data, "system_messages")) {
			messages.add(obj("_id", messages.size() + 1, "seq", ++seq, "type", "sys", "to", note.optInt("user"),
					"text", note.optString("text"), "ins_timestamp", note.optLong("ins_timestamp")));
		}
	}

	private List<JSONObject> list(JSONObject data, String key) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = data.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(put(array.optJSONObject(i), "seq", ++seq));
		}
		return list;
	}

	// ---------------------------------------------------------------- users and tokens

	/** The token's user; null for a visitor (no token), or for an unknown token when none is needed. */
	JSONObject viewer(Request r, boolean needed) {
		if (r.token.isEmpty()) {
			return null;
		}
		for (JSONObject user : users) {
			if (user.optString("token").equals(r.token)) {
				return user;
			}
		}
		if (needed) {
			throw new Fail(401, "token not valid");
		}
		return null;
	}

	/** The token's user, for a call a visitor may not make. */
	JSONObject member(Request r) {
		JSONObject user = viewer(r, true);
		if (user == null) {
			throw new Fail(403, "login needed");
		}
		return user;
	}

	JSONObject user(int id) {
		return find(users, id, "user");
	}

	JSONObject userByCode(String code) {
		for (JSONObject user : users) {
			if (user.optString("code").equals(code)) {
				return user;
			}
		}
		throw new Fail(401, "unknown code");
	}

	/** The answer to a sign-in: the user with its token and its links. */
	JSONObject login(JSONObject user, String provider, String base) {
		return obj("_id", user.optInt("_id"), "nick", user.optString("nick"), "token", user.optString("token"),
				"portrait", src(base, user.optString("portrait")), "account", user.optString("account"),
				"user_no", user.optString("user_no"), "auth_type", provider,
				"links", links("user", base + "/user/" + user.optInt("_id"), "score", base + "/score",
						"popularize", base + "/popularize"));
	}

	/** A user page: the user, and (one page of) its actions, all of them or only its own works. */
	JSONObject userPage(JSONObject user, JSONObject viewer, boolean ownWorksOnly, Request r) {
		String base = r.base();
		JSONObject ext = user.optJSONObject("ext_data");
		JSONObject extData = new JSONObject();
		for (String key : new String[] {"phone", "address", "qq", "email", "intro"}) {
			put(extData, key, ext == null ? "" : ext.optString(key));
		}
		JSONObject page = obj("_id", user.optInt("_id"), "nick", user.optString("nick"),
				"portrait", src(base, user.optString("portrait")), "age", user.optInt("age"),
				"user_type", user.optInt("user_type"), "edit", user == viewer ? 1 : 0,
				"publish_total", select(items, i -> i.optInt("owner") == user.optInt("_id")).size(),
				"ext_data", extData);
		return page(page, "actions", actions(user, ownWorksOnly), r, action -> actionView(action, viewer, base));
	}

	/** The owner's changes to its own page; answers the changed page. */
	JSONObject changeUser(JSONObject user, JSONObject viewer, JSONObject changes, Request r) {
		if (user != viewer) {
			throw new Fail(403, "only the user may change its page");
		}
		if (changes.has("portrait_id")) {
			JSONObject upload = upload(changes.optString("portrait_id"), "image");
			put(user, "portrait", upload.optString("file"));
		}
		if (changes.has("age")) {
			try {
				put(user, "age", Integer.parseInt(changes.optString("age").trim()));
			} catch (NumberFormatException e) {
				throw new Fail(400, "age must be a number");
			}
		}
		if (changes.has("nick")) {
			if (changes.optString("nick").trim().isEmpty()) {
				throw new Fail(400, "empty nick");
			}
			put(user, "nick", changes.optString("nick").trim());
		}
		if (user.optInt("user_type") == 1) {
			JSONObject ext = user.optJSONObject("ext_data");
			if (ext == null) {
				ext = new JSONObject();
				put(user, "ext_data", ext);
			}
			for (String key : new String[] {"phone", "address", "qq", "email", "intro"}) {
				if (changes.has(key)) {
					put(ext, key, changes.optString(key));
				}
			}
		}
		return userPage(user, viewer, false, r);
	}

	/** A user's actions, newest first: its works, and (unless only works are asked) its likes and comments. */
	private List<JSONObject> actions(JSONObject user, boolean ownWorksOnly) {
		int id = user.optInt("_id");
		List<JSONObject> actions = new ArrayList<>();
		for (JSONObject item : select(items, i -> i.optInt("owner") == id)) {
			actions.add(obj("action", "发布了童画", "item", item, "seq", item.optLong("seq"),
					"ins_timestamp", item.optLong("ins_timestamp"), "own", true));
		}
		if (!ownWorksOnly) {
			for (JSONObject love : select(loves, l -> l.optInt("user") == id)) {
				actions.add(obj("action", "喜欢了童画", "item", item(love.optInt("item")), "seq", love.optLong("seq"),
						"ins_timestamp", love.optLong("ins_timestamp")));
			}
			for (JSONObject comment : select(comments, c -> c.optInt("user") == id)) {
				actions.add(obj("action", "评论了童画", "item", item(comment.optInt("item")),
						"seq", comment.optLong("seq"), "ins_timestamp", comment.optLong("ins_timestamp")));
			}
		}
		return newestFirst(actions);
	}

	private JSONObject actionView(JSONObject action, JSONObject viewer, String base) {
		JSONObject item = action.optJSONObject("item");
		boolean canDelete = action.optBoolean("own") && viewer != null && viewer.optInt("_id") == item.optInt("owner");
		String itemUrl = base + "/item/" + item.optInt("_id");
		return obj("action", action.optString("action"), "ins_timestamp", action.optLong("ins_timestamp"),
				"can_del", canDelete ? 1 : 0,
				"item", obj("_id", item.optInt("_id"), "image", image(base, item.optJSONArray("images").optString(0))),
				"links", canDelete ? links("item", itemUrl, "del", itemUrl) : links("item", itemUrl));
	}

	// ---------------------------------------------------------------- items

	JSONObject item(int id) {
		return find(items, id, "item");
	}

	/** The home lists: every work newest first, the stories (single pictures) most loved first, the books. */
	List<JSONObject> newestItems(Predicate<JSONObject> which) {
		return newestFirst(select(items, which));
	}

	List<JSONObject> mostLovedStories() {
		List<JSONObject> stories = newestItems(i -> i.optString("type").equals("item"));
		stories.sort(Comparator.comparingInt((JSONObject i) -> -loveCount(i)));
		return stories;
	}

	List<JSONObject> tagged(String tag) {
		return newestItems(i -> contains(i.optJSONArray("tags"), tag));
	}

	JSONObject itemView(JSONObject item, JSONObject viewer, String base) {
		int id = item.optInt("_id");
		JSONObject owner = user(item.optInt("owner"));
		JSONArray images = item.optJSONArray("images");
		JSONArray tags = new JSONArray();
		for (int i = 0; i < item.optJSONArray("tags").length(); i++) {
			String tag = item.optJSONArray("tags").optString(i);
			tags.put(obj("name", tag, "links", links("tag", base + "/tag/" + encode(tag))));
		}
		String url = base + "/item/" + id;
		JSONObject view = obj("_id", id, "type", item.optString("type"), "note", item.optString("note"),
				"image", image(base, images.optString(0)), "raw_image", obj("src", src(base, images.optString(0))),
				"audio", obj("src", src(base, item.optString("audio")), "audio_len", item.optInt("audio_len")),
				"user_type", owner.optInt("user_type"), "user_nick", owner.optString("nick"),
				"user_portrait", src(base, owner.optString("portrait")),
				"comment", select(comments, c -> c.optInt("item") == id).size(), "love", loveCount(item),
				"had_loved", viewer != null && loved(viewer, item) ? 1 : 0,
				"guess", item.optInt("guess"), "ins_timestamp", item.optLong("ins_timestamp"), "tags", tags,
				"links", links("item", url, "share", url + "/share", "love", url + "/love",
						"owner", base + "/user/" + owner.optInt("_id"), "comment", url + "/comments"));
		if (!item.optString("type").equals("item")) {
			JSONArray pages = new JSONArray(), rawPages = new JSONArray();
			for (int i = 0; i < images.length(); i++) {
				pages.put(image(base, images.optString(i)));
				rawPages.put(obj("src", src(base, images.optString(i))));
			}
			put(view, "book_image", pages);
			put(view, "book_raw_image", rawPages);
		}
		return view;
	}

	/** Keeps an uploaded image or voice of the user; answers its id and where it is served. */
	JSONObject upload(JSONObject user, String kind, String referType, Request.Part file, String len, String base) {
		if (file == null || file.filename == null || file.data.length == 0) {
			throw new Fail(400, "no " + kind + " file");
		}
		int length;
		try {
			length = len == null ? 0 : Integer.parseInt(len.trim());
		} catch (NumberFormatException e) {
			throw new Fail(400, "len must be a number");
		}
		int id = nextId(uploads);
		String name = "upload" + id + "-" + file.filename.replaceAll("[^A-Za-z0-9._-]", "_");
		uploadedFiles.put(name, file.data);
		uploads.add(obj("_id", id, "kind", kind, "refer_type", referType, "file", name, "owner", user.optInt("_id"),
				"len", length));
		return obj("_id", id, "src", src(base, name));
	}

	private JSONObject upload(String id, String kind) {
		for (JSONObject upload : uploads) {
			if (String.valueOf(upload.optInt("_id")).equals(id) && upload.optString("kind").equals(kind)) {
				return upload;
			}
		}
		throw new Fail(400, "unknown " + kind + " " + id);
	}

	/** A new work of the user from its uploads: a single picture ("item") or a picture book ("book"). */
	JSONObject publish(JSONObject user, String type, JSONArray imageIds, String audioId, String note) {
		if (imageIds == null || imageIds.length() == 0) {
			throw new Fail(400, "no image");
		}
		JSONArray images = new JSONArray();
		for (int i = 0; i < imageIds.length(); i++) {
			images.put(upload(imageIds.optString(i), "image").optString("file"));
		}
		JSONObject audio = upload(audioId, "audio");
		JSONObject item = obj("_id", nextId(items), "seq", ++seq, "type", type, "owner", user.optInt("_id"),
				"images", images, "audio", audio.optString("file"), "audio_len", audio.optInt("len"), "note", note,
				"tags", new JSONArray(), "guess", 0, "ins_timestamp", now());
		items.add(item);
		return item;
	}

	/** The owner deletes its work: it goes from every list, with its likes, comments and messages. */
	void deleteItem(JSONObject user, int id) {
		JSONObject item = item(id);
		if (item.optInt("owner") != user.optInt("_id")) {
			throw new Fail(403, "not the owner");
		}
		items.remove(item);
		loves.removeIf(l -> l.optInt("item") == id);
		comments.removeIf(c -> c.optInt("item") == id);
		messages.removeIf(m -> m.optInt("item") == id);
	}

	boolean loved(JSONObject user, JSONObject item) {
		return !select(loves, l -> l.optInt("user") == user.optInt("_id") && l.optInt("item") == item.optInt("_id"))
				.isEmpty();
	}

	int loveCount(JSONObject item) {
		return select(loves, l -> l.optInt("item") == item.optInt("_id")).size();
	}

	/** One like per user and work; answers the work's like count. */
	JSONObject love(JSONObject user, JSONObject item) {
		if (!loved(user, item)) {
			JSONObject love = obj("seq", ++seq, "user", user.optInt("_id"), "item", item.optInt("_id"), "ins_timestamp", now());
			loves.add(love);
			notifyOwner("love", user.optInt("_id"), item.optInt("_id"), love);
		}
		return obj("love", loveCount(item));
	}

	JSONObject share(JSONObject item) {
		put(item, "shares", item.optInt("shares") + 1);
		return obj("share", item.optInt("shares"));
	}

	// ---------------------------------------------------------------- comments

	List<JSONObject> commentsOf(JSONObject item) {
		return newestFirst(select(comments, c -> c.optInt("item") == item.optInt("_id")));
	}

	/** A text comment ({"refer_type":"string","data":text}) or a voice comment ({"refer_type":"audio","audio_id"}). */
	JSONObject comment(JSONObject user, JSONObject item, JSONObject body) {
		JSONObject comment = obj("_id", nextId(comments), "seq", ++seq, "item", item.optInt("_id"),
				"user", user.optInt("_id"), "ins_timestamp", now());
		if (body.optString("refer_type").equals("audio")) {
			JSONObject audio = upload(body.optString("audio_id"), "audio");
			put(comment, "refer_type", "audio");
			put(comment, "audio", audio.optString("file"));
			put(comment, "audio_len", audio.optInt("len"));
		} else if (body.optString("data").trim().isEmpty()) {
			throw new Fail(400, "empty comment");
		} else {
			put(comment, "refer_type", "string");
			put(comment, "data", body.optString("data"));
		}
		comments.add(comment);
		notifyOwner("comment", user.optInt("_id"), item.optInt("_id"), comment);
		return comment;
	}

	JSONObject commentView(JSONObject comment, JSONObject viewer, String base) {
		JSONObject user = user(comment.optInt("user"));
		boolean audio = comment.optString("refer_type").equals("audio");
		JSONArray links = links("owner", base + "/user/" + user.optInt("_id"));
		if (viewer == user) {
			links.put(obj("rel", "del", "href", base + "/comment/" + comment.optInt("_id")));
		}
		return obj("_id", comment.optInt("_id"), "refer_type", comment.optString("refer_type"),
				"data", audio ? obj("src", src(base, comment.optString("audio")), "audio_len", comment.optInt("audio_len"))
						: comment.optString("data"),
				"user_type", user.optInt("user_type"), "user_nick", user.optString("nick"),
				"user_portrait", src(base, user.optString("portrait")), "ins_timestamp", comment.optLong("ins_timestamp"),
				"links", links);
	}

	void deleteComment(JSONObject user, int id) {
		JSONObject comment = find(comments, id, "comment");
		if (comment.optInt("user") != user.optInt("_id")) {
			throw new Fail(403, "not the commenter");
		}
		comments.remove(comment);
		messages.removeIf(m -> m.opt("cause") == comment);
	}

	// ---------------------------------------------------------------- messages

	/** Tells a work's owner of another user's like or comment. */
	private void notifyOwner(String type, int from, int itemId, JSONObject cause) {
		int owner = item(itemId).optInt("owner");
		if (owner != from) {
			messages.add(obj("_id", nextId(messages), "seq", ++seq, "type", type, "to", owner, "from", from,
					"item", itemId, "cause", cause, "ins_timestamp", cause.optLong("ins_timestamp")));
		}
	}

	List<JSONObject> messagesOf(JSONObject user) {
		return newestFirst(select(messages, m -> user != null && m.optInt("to") == user.optInt("_id")));
	}

	int unread(JSONObject user) {
		return select(messagesOf(user), m -> !m.optBoolean("read")).size();
	}

	void markRead(JSONObject user, int id) {
		JSONObject message = find(messages, id, "message");
		if (message.optInt("to") != user.optInt("_id")) {
			throw new Fail(403, "not the receiver");
		}
		put(message, "read", true);
	}

	JSONObject messageView(JSONObject message, String base) {
		boolean sys = message.optString("type").equals("sys");
		JSONObject from = sys ? system : user(message.optInt("from"));
		JSONObject view = obj("_id", message.optInt("_id"), "type", message.optString("type"),
				"created", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(message.optLong("ins_timestamp") * 1000)),
				"from_user", obj("nick", from.optString("nick"), "portrait", src(base, from.optString("portrait"))),
				"links", links("read", base + "/message/" + message.optInt("_id") + "/read"));
		if (sys) {
			put(view, "text", message.optString("text"));
		} else {
			JSONObject item = item(message.optInt("item"));
			put(view, "item", obj("_id", item.optInt("_id"), "image", image(base, item.optJSONArray("images").optString(0)),
					"links", links("item", base + "/item/" + item.optInt("_id"))));
		}
		return view;
	}

	// ---------------------------------------------------------------- topics

	JSONObject topic(int id) {
		return find(topics, id, "topic");
	}

	List<JSONObject> topicsNewestFirst() {
		return newestFirst(new ArrayList<>(topics));
	}

	/** In-app ("tonghua") topics open their page in the app; the others are web pages at their link. */
	JSONObject topicView(JSONObject topic, String base) {
		String url = base + "/topic/" + topic.optInt("_id");
		return obj("_id", topic.optInt("_id"), "name", topic.optString("name"), "type", topic.optString("type"),
				"cover", image(base, topic.optString("cover")), "image", obj("src", src(base, topic.optString("image"))),
				"link", topicLink(topic, base), "links", links("topic", url));
	}

	String topicLink(JSONObject topic, String base) {
		return topic.optString("type").equals("tonghua") ? base + "/topic/" + topic.optInt("_id") + "/intro"
				: topic.optString("link");
	}

	/** A topic's page: one page of its works and the earlier in-app topics. */
	JSONObject topicPage(JSONObject topic, Request r) {
		String base = r.base();
		List<JSONObject> works = new ArrayList<>();
		JSONArray ids = topic.optJSONArray("items");
		for (int i = 0; ids != null && i < ids.length(); i++) {
			int id = ids.optInt(i);
			works.addAll(select(items, item -> item.optInt("_id") == id));
		}
		JSONArray earlier = new JSONArray();
		for (JSONObject other : topicsNewestFirst()) {
			if (other.optString("type").equals("tonghua") && other.optLong("ins_timestamp") < topic.optLong("ins_timestamp")
					&& earlier.length() < 4) {
				earlier.put(obj("name", other.optString("name"), "image", obj("src", src(base, other.optString("image"))),
						"intro_img", topicLink(other, base), "links", links("topic", base + "/topic/" + other.optInt("_id"))));
			}
		}
		JSONObject page = obj("_id", topic.optInt("_id"), "name", topic.optString("name"), "pre_topics", earlier);
		return page(page, "items", works, r, item -> obj("_id", item.optInt("_id"),
				"image", image(base, item.optJSONArray("images").optString(0)),
				"audio", obj("src", src(base, item.optString("audio"))),
				"links", links("item", base + "/item/" + item.optInt("_id"))));
	}

	// ---------------------------------------------------------------- scores

	/** A user's score records, newest first: one per work it published and one per like it gave. */
	List<JSONObject> scoreRecords(JSONObject user) {
		List<JSONObject> records = new ArrayList<>();
		int id = user == null ? -1 : user.optInt("_id");
		for (JSONObject item : select(items, i -> i.optInt("owner") == id)) {
			records.add(obj("action", "publish", "add_score", PUBLISH_SCORE, "seq", item.optLong("seq"),
					"ins_timestamp", item.optLong("ins_timestamp")));
		}
		for (JSONObject love : select(loves, l -> l.optInt("user") == id)) {
			records.add(obj("action", "love", "add_score", LOVE_SCORE, "seq", love.optLong("seq"),
					"ins_timestamp", love.optLong("ins_timestamp")));
		}
		return newestFirst(records);
	}

	int score(JSONObject user) {
		int score = 0;
		for (JSONObject record : scoreRecords(user)) {
			score += record.optInt("add_score");
		}
		return score;
	}

	/** The score with the level's title and the score the next level starts at (the score itself at the top). */
	JSONObject scoreView(JSONObject user, String base) {
		JSONObject who = user == null ? visitor : user;
		int score = score(user);
		int level = 0;
		while (level + 1 < LEVEL_SCORES.length && score >= LEVEL_SCORES[level + 1]) {
			level++;
		}
		int next = level + 1 < LEVEL_SCORES.length ? LEVEL_SCORES[level + 1] : Math.max(score, LEVEL_SCORES[level]);
		return obj("nick", who.optString("nick"), "portrait", src(base, who.optString("portrait")), "score", score,
				"hand_score", score, "title", LEVEL_TITLES[level], "next_level", next,
				"links", links("score_record", base + "/score/record"));
	}

	// ---------------------------------------------------------------- releases

	JSONObject newestRelease() {
		JSONObject newest = null;
		for (JSONObject release : releases) {
			if (newest == null || release.optInt("versionCode") > newest.optInt("versionCode")) {
				newest = release;
			}
		}
		if (newest == null) {
			throw new Fail(404, "no release");
		}
		return newest;
	}

	// ---------------------------------------------------------------- files

	/** A served file's bytes: an upload, or a file of stubs/server/files; null if there is none. */
	byte[] file(String name) throws IOException {
		if (uploadedFiles.containsKey(name)) {
			return uploadedFiles.get(name);
		}
		File file = new File(filesDir, name);
		boolean inside = file.getCanonicalFile().getParentFile().equals(filesDir.getCanonicalFile());
		return inside && file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	static String src(String base, String name) {
		return base + "/files/" + name;
	}

	/** An image with its size, read once from the file's header. */
	JSONObject image(String base, String name) {
		int[] size = imageSizes.computeIfAbsent(name, n -> {
			try (ImageInputStream in = new MemoryCacheImageInputStream(new ByteArrayInputStream(file(n)))) {
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				ImageReader reader = readers.next();
				reader.setInput(in);
				return new int[] {reader.getWidth(0), reader.getHeight(0)};
			} catch (Exception e) {
				return new int[] {0, 0};
			}
		});
		return obj("src", src(base, name), "width", size[0], "height", size[1]);
	}

	// ---------------------------------------------------------------- paging and helpers

	/**
	 * Puts one page of a list under key, with links "first" and "next". The links carry "since" (the
	 * newest entry the app has seen) and "from" (how many it has shown): "next" gives the following
	 * entries among those it knew at its first page (an empty array past the end), "first" gives only
	 * the entries added since, for the app to put on top.
	 */
	JSONObject page(JSONObject out, String key, List<JSONObject> list, Request r, Function<JSONObject, JSONObject> view) {
		long since = r.number("since", list.stream().mapToLong(e -> e.optLong("seq")).max().orElse(seq));
		long from = r.number("from", 0);
		List<JSONObject> shown;
		if ("first".equals(r.query.get("page"))) {
			shown = select(list, e -> e.optLong("seq") > since);
			from += shown.size();
		} else {
			List<JSONObject> known = select(list, e -> e.optLong("seq") <= since);
			shown = known.subList((int) Math.min(from, known.size()), (int) Math.min(from + PAGE_SIZE, known.size()));
			from += shown.size();
		}
		long newest = Math.max(since, shown.stream().mapToLong(e -> e.optLong("seq")).max().orElse(since));
		JSONArray array = new JSONArray();
		for (JSONObject entry : shown) {
			array.put(view.apply(entry));
		}
		String cursor = "&since=" + newest + "&from=" + from;
		put(out, key, array);
		return put(out, "links", links("first", r.self("page=first" + cursor), "next", r.self("page=next" + cursor)));
	}

	private static List<JSONObject> newestFirst(List<JSONObject> list) {
		list.sort(Comparator.comparingLong((JSONObject e) -> e.optLong("ins_timestamp"))
				.thenComparingLong(e -> e.optLong("seq")));
		Collections.reverse(list);
		return list;
	}

	private static List<JSONObject> select(List<JSONObject> list, Predicate<JSONObject> which) {
		return list.stream().filter(which).collect(Collectors.toList());
	}

	private static JSONObject find(List<JSONObject> list, int id, String what) {
		for (JSONObject entry : list) {
			if (entry.optInt("_id") == id) {
				return entry;
			}
		}
		throw new Fail(404, "no " + what + " " + id);
	}

	private static int nextId(List<JSONObject> list) {
		return list.stream().mapToInt(e -> e.optInt("_id")).max().orElse(0) + 1;
	}

	private static boolean contains(JSONArray array, String value) {
		for (int i = 0; array != null && i < array.length(); i++) {
			if (array.optString(i).equals(value)) {
				return true;
			}
		}
		return false;
	}

	/** Seconds since the epoch, from the real clock (Instant, which Robolectric's clock does not replace). */
	static long now() {
		return Instant.now().getEpochSecond();
	}

	static String encode(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	/** links[] as the app reads them: {rel, href} pairs. */
	static JSONArray links(String... relsAndHrefs) {
		JSONArray links = new JSONArray();
		for (int i = 0; i < relsAndHrefs.length; i += 2) {
			links.put(obj("rel", relsAndHrefs[i], "href", relsAndHrefs[i + 1]));
		}
		return links;
	}
}
