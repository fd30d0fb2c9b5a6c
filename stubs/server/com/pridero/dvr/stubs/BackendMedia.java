/*
 * Stand-in for the app backend's media routes: security messages, share park and comments, my
 * shares, photo publishing, albums. State lives in memory, seeded from dataDir/media/*.json;
 * photos and track files are served from server.publicDir() (a copy of dataDir/Public).
 * Times go out in seconds, lists newest first, PAGE items a page (p counts from 1). BackendServer
 * runs one route at a time, so the state needs no locks of its own.
 *
 * Error codes (errcode 0 = success):
 * 612: addCommon / viewShare with a share_id that names no share (ShareParkDetailActivity: error_612 toast / no comments).
 * 614: addCommon with an empty comment (ShareParkDetailActivity: error_614 toast).
 * 615: addCommon with a uid that names no user (ShareParkDetailActivity: error_615 toast).
 * 616: addCommon with a comment longer than 140 characters (ShareParkDetailActivity: error_616 toast).
 * 620: album_day when the device has no album on that day, or day is no yyyy-M-d date (MapFragment: without_data toast).
 * 621: ablumDetail / de_album_image with an album id that names no album, or an image_id not in it (ScanPhotoActivity: no page / nothing removed).
 */
package com.pridero.dvr.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BackendMedia {

	private static final int PAGE = 10;
	private static final int MAX_COMMENT = 140;

	private record Message(String tachId, String mtype, long time, String content) {
	}

	private static final class Comment {
		final String userName, avator, comment;
		final long time;
		/** Read by the share's owner (own comments count as read). */
		boolean read;

		Comment(String userName, String avator, String comment, long time, boolean read) {
			this.userName = userName;
			this.avator = avator;
			this.comment = comment;
			this.time = time;
			this.read = read;
		}
	}

	private record Share(String shareId, String uid, String username, String carName, String tachId,
			String imagePath, String content, String position, long time, List<Comment> comments) {
	}

	private record Image(String imageId, String imagePath, double lat, double lng) {
	}

	private record Album(String albumId, String tachId, long time, List<Image> images) {
	}

	private final BackendServer server;
	private final List<Message> messages = new ArrayList<>();
	private final List<Share> shares = new ArrayList<>();
	private final List<Album> albums = new ArrayList<>();
	private int nextShareId = 1;

	private BackendMedia(BackendServer server) {
		this.server = server;
	}

	static void install(BackendServer server) {
		BackendMedia media = new BackendMedia(server);
		try {
			media.seed(new File(server.dataDir(), "media"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalStateException("bad seed in media/", e);
		}
		server.route("/index.php/Api/Message/listMsg", media::listMsg);
		server.route("/index.php/Api/Album/shareLists", media::shareLists);
		server.route("/index.php/Api/Album/viewShare", media::viewShare);
		server.route("/index.php/Api/Album/addCommon", media::addCommon);
		server.route("/index.php/Api/User/userPublish", media::userPublish);
		server.route("/index.php/Api/Album/publishs", media::publishs);
		server.route("/index.php/Api/Album/ablumlist", media::ablumlist);
		server.route("/index.php/Api/Album/ablumDetail", media::ablumDetail);
		server.route("/index.php/Api/Album/album_day", media::albumDay);
		server.route("/index.php/Api/Album/de_album_image", media::deleteAlbumImage);
	}

	// ---------------------------------------------------------------- seed

	private void seed(File dir) throws IOException, JSONException {
		File[] files = dir.listFiles((d, name) -> name.endsWith(".json"));
		if (files == null) {
			return;
		}
		Arrays.sort(files);
		for (File file : files) {
			JSONObject root = new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8));
			JSONArray array = root.optJSONArray("messages");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject m = array.getJSONObject(i);
				messages.add(new Message(m.getString("car_tach_id"), m.getString("mtype"),
						seconds(m.getString("time")), m.getString("content")));
			}
			array = root.optJSONArray("shares");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject s = array.getJSONObject(i);
				List<Comment> comments = new ArrayList<>();
				JSONArray ca = s.getJSONArray("comments");
				for (int j = 0; j < ca.length(); j++) {
					JSONObject c = ca.getJSONObject(j);
					comments.add(new Comment(c.getString("user_name"), server.publicUrl(c.getString("u_avator")),
							c.getString("comment"), seconds(c.getString("create_time")), c.getBoolean("read")));
				}
				shares.add(new Share(s.getString("share_id"), s.getString("uid"), s.getString("username"),
						s.getString("car_name"), s.getString("car_tach_id"), server.publicUrl(s.getString("file")),
						s.getString("content"), s.getString("position"), seconds(s.getString("create_time")),
						comments));
				nextShareId = Math.max(nextShareId, Integer.parseInt(s.getString("share_id")) + 1);
			}
			array = root.optJSONArray("albums");
			for (int i = 0; array != null && i < array.length(); i++) {
				JSONObject a = array.getJSONObject(i);
				List<Image> images = new ArrayList<>();
				JSONArray ia = a.getJSONArray("images");
				for (int j = 0; j < ia.length(); j++) {
					JSONObject im = ia.getJSONObject(j);
					images.add(new Image(im.getString("image_id"), server.publicUrl(im.getString("file")),
							im.getDouble("lat"), im.getDouble("lng")));
				}
				albums.add(new Album(a.getString("album_id"), a.getString("car_tach_id"),
						seconds(a.getString("time")), images));
			}
		}
	}

	/** Seed times are local "yyyy-MM-dd HH:mm:ss", so the seed days are the same in every zone. */
	private static long seconds(String localTime) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(localTime).getTime() / 1000;
		} catch (ParseException e) {
			throw new IllegalArgumentException(localTime, e);
		}
	}

	// ---------------------------------------------------------------- helpers

	private static String day(long seconds) {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
	}

	/** Page p (from 1, default 1) of a list. */
	private static <T> List<T> page(List<T> all, String p) {
		int n = p == null ? 1 : Math.max(1, Integer.parseInt(p.trim()));
		int from = Math.min(all.size(), (n - 1) * PAGE);
		return all.subList(from, Math.min(all.size(), from + PAGE));
	}

	/** Sorts items newest first; within one second, the one added later first. */
	private static <T> void newestFirst(List<T> items, ToLongFunction<T> time) {
		Collections.reverse(items);
		items.sort(Comparator.comparingLong(time).reversed());
	}

	/** Groups a newest-first list by local day, keeping the order. */
	private static <T> Map<String, List<T>> byDay(List<T> items, ToLongFunction<T> time) {
		Map<String, List<T>> days = new LinkedHashMap<>();
		for (T item : items) {
			days.computeIfAbsent(day(time.applyAsLong(item)), k -> new ArrayList<>()).add(item);
		}
		return days;
	}

	private static JSONObject shareJson(Share s) throws JSONException {
		return new JSONObject().put("share_id", s.shareId()).put("uid", s.uid())
				.put("image_path", s.imagePath()).put("content", s.content())
				.put("create_time", s.time()).put("car_tach_id", s.tachId())
				.put("username", s.username()).put("car_name", s.carName());
	}

	private Share share(String shareId) {
		for (Share s : shares) {
			if (s.shareId().equals(shareId)) {
				return s;
			}
		}
		return null;
	}

	private Album album(String albumId) {
		for (Album a : albums) {
			if (a.albumId().equals(albumId)) {
				return a;
			}
		}
		return null;
	}

	/** Albums of one device that still hold an image, newest first. */
	private List<Album> albumsOf(String tachId) {
		List<Album> found = new ArrayList<>();
		for (Album a : albums) {
			if (a.tachId().equals(tachId) && !a.images().isEmpty()) {
				found.add(a);
			}
		}
		newestFirst(found, Album::time);
		return found;
	}

	// ---------------------------------------------------------------- routes

	/** SAFEMSG (AnFangFragment): car_tach_id, mtype ("" = every type), p. */
	private JSONObject listMsg(BackendServer.Request request) throws JSONException {
		String tachId = request.param("car_tach_id");
		String mtype = request.param("mtype");
		List<Message> found = new ArrayList<>();
		for (Message m : messages) {
			if (m.tachId().equals(tachId) && (mtype == null || mtype.isEmpty() || m.mtype().equals(mtype))) {
				found.add(m);
			}
		}
		newestFirst(found, Message::time);
		JSONArray body = new JSONArray();
		for (List<Message> day : byDay(page(found, request.param("p")), Message::time).values()) {
			JSONArray data = new JSONArray();
			for (Message m : day) {
				data.put(new JSONObject().put("content", m.content()).put("time", m.time()));
			}
			body.put(new JSONObject().put("time", day.get(0).time()).put("data", data));
		}
		return BackendServer.reply(0).put("body", body);
	}

	/** SHARELIST (ShareParkActivity): p, position, uid (the viewer). */
	private JSONObject shareLists(BackendServer.Request request) throws JSONException {
		String position = request.param("position");
		List<Share> found = new ArrayList<>();
		for (Share s : shares) {
			if (position == null || position.equals(s.position())) {
				found.add(s);
			}
		}
		newestFirst(found, Share::time);
		JSONArray data2 = new JSONArray();
		for (Share s : page(found, request.param("p"))) {
			data2.put(shareJson(s));
		}
		return BackendServer.reply(0).put("body", new JSONObject().put("data2", data2));
	}

	/** VIEWSHARE (ShareParkDetailActivity): share_id, p; the share's comments, newest first. */
	private JSONObject viewShare(BackendServer.Request request) throws JSONException {
		Share share = share(request.param("share_id"));
		if (share == null) {
			return BackendServer.reply(612);
		}
		List<Comment> comments = new ArrayList<>(share.comments());
		newestFirst(comments, c -> c.time);
		JSONArray body = new JSONArray();
		for (Comment c : page(comments, request.param("p"))) {
			body.put(new JSONObject().put("user_name", c.userName).put("create_time", c.time)
					.put("comment", c.comment).put("u_avator", c.avator));
		}
		return BackendServer.reply(0).put("body", body);
	}

	/** ADDCOMMENT (ShareParkDetailActivity): comment, share_id, uid, user_ip, user_name; name and avatar come from the user. */
	private JSONObject addCommon(BackendServer.Request request) {
		Share share = share(request.param("share_id"));
		if (share == null) {
			return BackendServer.reply(612);
		}
		String comment = request.param("comment");
		if (comment == null || comment.trim().isEmpty()) {
			return BackendServer.reply(614);
		}
		String uid = request.param("uid");
		JSONObject user = uid == null ? null : server.users.get(uid);
		if (user == null) {
			return BackendServer.reply(615);
		}
		if (comment.length() > MAX_COMMENT) {
			return BackendServer.reply(616);
		}
		share.comments().add(new Comment(user.optString("u_name"), user.optString("u_avator"), comment,
				System.currentTimeMillis() / 1000, uid.equals(share.uid())));
		server.log("media: comment on share " + share.shareId() + " by " + uid);
		return BackendServer.reply(0);
	}

	/**
	 * MYPUBLIC (MyPublicActivity): uid, p. body.list: the user's shares by day; body.data: the
	 * comments of others on them not yet read, which this answer marks read.
	 */
	private JSONObject userPublish(BackendServer.Request request) throws JSONException {
		String uid = request.param("uid");
		List<Share> mine = new ArrayList<>();
		for (Share s : shares) {
			if (s.uid().equals(uid)) {
				mine.add(s);
			}
		}
		newestFirst(mine, Share::time);
		JSONArray list = new JSONArray();
		for (Map.Entry<String, List<Share>> day : byDay(page(mine, request.param("p")), Share::time).entrySet()) {
			JSONArray data = new JSONArray();
			for (Share s : day.getValue()) {
				data.put(shareJson(s));
			}
			list.put(new JSONObject().put("key", day.getKey()).put("data", data));
		}
		JSONArray noRead = new JSONArray();
		for (Share s : mine) {
			for (Comment c : s.comments()) {
				if (!c.read) {
					c.read = true;
					noRead.put(new JSONObject().put("commont", c.comment).put("create_time", c.time)
							.put("image_path", s.imagePath()).put("share_id", s.shareId())
							.put("u_avator", c.avator).put("user_name", c.userName));
				}
			}
		}
		JSONObject data = new JSONObject().put("no_read_num", noRead.length()).put("no_read_list", noRead);
		return BackendServer.reply(0).put("body", new JSONObject().put("list", list).put("data", data));
	}

	/** PUBLICPHOTO (PublicPhotoActivity, multipart): car_tach_id, content, file, uid, position. */
	private JSONObject publishs(BackendServer.Request request) throws JSONException {
		File file = request.files.get("file");
		if (file == null) {
			throw new IllegalArgumentException("publishs without a file");
		}
		String uid = request.param("uid");
		String tachId = request.param("car_tach_id");
		JSONObject user = uid == null ? null : server.users.get(uid);
		String carName = "";
		for (JSONObject car : server.cars.values()) {
			if (car.optString("car_tach_id").equals(tachId) && car.optString("uid").equals(uid)) {
				carName = car.optString("car_name");
			}
		}
		String content = request.param("content");
		String position = request.param("position");
		Share share = new Share(String.valueOf(nextShareId++), uid == null ? "" : uid,
				user == null ? "" : user.optString("u_name"), carName, tachId == null ? "" : tachId,
				server.store(file, "share"), content == null ? "" : content, position == null ? "" : position,
				System.currentTimeMillis() / 1000, new ArrayList<>());
		shares.add(share);
		server.log("media: share " + share.shareId() + " published by " + uid + ": " + share.imagePath());
		return BackendServer.reply(0);
	}

	/** ABLUMLIST (TimeLineFragment): car_tach_id, p; albums by day. */
	private JSONObject ablumlist(BackendServer.Request request) throws JSONException {
		JSONArray body = new JSONArray();
		List<Album> found = albumsOf(request.param("car_tach_id"));
		for (List<Album> day : byDay(page(found, request.param("p")), Album::time).values()) {
			JSONArray data = new JSONArray();
			for (Album a : day) {
				data.put(new JSONObject().put("album_id", a.albumId()).put("time", a.time())
						.put("pic_num", a.images().size()).put("image_path", a.images().get(0).imagePath()));
			}
			body.put(new JSONObject().put("time", day.get(0).time()).put("data", data));
		}
		return BackendServer.reply(0).put("body", body);
	}

	/** ALBUMDETAIL (ScanPhotoActivity): ablum_id; the album's images. */
	private JSONObject ablumDetail(BackendServer.Request request) throws JSONException {
		Album album = album(request.param("ablum_id"));
		if (album == null || album.images().isEmpty()) {
			return BackendServer.reply(621);
		}
		JSONArray body = new JSONArray();
		for (Image im : album.images()) {
			body.put(new JSONObject().put("image_path", im.imagePath()).put("image_id", im.imageId())
					.put("lat", im.lat()).put("lan", im.lng()));
		}
		return BackendServer.reply(0).put("body", body);
	}

	/** DAYALBUMLIST (MapFragment): car_tach_id, day (yyyy-M-d); album places of that day, at their cover photo. */
	private JSONObject albumDay(BackendServer.Request request) throws JSONException {
		String day = request.param("day");
		String wanted;
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-M-d");
			format.setLenient(false);
			wanted = day == null ? null : day(format.parse(day).getTime() / 1000);
		} catch (ParseException e) {
			wanted = null;
		}
		List<Album> found = new ArrayList<>();
		for (Album a : albumsOf(request.param("car_tach_id"))) {
			if (day(a.time()).equals(wanted)) {
				found.add(0, a);
			}
		}
		if (found.isEmpty()) {
			return BackendServer.reply(620);
		}
		JSONArray body = new JSONArray();
		for (Album a : found) {
			Image cover = a.images().get(0);
			body.put(new JSONObject().put("album_id", a.albumId()).put("lan", cover.lng())
					.put("lat", cover.lat()).put("image", cover.imagePath()));
		}
		return BackendServer.reply(0).put("body", body);
	}

	/** DELETEALBUM (ScanPhotoActivity): album_id, image_id; an album left without images is gone. */
	private JSONObject deleteAlbumImage(BackendServer.Request request) {
		Album album = album(request.param("album_id"));
		String imageId = request.param("image_id");
		if (album == null || !album.images().removeIf(im -> im.imageId().equals(imageId))) {
			return BackendServer.reply(621);
		}
		if (album.images().isEmpty()) {
			albums.remove(album);
		}
		server.log("media: image " + imageId + " deleted from album " + album.albumId());
		return BackendServer.reply(0);
	}
}
