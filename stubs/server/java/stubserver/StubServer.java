/*
 * Stands in for the app's own JSON server (TApplication.indexUrl and statUrl on the test and production
 * hosts, and the host ScoreActivity names; stubs/hosts points them at 127.0.0.1). The routes below are
 * the whole API as the app calls it; Store keeps the state (loaded from stubs/server/data.json) and
 * computes every answer, Request reads what the app sends. Links are absolute, on the request's own host.
 *
 * Run: java -cp <test classes>:<android-all jar (for org.json)> stubserver.StubServer [port, default 80]
 * from the project folder; tests call StubServer.start(port) and stop().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import static stubserver.Store.links;
import static stubserver.Store.obj;

public class StubServer {

	/** A non-JSON answer: a file or a page. */
	private static class Reply {
		final String type;
		final byte[] body;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}
	}

	private interface Handler {
		Object handle(Request r) throws Exception;
	}

	private static class Route {
		final String method;
		final Pattern path;
		final Handler handler;

		Route(String method, String path, Handler handler) {
			this.method = method;
			this.path = Pattern.compile(path);
			this.handler = handler;
		}
	}

	public final Store store;
	private final HttpServer server;
	private final ExecutorService executor;
	private final List<Route> routes = new ArrayList<>();

	/** Loads stubs/server/data.json (relative to the working folder) and serves it on 127.0.0.1:port. */
	public static StubServer start(int port) throws Exception {
		return new StubServer(port);
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println("Stand-in server listening on 127.0.0.1:" + port);
	}

	private StubServer(int port) throws Exception {
		store = new Store(new File("stubs/server"));
		addRoutes();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::answer);
		executor = Executors.newCachedThreadPool(task -> {
			Thread thread = new Thread(task, "stub-server");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void route(String method, String path, Handler handler) {
		routes.add(new Route(method, path, handler));
	}

	private void addRoutes() {
		Store s = store;
		String t = "/tonghua";

		// the index, statistics, crash logs, releases and files
		route("GET", t + "/?", r -> obj("links", links("version", r.base() + "/version", "padpage", r.base() + "/padpage",
				"story", r.base() + "/items/story", "book", r.base() + "/items/book", "topic", r.base() + "/topic/all/")));
		route("POST", "/analytics/?", r -> {
			JSONObject stat = r.json();
			JSONArray es = stat.optJSONArray("es");
			for (int i = 0; es != null && i < es.length(); i++) {
				JSONObject e = es.optJSONObject(i);
				s.events.add(obj("e", e.optString("e"), "t", e.optLong("t"), "a", stat.optString("a"), "u", stat.optString("u")));
			}
			return obj("events", s.events.size());
		});
		route("POST", t + "/errlog", r -> {
			Request.Part log = r.parts().get("errlog");
			if (log == null) {
				throw new Store.Fail(400, "no errlog file");
			}
			Request.Part name = r.parts().get("errlog_name");
			s.errlogs.add(obj("_id", s.errlogs.size() + 1, "errlog_name", name == null ? log.filename : name.text(),
					"errlog", log.text()));
			return obj("_id", s.errlogs.size());
		});
		route("GET", t + "/version", r -> {
			JSONObject release = s.newestRelease();
			return obj("versionCode", release.optInt("versionCode"), "prompt", release.optString("prompt"),
					"uri", Store.src(r.base(), release.optString("file")));
		});
		route("GET", t + "/files/([^/]+)", r -> {
			String name = URLDecoder.decode(r.match.group(1), StandardCharsets.UTF_8);
			byte[] data = s.file(name);
			if (data == null) {
				throw new Store.Fail(404, "no file " + name);
			}
			return new Reply(contentType(name), data);
		});

		// signing in
		route("GET", t + "/auth/visit", r -> obj("nick", s.visitor.optString("nick"),
				"portrait", Store.src(r.base(), s.visitor.optString("portrait"))));
		route("GET", t + "/auth/(sina|qq|tqq)", r -> {
			String code = r.query.get("code");
			if (code != null) {
				return s.login(s.userByCode(code), r.match.group(1), r.base());
			}
			StringBuilder page = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>登录</title></head><body>"
					+ "<h3>选择登录的帐号</h3>");
			for (JSONObject user : s.users) {
				page.append("<p><a href=\"").append(r.self("code=" + Store.encode(user.optString("code")))).append("\">")
						.append(user.optString("nick")).append("</a></p>");
			}
			return new Reply("text/html; charset=utf-8", page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		});
		route("GET", t + "/popularize", r -> {
			JSONObject user = s.member(r);
			Store.put(user, "popularized", user.optInt("popularized") + 1);
			return obj("_id", user.optInt("_id"), "popularized", user.optInt("popularized"));
		});

		// the home lists, tags and topics
		route("GET", t + "/padpage", r -> itemPage(r, s.newestItems(i -> true)));
		route("GET", t + "/items/story", r -> itemPage(r, s.mostLovedStories()));
		route("GET", t + "/items/book", r -> itemPage(r, s.newestItems(i -> !i.optString("type").equals("item"))));
		route("GET", t + "/tag/([^/]+)", r -> itemPage(r, s.tagged(URLDecoder.decode(r.match.group(1), StandardCharsets.UTF_8))));
		route("GET", t + "/topic/all/?", r -> s.page(new JSONObject(), "topics", s.topicsNewestFirst(), r,
				topic -> s.topicView(topic, r.base())));
		route("GET", t + "/topic/(\\d+)", r -> s.topicPage(s.topic(r.id()), r));
		route("GET", t + "/topic/(\\d+)/intro", r -> {
			JSONObject topic = s.topic(r.id());
			return new Reply("text/html; charset=utf-8", ("<html><head><meta charset=\"utf-8\"><title>" + topic.optString("name")
					+ "</title></head><body><h3>" + topic.optString("name") + "</h3><img src=\""
					+ Store.src(r.base(), topic.optString("cover")) + "\"></body></html>").getBytes(StandardCharsets.UTF_8));
		});

		// a work, its likes, shares and comments
		route("GET", t + "/item/(\\d+)", r -> s.itemView(s.item(r.id()), s.viewer(r, false), r.base()));
		route("DELETE", t + "/item/(\\d+)", r -> {
			s.deleteItem(s.member(r), r.id());
			return obj("_id", r.id());
		});
		route("GET", t + "/item/(\\d+)/love", r -> s.love(s.member(r), s.item(r.id())));
		route("GET", t + "/item/(\\d+)/share", r -> s.share(s.item(r.id())));
		route("GET", t + "/item/(\\d+)/comments", r -> {
			JSONObject viewer = s.viewer(r, false);
			JSONObject item = s.item(r.id());
			return s.page(obj("comment", s.commentsOf(item).size()), "comments", s.commentsOf(item), r,
					comment -> s.commentView(comment, viewer, r.base()));
		});
		route("POST", t + "/item/(\\d+)/comments", r -> {
			JSONObject user = s.member(r);
			return s.commentView(s.comment(user, s.item(r.id()), r.json()), user, r.base());
		});
		route("DELETE", t + "/comment/(\\d+)", r -> {
			s.deleteComment(s.member(r), r.id());
			return obj("_id", r.id());
		});

		// publishing: uploads, then a work of one picture or a picture book
		route("POST", t + "/image", r -> {
			JSONObject user = s.member(r);
			Request.Part refer = r.parts().get("refer_type");
			return s.upload(user, "image", refer == null ? "" : refer.text(), r.parts().get("image"), null, r.base());
		});
		route("POST", t + "/audio", r -> {
			JSONObject user = s.member(r);
			Request.Part refer = r.parts().get("refer_type");
			Request.Part len = r.parts().get("len");
			return s.upload(user, "audio", refer == null ? "" : refer.text(), r.parts().get("audio"),
					len == null ? null : len.text(), r.base());
		});
		route("POST", t + "/item", r -> {
			JSONObject user = s.member(r);
			JSONObject body = r.json();
			JSONArray images = new JSONArray().put(body.optString("image_id"));
			return s.itemView(s.publish(user, "item", images, body.optString("audio_id"), body.optString("note")), user, r.base());
		});
		route("POST", t + "/item_book/new", r -> {
			JSONObject user = s.member(r);
			JSONObject body = r.json();
			return s.itemView(s.publish(user, "book", body.optJSONArray("images"), body.optString("audio_id"),
					body.optString("note")), user, r.base());
		});

		// user pages
		route("GET", t + "/user/(\\d+)", r -> s.userPage(s.user(r.id()), s.viewer(r, false), false, r));
		route("POST", t + "/user/(\\d+)", r -> s.changeUser(s.user(r.id()), s.member(r), r.json(), r));
		route("GET", t + "/user/(\\d+)/home", r -> s.userPage(s.user(r.id()), s.viewer(r, false), true, r));

		// messages and feedback
		route("GET", t + "/message/number", r -> obj("number", s.unread(s.viewer(r, true))));
		route("GET", t + "/message/all", r -> s.page(new JSONObject(), "msgs", s.messagesOf(s.viewer(r, true)), r,
				message -> s.messageView(message, r.base())));
		route("POST", t + "/message/(\\d+)/read", r -> {
			s.markRead(s.member(r), r.id());
			return obj("_id", r.id(), "read", 1);
		});
		route("POST", t + "/feedback", r -> {
			JSONObject user = s.viewer(r, false);
			String text = r.json().optString("data").trim();
			if (text.isEmpty()) {
				throw new Store.Fail(400, "empty feedback");
			}
			s.feedback.add(obj("_id", s.feedback.size() + 1, "user", user == null ? 0 : user.optInt("_id"), "data", text,
					"ins_timestamp", Store.now()));
			return obj("_id", s.feedback.size());
		});

		// scores
		route("GET", t + "/score", r -> obj("hand_score", s.score(s.viewer(r, true))));
		route("GET", t + "/score/current", r -> s.scoreView(s.viewer(r, true), r.base()));
		route("GET", t + "/score/record", r -> s.page(new JSONObject(), "records", s.scoreRecords(s.viewer(r, true)), r,
				record -> obj("action", record.optString("action"), "add_score", record.optInt("add_score"),
						"ins_timestamp", record.optLong("ins_timestamp"))));
	}

	private JSONObject itemPage(Request r, List<JSONObject> list) {
		JSONObject viewer = store.viewer(r, false);
		return store.page(new JSONObject(), "items", list, r, item -> store.itemView(item, viewer, r.base()));
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "png": return "image/png";
			case "jpg": case "jpeg": return "image/jpeg";
			case "amr": return "audio/amr";
			case "apk": return "application/vnd.android.package-archive";
			default: return "application/octet-stream";
		}
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		Object result;
		try {
			Request r = new Request(exchange);
			result = new Store.Fail(404, "no such call: " + r.method + " " + r.rawPath);
			for (Route route : routes) {
				Matcher m = route.path.matcher(r.rawPath);
				if (route.method.equals(r.method) && m.matches()) {
					r.match = m;
					synchronized (store) {
						result = route.handler.handle(r);
					}
					break;
				}
			}
			if (result instanceof Store.Fail) {
				throw (Store.Fail) result;
			}
		} catch (Store.Fail fail) {
			status = fail.status;
			result = obj("error", fail.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			result = obj("error", String.valueOf(e));
		}
		Reply reply = result instanceof Reply ? (Reply) result
				: new Reply("application/json; charset=utf-8", result.toString().getBytes(StandardCharsets.UTF_8));
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		// No kept-alive connections: a client's pool then holds none to a server that has stopped.
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply.body);
		}
	}
}
