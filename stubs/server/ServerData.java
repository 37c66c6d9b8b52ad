// 替身：代替应用原来的后台服务器的数据与业务部分（账号、短信验证码、科室、关键词、图片、评论、赞、收藏、
// 消息、举报、反馈）。状态只存在内存里；短信网关不重建，验证码打印到日志（System.out）。
// 不是线程安全的：ReplacementServer 在同一把锁下调用这里的方法。
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.melrelio.figure.share.bean.AddKey;
import com.melrelio.figure.share.bean.CommentInfo;
import com.melrelio.figure.share.bean.DetailInfo;
import com.melrelio.figure.share.bean.Feedback;
import com.melrelio.figure.share.bean.LoginUser;
import com.melrelio.figure.share.bean.Message;
import com.melrelio.figure.share.bean.PublishImage;
import com.melrelio.figure.share.bean.ThirdAcountInfo;
import com.melrelio.figure.share.bean.UploadImageInfo;
import com.melrelio.figure.share.bean.UserPublishImage;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

final class ServerData {

	/** 消息类型，与 MessageAdapter 的画法对应 */
	private static final byte MSG_PRAISE_IMAGE = 2;
	private static final byte MSG_FAVORITE_IMAGE = 3;
	private static final byte MSG_COMMENT_IMAGE = 4;
	private static final byte MSG_REPLY_COMMENT = 5;
	private static final byte MSG_PRAISE_COMMENT = 6;

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
			.withZone(ZoneId.systemDefault());
	private static final DateTimeFormatter ISO_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
			.withZone(ZoneId.systemDefault());

	private static final class User {
		String id;
		String name;
		String email = "";
		String phone = "";
		String password;
		String extType = "";
		String extId;
		String headUrl = "";
		String subject = "";
	}

	private static final class SmsCode {
		String code;
		int type;
		boolean verified;
	}

	private static final class Post {
		int id;
		String creatorId;
		String description;
		String labels;
		String subjectCode;
		String subjectName;
		String thumbnail;
		List<UploadImageInfo> details;
		Set<String> praisers = new HashSet<String>();
		boolean deleted;
	}

	private static final class Comment {
		int id;
		int imageId;
		int toCommentId;
		String creatorId;
		String toUserId;
		String body;
		long time;
		Set<String> praisers = new HashSet<String>();
		boolean deleted;
	}

	private static final class Msg {
		int id;
		byte type;
		String fromUserId;
		String toUserId;
		String body;
		int imageId;
		int commentId;
		long time;
	}

	private static final class Favorite {
		String userId;
		int imageId;
	}

	private static final class Report {
		int imageId;
		int commentId;
		String reason;
		String userId;
		long time;
	}

	/** 找回密码的请求体（FindPasswordActivity.FindPassword） */
	private static final class FindPassword {
		String Mobile;
		String SmsVerifyCode;
		String NewPassword;
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final Random random = new Random();
	private final String baseUrl;

	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, SmsCode> smsCodes = new LinkedHashMap<String, SmsCode>();
	private final List<AddKey> subjects;
	private final Set<String> addedLabels = new LinkedHashSet<String>();
	private final Map<Integer, UploadImageInfo> uploads = new LinkedHashMap<Integer, UploadImageInfo>();
	private final Map<Integer, Post> posts = new LinkedHashMap<Integer, Post>();
	private final Map<Integer, Comment> comments = new LinkedHashMap<Integer, Comment>();
	private final List<Favorite> favorites = new ArrayList<Favorite>();
	private final List<Msg> messages = new ArrayList<Msg>();
	private final List<Feedback> feedbacks = new ArrayList<Feedback>();
	private final List<Report> reports = new ArrayList<Report>();
	/** 对外提供的文件：相对路径（如 files/image/1.jpg）到内容；读取时不加锁 */
	private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	/** 头像文件的编号；其它 id 都是所在集合的大小加一（什么都不真删，只打删除标记） */
	private int lastHeadId;

	/**
	 * @param baseUrl 以 / 结尾，用来拼出对外的图片地址
	 */
	ServerData(String baseUrl) throws IOException {
		this.baseUrl = baseUrl;
		InputStream in = ServerData.class.getResourceAsStream("/server/subjects.json");
		if (in == null) {
			throw new IOException("/server/subjects.json not on the class path");
		}
		try {
			subjects = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8),
					new TypeToken<List<AddKey>>() {
					}.getType());
		} finally {
			in.close();
		}
		// 每个科室一张渐变色底图，按科室代码命名
		int n = subjects.size();
		for (int i = 0; i < n; i++) {
			AddKey key = subjects.get(i);
			String path = "files/subject/" + key.Code + ".png";
			files.put(path, subjectPicture((float) i / n));
			key.ImgUrl = baseUrl + path;
		}
	}

	private static byte[] subjectPicture(float hue) throws IOException {
		int w = 360;
		int h = 160;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			int rgb = Color.HSBtoRGB(hue, 0.25f + 0.4f * x / w, 0.9f);
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- 账号

	String login(String account, String password) {
		User u = findUser(x -> (account.equals(x.name) || (!x.email.isEmpty() && account.equalsIgnoreCase(x.email))
				|| (!x.phone.isEmpty() && account.equals(x.phone))) && password.equals(x.password));
		return u == null ? error("用户名或密码错误") : gson.toJson(loginUser(u));
	}

	String externalLogin(String json) {
		ThirdAcountInfo in = parse(json, ThirdAcountInfo.class);
		if (isEmpty(in.ExternalType) || isEmpty(in.ExternalUserId)) {
			return error("第三方账号信息不完整");
		}
		User known = findUser(x -> in.ExternalType.equals(x.extType) && in.ExternalUserId.equals(x.extId));
		if (known != null) {
			return gson.toJson(loginUser(known));
		}
		String name = isEmpty(in.UserName) ? in.ExternalType + "用户" : in.UserName;
		String unique = name;
		for (int i = 1; findByName(unique) != null; i++) {
			unique = name + i;
		}
		User u = newUser(unique);
		u.extType = in.ExternalType;
		u.extId = in.ExternalUserId;
		u.headUrl = nz(in.HeadUrl);
		return gson.toJson(loginUser(u));
	}

	/**
	 * type 0 注册，1 找回密码；成功为 0，失败为 1:原因
	 */
	String sendSms(String phone, String type) {
		if (phone.isEmpty()) {
			return "1:手机号不能为空";
		}
		boolean registered = findByPhone(phone) != null;
		if ("0".equals(type) && registered) {
			return "1:该手机号已注册";
		}
		if ("1".equals(type) && !registered) {
			return "1:该手机号未注册";
		}
		SmsCode sms = new SmsCode();
		sms.code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
		sms.type = Integer.parseInt(type);
		smsCodes.put(phone, sms);
		System.out.println("SMS code for " + phone + ": " + sms.code);
		return "0:验证码已发送";
	}

	String smsVerify(String phone, String code) {
		SmsCode sms = smsCodes.get(phone);
		if (sms == null || sms.type != 0 || !sms.code.equals(code)) {
			return "1:验证码错误";
		}
		sms.verified = true;
		return "0:验证成功";
	}

	String smsCode(String phone) {
		SmsCode sms = smsCodes.get(phone);
		return sms == null ? null : sms.code;
	}

	String register(String json) {
		LoginUser in = parse(json, LoginUser.class);
		String phone = nz(in.PhoneNumber);
		String email = nz(in.Email);
		SmsCode sms = smsCodes.get(phone);
		if (sms == null || sms.type != 0 || !sms.verified) {
			return error("手机号未验证");
		}
		if (isEmpty(in.UserName) || isEmpty(in.Password)) {
			return error("用户名和密码不能为空");
		}
		if (findByName(in.UserName) != null) {
			return error("用户名已存在");
		}
		if (findByPhone(phone) != null) {
			return error("该手机号已注册");
		}
		if (!email.isEmpty() && findByEmail(email) != null) {
			return error("该邮箱已注册");
		}
		smsCodes.remove(phone);
		User u = newUser(in.UserName);
		u.email = email;
		u.phone = phone;
		u.password = in.Password;
		return gson.toJson(loginUser(u));
	}

	String forgetPassword(String json) {
		FindPassword in = parse(json, FindPassword.class);
		User u = findByPhone(nz(in.Mobile));
		if (u == null) {
			return "1:该手机号未注册";
		}
		SmsCode sms = smsCodes.get(in.Mobile);
		if (sms == null || sms.type != 1 || !sms.code.equals(in.SmsVerifyCode)) {
			return "1:验证码错误";
		}
		if (isEmpty(in.NewPassword)) {
			return "1:新密码不能为空";
		}
		smsCodes.remove(in.Mobile);
		u.password = in.NewPassword;
		return "0:密码已重置";
	}

	String changePassword(String userId, String oldPassword, String newPassword) {
		User u = users.get(userId);
		if (u == null || u.password == null || !u.password.equals(oldPassword) || newPassword.isEmpty()) {
			return "false";
		}
		u.password = newPassword;
		return "true";
	}

	String userInfo(String userId) {
		User u = users.get(userId);
		return u == null ? error("用户不存在") : gson.toJson(loginUser(u));
	}

	/**
	 * 只改非空的项；用户名、邮箱与别人重复时失败
	 */
	String updateUser(String userId, String name, String subject, String email) {
		User u = users.get(userId);
		if (u == null) {
			return "false";
		}
		User other = findByName(name);
		if (!name.isEmpty() && other != null && other != u) {
			return "false";
		}
		other = findByEmail(email);
		if (!email.isEmpty() && other != null && other != u) {
			return "false";
		}
		if (!name.isEmpty()) {
			u.name = name;
		}
		if (!email.isEmpty()) {
			u.email = email;
		}
		if (!subject.isEmpty()) {
			u.subject = subject;
		}
		return "true";
	}

	/**
	 * 存下头像文件，回答 0:文件名；EditUserImage 再把它设为某个用户的头像
	 */
	String uploadHead(String fileName, byte[] data) {
		String name = "h" + (++lastHeadId) + "." + extension(fileName);
		files.put("files/head/" + name, data);
		return "0:" + name;
	}

	String editHead(String userId, String name) {
		User u = users.get(userId);
		if (u == null) {
			return "1:用户不存在";
		}
		String path = "files/head/" + name;
		if (!files.containsKey(path)) {
			return "1:头像文件不存在";
		}
		u.headUrl = baseUrl + path;
		return "0:" + u.headUrl;
	}

	private User newUser(String name) {
		User u = new User();
		u.id = String.valueOf(users.size() + 1);
		u.name = name;
		users.put(u.id, u);
		return u;
	}

	/** 第一个满足条件的用户，没有时为 null */
	private User findUser(Predicate<User> test) {
		for (User u : users.values()) {
			if (test.test(u)) {
				return u;
			}
		}
		return null;
	}

	private User findByName(String name) {
		return findUser(u -> u.name.equals(name));
	}

	private User findByEmail(String email) {
		return findUser(u -> u.email.equalsIgnoreCase(email));
	}

	private User findByPhone(String phone) {
		return findUser(u -> u.phone.equals(phone));
	}

	private LoginUser loginUser(User u) {
		LoginUser r = new LoginUser();
		r.Id = u.id;
		r.UserName = u.name;
		r.Email = u.email;
		r.PhoneNumber = u.phone;
		r.ExternalType = u.extType;
		r.HeadUrl = u.headUrl;
		r.Subject = u.subject;
		return r;
	}

	private String error(String msg) {
		LoginUser r = new LoginUser();
		r.ErrCode = "1";
		r.ErrMsg = msg;
		return gson.toJson(r);
	}

	private String userName(String userId) {
		User u = users.get(userId);
		return u == null ? "" : u.name;
	}

	private String headUrl(String userId) {
		User u = users.get(userId);
		return u == null ? "" : u.headUrl;
	}

	// ---------------------------------------------------------------- 反馈、科室、关键词

	String feedback(String json) {
		Feedback in = parse(json, Feedback.class);
		if (in.Body == null || in.Body.trim().isEmpty()) {
			return "false";
		}
		in.Id = feedbacks.size() + 1;
		in.CreatorId = nz(in.CreatorId);
		in.CreatorTime = TIME.format(Instant.now());
		feedbacks.add(in);
		return "true";
	}

	String subjects() {
		return gson.toJson(subjects);
	}

	/**
	 * 在用着的标签（未删除图片的 Labels）和 Label/Add 加的标签里找含 key 的，以 key 开头的排前面
	 */
	String labelsByKey(String key, int max) {
		if (key.isEmpty()) {
			return "[]";
		}
		Set<String> all = new LinkedHashSet<String>();
		for (Post p : newestPosts(p -> true)) {
			for (String label : p.labels.split(":")) {
				if (!label.isEmpty()) {
					all.add(label);
				}
			}
		}
		all.addAll(addedLabels);
		String k = key.toLowerCase(Locale.ROOT);
		List<String> starts = new ArrayList<String>();
		List<String> contains = new ArrayList<String>();
		for (String label : all) {
			String l = label.toLowerCase(Locale.ROOT);
			if (l.startsWith(k)) {
				starts.add(label);
			} else if (l.contains(k)) {
				contains.add(label);
			}
		}
		starts.addAll(contains);
		return gson.toJson(starts.subList(0, Math.min(Math.max(max, 0), starts.size())));
	}

	String addLabel(String userId, String key) {
		if (key.isEmpty() || !users.containsKey(userId)) {
			return "false";
		}
		addedLabels.add(key);
		return "true";
	}

	// ---------------------------------------------------------------- 图片

	String uploadImage(String fileName, byte[] data) {
		UploadImageInfo info = new UploadImageInfo();
		info.Id = uploads.size() + 1;
		String path = "files/image/" + info.Id + "." + extension(fileName);
		files.put(path, data);
		info.CreatorTime = TIME.format(Instant.now());
		info.ImageUrl = baseUrl + path;
		info.Thumbnail = info.ImageUrl;
		uploads.put(info.Id, info);
		return gson.toJson(info);
	}

	/**
	 * 发布：回答新图片 id，失败回答 0
	 */
	String addImage(String json) {
		PublishImage in = parse(json, PublishImage.class);
		if (!users.containsKey(in.CreatorId) || isEmpty(in.Description) || isEmpty(in.SubjectCode)
				|| in.ImageDetails == null || in.ImageDetails.isEmpty()) {
			return "0";
		}
		int id = posts.size() + 1;
		List<UploadImageInfo> details = new ArrayList<UploadImageInfo>();
		for (UploadImageInfo d : in.ImageDetails) {
			UploadImageInfo up = d == null ? null : uploads.get(d.Id);
			if (up == null) {
				return "0";
			}
			UploadImageInfo x = new UploadImageInfo();
			x.Id = up.Id;
			x.ImageId = id;
			x.CreatorTime = up.CreatorTime;
			x.ImageUrl = up.ImageUrl;
			x.Thumbnail = up.Thumbnail;
			x.Size = nz(d.Size);
			x.Annotation = nz(d.Annotation);
			x.PointingCoordinate = nz(d.PointingCoordinate);
			x.AnnotationCoordinate = nz(d.AnnotationCoordinate);
			details.add(x);
		}
		List<String> names = new ArrayList<String>();
		for (String code : in.SubjectCode.split(",")) {
			for (AddKey s : subjects) {
				if (s.Code.equals(code)) {
					names.add(s.Name);
				}
			}
		}
		Post p = new Post();
		p.id = id;
		p.creatorId = in.CreatorId;
		p.description = in.Description;
		p.labels = nz(in.Labels);
		p.subjectCode = in.SubjectCode;
		p.subjectName = String.join(",", names);
		p.thumbnail = details.get(0).Thumbnail;
		p.details = details;
		posts.put(id, p);
		return String.valueOf(id);
	}

	/** 首页，全部图片 */
	String imageList(int page, int size, String userId) {
		return toPublishImages(page(newestPosts(p -> true), page, size), userId);
	}

	/** 关键词：某个标签或说明里含 key */
	String imageListByKey(String key, int page, int size, String userId) {
		String k = key.toLowerCase(Locale.ROOT);
		List<Post> found = newestPosts(p -> {
			boolean match = p.description.toLowerCase(Locale.ROOT).contains(k);
			for (String label : p.labels.split(":")) {
				match |= label.toLowerCase(Locale.ROOT).contains(k);
			}
			return match;
		});
		return toPublishImages(page(found, page, size), userId);
	}

	/** 科室：SubjectCode 里有 code */
	String imageListByCode(String code, int page, int size, String userId) {
		List<Post> found = newestPosts(p -> Arrays.asList(p.subjectCode.split(",")).contains(code));
		return toPublishImages(page(found, page, size), userId);
	}

	/**
	 * 详情，带第一页评论；不存在或已删除时为 null
	 */
	String imageInfo(int imageId, String userId, int commentPageSize) {
		Post p = livePost(imageId);
		if (p == null) {
			return "null";
		}
		// DetailInfo 的字段是 PublishImage 的字段再加 CommentDtos
		DetailInfo r = gson.fromJson(gson.toJsonTree(toPublishImage(p, userId)), DetailInfo.class);
		r.CommentDtos = toCommentInfos(page(imageComments(imageId), 1, commentPageSize), userId);
		return gson.toJson(r);
	}

	String deleteImage(int imageId) {
		Post p = livePost(imageId);
		if (p == null) {
			return "false";
		}
		p.deleted = true;
		return "true";
	}

	/**
	 * type 1：userId 发布的；type 2：userId 收藏的（按收藏先后，新的在前）
	 */
	String userImages(String userId, int type, int page, int size) {
		List<Post> found = new ArrayList<Post>();
		if (type == 1) {
			found = newestPosts(p -> p.creatorId.equals(userId));
		} else if (type == 2) {
			for (int i = favorites.size() - 1; i >= 0; i--) {
				Favorite f = favorites.get(i);
				Post p = livePost(f.imageId);
				if (f.userId.equals(userId) && p != null) {
					found.add(p);
				}
			}
		}
		List<UserPublishImage> r = new ArrayList<UserPublishImage>();
		for (Post p : page(found, page, size)) {
			UserPublishImage u = new UserPublishImage();
			u.ImageId = p.id;
			u.CreatorName = userName(p.creatorId);
			u.ThumbnailPath = p.thumbnail;
			u.Description = p.description;
			r.add(u);
		}
		return gson.toJson(r);
	}

	/**
	 * state 1 赞、0 取消；commentId &gt; 0 时赞的是评论（imageId 不看），否则是图片。状态变了才回答 true
	 */
	String praise(int state, String userId, int imageId, int commentId) {
		if (!users.containsKey(userId)) {
			return "false";
		}
		if (commentId > 0) {
			Comment c = comments.get(commentId);
			if (c == null || c.deleted || !setMember(c.praisers, userId, state == 1)) {
				return "false";
			}
			if (state == 1) {
				addMessage(MSG_PRAISE_COMMENT, userId, c.creatorId, c.imageId, c.id, "赞了你的评论");
			}
			return "true";
		}
		Post p = livePost(imageId);
		if (p == null || !setMember(p.praisers, userId, state == 1)) {
			return "false";
		}
		if (state == 1) {
			addMessage(MSG_PRAISE_IMAGE, userId, p.creatorId, p.id, 0, "赞了你的图片");
		}
		return "true";
	}

	/**
	 * state 1 收藏、0 取消收藏。状态变了才回答 true
	 */
	String favorite(int state, String userId, int imageId) {
		if (!users.containsKey(userId)) {
			return "false";
		}
		for (int i = 0; i < favorites.size(); i++) {
			Favorite f = favorites.get(i);
			if (f.userId.equals(userId) && f.imageId == imageId) {
				if (state == 1) {
					return "false";
				}
				favorites.remove(i);
				return "true";
			}
		}
		Post p = livePost(imageId);
		if (state != 1 || p == null) {
			return "false";
		}
		Favorite f = new Favorite();
		f.userId = userId;
		f.imageId = imageId;
		favorites.add(f);
		addMessage(MSG_FAVORITE_IMAGE, userId, p.creatorId, p.id, 0, "收藏了你的图片");
		return "true";
	}

	String report(int imageId, int commentId, String reason, String userId) {
		if (reason.isEmpty()) {
			return "false";
		}
		Report r = new Report();
		r.imageId = imageId;
		r.commentId = commentId;
		r.reason = reason;
		r.userId = userId;
		r.time = System.currentTimeMillis();
		reports.add(r);
		return "true";
	}

	private Post livePost(int imageId) {
		Post p = posts.get(imageId);
		return p == null || p.deleted ? null : p;
	}

	/** 满足条件的未删除图片，新的在前 */
	private List<Post> newestPosts(Predicate<Post> test) {
		List<Post> r = new ArrayList<Post>();
		for (Post p : posts.values()) {
			if (!p.deleted && test.test(p)) {
				r.add(p);
			}
		}
		Collections.reverse(r);
		return r;
	}

	private PublishImage toPublishImage(Post p, String userId) {
		PublishImage r = new PublishImage();
		r.ImageId = p.id;
		r.Labels = p.labels;
		r.GoodCount = p.praisers.size();
		r.FavoriteCount = 0;
		boolean favorited = false;
		for (Favorite f : favorites) {
			if (f.imageId == p.id) {
				r.FavoriteCount++;
				favorited |= f.userId.equals(userId);
			}
		}
		r.CommentCount = imageComments(p.id).size();
		r.HasFavorite = flag(favorited);
		r.HasGood = flag(p.praisers.contains(userId));
		r.CreatorId = p.creatorId;
		r.CreatorName = userName(p.creatorId);
		r.SubjectCode = p.subjectCode;
		r.SubjectName = p.subjectName;
		r.ThumbnailPath = p.thumbnail;
		r.Description = p.description;
		r.ImageDetails = p.details;
		return r;
	}

	private String toPublishImages(List<Post> list, String userId) {
		List<PublishImage> r = new ArrayList<PublishImage>();
		for (Post p : list) {
			r.add(toPublishImage(p, userId));
		}
		return gson.toJson(r);
	}

	// ---------------------------------------------------------------- 评论

	String commentList(int imageId, int page, int size, String userId) {
		if (livePost(imageId) == null) {
			return "[]";
		}
		return gson.toJson(toCommentInfos(page(imageComments(imageId), page, size), userId));
	}

	/**
	 * 评论或回复（ToCommentId &gt; 0）；回答存下的评论，失败回答 null
	 */
	String addComment(String json) {
		CommentInfo in = parse(json, CommentInfo.class);
		Post p = livePost(in.ImageId);
		if (p == null || !users.containsKey(in.CreatorID) || isEmpty(in.Body)) {
			return "null";
		}
		Comment c = new Comment();
		c.imageId = p.id;
		c.creatorId = in.CreatorID;
		c.body = in.Body;
		c.time = System.currentTimeMillis();
		Comment target = in.ToCommentId > 0 ? comments.get(in.ToCommentId) : null;
		if (target != null && !target.deleted && target.imageId == p.id) {
			c.toCommentId = target.id;
			c.toUserId = target.creatorId;
		} else if (in.ToCommentId > 0) {
			return "null";
		} else {
			c.toUserId = p.creatorId;
		}
		c.id = comments.size() + 1;
		comments.put(c.id, c);
		if (c.toCommentId > 0) {
			addMessage(MSG_REPLY_COMMENT, c.creatorId, c.toUserId, p.id, c.id, "回复了你的评论");
		} else {
			addMessage(MSG_COMMENT_IMAGE, c.creatorId, c.toUserId, p.id, c.id, "评论了你的图片");
		}
		return gson.toJson(toCommentInfo(c, c.creatorId));
	}

	String deleteComment(int commentId) {
		Comment c = comments.get(commentId);
		if (c == null || c.deleted) {
			return "false";
		}
		c.deleted = true;
		return "true";
	}

	/** userId 写的评论，新的在前 */
	String userComments(String userId, int page, int size) {
		List<Comment> found = newestComments(c -> c.creatorId.equals(userId));
		return gson.toJson(toCommentInfos(page(found, page, size), userId));
	}

	/** 图片的未删除评论，新的在前 */
	private List<Comment> imageComments(int imageId) {
		return newestComments(c -> c.imageId == imageId);
	}

	/** 满足条件的未删除评论，新的在前 */
	private List<Comment> newestComments(Predicate<Comment> test) {
		List<Comment> r = new ArrayList<Comment>();
		for (Comment c : comments.values()) {
			if (!c.deleted && test.test(c)) {
				r.add(c);
			}
		}
		Collections.reverse(r);
		return r;
	}

	private String liveCommentBody(int commentId) {
		Comment c = comments.get(commentId);
		return c == null || c.deleted ? "" : c.body;
	}

	private CommentInfo toCommentInfo(Comment c, String userId) {
		Post p = livePost(c.imageId);
		CommentInfo r = new CommentInfo();
		r.Id = c.id;
		r.CreatorID = c.creatorId;
		r.CreatorName = userName(c.creatorId);
		r.CreatorHeadUrl = headUrl(c.creatorId);
		r.CreatorTime = TIME.format(Instant.ofEpochMilli(c.time));
		r.Description = p == null ? "" : p.description;
		r.Thumbnail = p == null ? "" : p.thumbnail;
		r.ImageId = c.imageId;
		r.Body = c.body;
		r.GoodCount = c.praisers.size();
		r.HasGood = flag(c.praisers.contains(userId));
		r.ToUserId = c.toUserId;
		r.ToUserName = userName(c.toUserId);
		r.ToCommentId = c.toCommentId;
		r.ToCommentBody = liveCommentBody(c.toCommentId);
		return r;
	}

	private List<CommentInfo> toCommentInfos(List<Comment> list, String userId) {
		List<CommentInfo> r = new ArrayList<CommentInfo>();
		for (Comment c : list) {
			r.add(toCommentInfo(c, userId));
		}
		return r;
	}

	// ---------------------------------------------------------------- 消息

	/** 别人对 toUserId 的图片或评论做了什么；自己对自己的不发 */
	private void addMessage(byte type, String fromUserId, String toUserId, int imageId, int commentId, String body) {
		if (toUserId.equals(fromUserId)) {
			return;
		}
		Msg m = new Msg();
		m.id = messages.size() + 1;
		m.type = type;
		m.fromUserId = fromUserId;
		m.toUserId = toUserId;
		m.imageId = imageId;
		m.commentId = commentId;
		m.body = body;
		m.time = System.currentTimeMillis();
		messages.add(m);
	}

	/** 发给 userId 的消息，新的在前；图片、评论的内容在读取时取，删掉的为空 */
	String messages(String userId, int page, int size) {
		List<Msg> found = new ArrayList<Msg>();
		for (int i = messages.size() - 1; i >= 0; i--) {
			if (messages.get(i).toUserId.equals(userId)) {
				found.add(messages.get(i));
			}
		}
		List<Message> r = new ArrayList<Message>();
		for (Msg m : page(found, page, size)) {
			Post p = livePost(m.imageId);
			Comment c = comments.get(m.commentId);
			Message x = new Message();
			x.Id = m.id;
			x.FromUserId = m.fromUserId;
			x.FromUserName = userName(m.fromUserId);
			x.ToUserId = m.toUserId;
			x.ToUserName = userName(m.toUserId);
			x.Type = m.type;
			x.Title = "";
			x.Body = m.body;
			x.CreatorTime = ISO_TIME.format(Instant.ofEpochMilli(m.time));
			x.ImageId = m.imageId;
			x.CommentId = m.commentId;
			x.UserHeadUrl = headUrl(m.fromUserId);
			x.Description = p == null ? "" : p.description;
			x.ThumbnailPath = p == null ? "" : p.thumbnail;
			x.CommentBody = liveCommentBody(m.commentId);
			x.ToCommentBody = c == null ? "" : liveCommentBody(c.toCommentId);
			r.add(x);
		}
		return gson.toJson(r);
	}

	// ---------------------------------------------------------------- 其它

	/** 对外提供的文件，没有时为 null */
	byte[] file(String path) {
		return files.get(path);
	}

	private <T> T parse(String json, Class<T> type) {
		T r = gson.fromJson(json, type);
		if (r == null) {
			throw new JsonParseException("empty body");
		}
		return r;
	}

	/** pageIndex 从 1 开始 */
	private static <T> List<T> page(List<T> list, int pageIndex, int pageSize) {
		int from = (Math.max(pageIndex, 1) - 1) * Math.max(pageSize, 0);
		if (from >= list.size() || pageSize <= 0) {
			return Collections.emptyList();
		}
		return list.subList(from, Math.min(from + pageSize, list.size()));
	}

	/** add 为 true 时加入、否则移除；集合变了返回 true */
	private static boolean setMember(Set<String> set, String member, boolean add) {
		return add ? set.add(member) : set.remove(member);
	}

	private static String extension(String fileName) {
		String name = fileName.toLowerCase(Locale.ROOT);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		return ext.matches("png|jpe?g|gif|webp|bmp") ? ext : "jpg";
	}

	private static String flag(boolean b) {
		return b ? "1" : "0";
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static String nz(String s) {
		return s == null ? "" : s;
	}
}
