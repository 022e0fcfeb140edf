/*
 * Part of the local server stand-in (see GameServer): the account server (random and named
 * registration, login, validate info, password update, mobile and email binding) and the security
 * server (bound mobile and email of an account, SMS code, email token, reset). Accounts live in
 * memory, made from the registrations it is sent; the codes it "sends" are kept in an outbox.
 */
package localserver;

import com.snail.billing.net.BillingSecurity;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class AccountRoutes {

	private static class Account {
		String name, pwdMd5, aid, mobile = "", email = "";
	}

	private static final BillingSecurity[] SECURITIES = { BillingSecurity.security, BillingSecurity.securitySandbox2, BillingSecurity.securitySandbox3 };
	private static final SecureRandom RANDOM = new SecureRandom();

	private static Map<String, Account> accounts;
	private static Map<String, String> sessions;
	/** Pending codes: "sms:account", "email:account", "bind:account" to the code (and the address it binds). */
	private static Map<String, String[]> codes;
	private static Map<String, String> outbox;
	private static int serial;

	/** The last code sent to this mobile or email, or null. */
	public static synchronized String sent(String to) {
		return outbox.get(to);
	}

	/** The accounts it knows, name to aid (the support desk's routes check their senders with it). */
	static synchronized Map<String, String> aids() {
		Map<String, String> aids = new HashMap<String, String>();
		for (Map.Entry<String, Account> entry : accounts.entrySet())
			aids.put(entry.getKey(), entry.getValue().aid);
		return aids;
	}

	static synchronized void register(GameServer server) {
		accounts = new HashMap<String, Account>();
		sessions = new HashMap<String, String>();
		codes = new HashMap<String, String[]>();
		outbox = new HashMap<String, String>();
		serial = 0;
		GameServer.Route route = new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				Object answer;
				synchronized (AccountRoutes.class) {
					answer = answer(request);
				}
				return answer instanceof GameServer.Reply ? (GameServer.Reply) answer : GameServer.Reply.json(answer.toString());
			}
		};
		for (String path : new String[] { "/fbi/ws/randompassport/register.do", "/ws/register.do", "/passport/login/generalLogin.do",
				"/passport/login/getValidateInfo.do", "/passport/login/updatePwd.do", "/passport/login/mobileAuth.do", "/passport/login/emailAuth.do" })
			server.route(path, route);
		for (BillingSecurity bs : SECURITIES)
			for (String name : new String[] { "passportmobile", "passportemail", "sendsmscode", "sendemailtoken", "resetpassword", "resetpwdbyemail" })
				server.route("/api/" + bs.accessId + "/" + bs.accessType + "/" + name, route);
	}

	private static Object answer(GameServer.Request r) throws Exception {
		String path = r.path;
		if (path.equals("/ws/register.do")) {
			BillingSecurity bs = security(r.get("accessId"), r.get("accessType"));
			if (bs == null || !"sdoRegisterPassport".equals(r.get("method")) || !bs.accessPasswd.equals(r.get("accessPasswd"))
					|| !md5(bs.accessId + bs.accessPasswd + bs.accessType + values(r, "method", "accessId", "accessPasswd", "accessType", "sVerifyStr") + bs.seed).equals(r.get("sVerifyStr")))
				return xml("-1", "校验失败");
			String name = gbk(r.get("userName"));
			if (name.length() == 0 || accounts.containsKey(name))
				return xml("0", "通行证已存在");
			newAccount(name, r.get("pwd"));
			return xml("1", "注册成功");
		}
		if (path.equals("/fbi/ws/randompassport/register.do")) {
			BillingSecurity bs = security(r.get("accessId"), r.get("accessType"));
			if (bs == null || !md5(bs.accessId + bs.accessType + r.get("dataInfo") + bs.seed).equals(r.get("verifyStr")))
				return reply("-1", "校验失败");
			String name;
			do
				name = "pz" + (10000000 + RANDOM.nextInt(90000000));
			while (accounts.containsKey(name));
			String pwd = new BigInteger(48, RANDOM).toString(36) + "a1";
			Account a = newAccount(name, pwd);
			return reply("1", "注册成功").put("passport", name).put("passwd", pwd).put("aid", a.aid);
		}
		if (path.startsWith("/api/"))
			return security(r);
		BillingSecurity bs = security(r.get("accessId"), r.get("accessType"));
		if (bs == null || !md5(bs.accessId + bs.accessType + values(r, "accessId", "accessType", "verifyStr") + bs.seed).equals(r.get("verifyStr")))
			return reply("-1", "校验失败");
		if (path.equals("/passport/login/generalLogin.do")) {
			Account a = accounts.get(gbk(r.get("account")));
			if (a == null || !a.pwdMd5.equals(gbk(r.get("pwd"))))
				return reply("0", "账号或密码错误");
			String sessionId = "S" + (++serial) + "-" + Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36);
			sessions.put(sessionId, a.name);
			return reply("1", "登录成功").put("sessionId", sessionId).put("aid", a.aid).put("account", a.name);
		}
		String sessionId = gbk(r.get("sessionId"));
		Account a = sessions.containsKey(sessionId) ? accounts.get(sessions.get(sessionId)) : null;
		if (a == null)
			return reply("0", "请重新登录");
		JSONObject ok = reply("1", "成功").put("sessionId", sessionId).put("account", a.name);
		if (path.equals("/passport/login/getValidateInfo.do")) {
			JSONObject info = new JSONObject().put("isMobileAuthed", a.mobile.length() > 0 ? "1" : "0").put("mobile", a.mobile)
					.put("isEmailAuthed", a.email.length() > 0 ? "1" : "0").put("email", a.email);
			return ok.put("info", info.toString());
		}
		if (path.equals("/passport/login/updatePwd.do")) {
			if (!a.pwdMd5.equals(gbk(r.get("oldpwd"))))
				return reply("0", "旧密码错误");
			a.pwdMd5 = gbk(r.get("newpwd"));
			return ok.put("message", "密码已修改");
		}
		// mobileAuth.do and emailAuth.do: phase "1" sends a code to the address, phase "2" binds it
		boolean mobile = path.equals("/passport/login/mobileAuth.do");
		String to = mobile ? r.get("mobile") : gbk(r.get("email"));
		if ((mobile ? a.mobile : a.email).length() > 0)
			return reply("0", mobile ? "账号已绑定手机" : "账号已绑定邮箱");
		if ("1".equals(r.get("type")))
			return send("bind:" + a.name, to, ok);
		String[] pending = codes.get("bind:" + a.name);
		if (pending == null || !pending[1].equals(to) || !pending[0].equals(r.get("validateCode")))
			return reply("0", "验证码错误");
		codes.remove("bind:" + a.name);
		if (mobile)
			a.mobile = to;
		else
			a.email = to;
		return ok.put("message", "绑定成功");
	}

	/** The security server: /api/{accessId}/{accessType}/{name}, signed by sign over the sorted pairs. */
	private static JSONObject security(GameServer.Request r) throws Exception {
		String[] parts = r.path.split("/");
		BillingSecurity bs = security(parts[2], parts[3]);
		StringBuilder signed = new StringBuilder();
		for (Map.Entry<String, String> e : new TreeMap<String, String>(r.params).entrySet())
			if (!e.getKey().equals("sign"))
				signed.append(signed.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
		if (!md5(signed + bs.seed).equals(r.get("sign")))
			return reply("-1", "校验失败");
		String name = parts[4];
		Account a = accounts.get(r.get("account"));
		if (a == null)
			return reply("0", "账号不存在");
		if (name.equals("passportmobile"))
			return reply("1", "").put("bindState", a.mobile.length() > 0 ? "1" : "0").put("mobile", a.mobile);
		if (name.equals("passportemail"))
			return reply("1", "").put("bindState", a.email.length() > 0 ? "1" : "0").put("email", a.email);
		boolean sms = name.equals("sendsmscode") || name.equals("resetpassword");
		String to = sms ? a.mobile : a.email;
		if (to.length() == 0)
			return reply("0", sms ? "账号未绑定手机" : "账号未绑定邮箱");
		String key = (sms ? "sms:" : "email:") + a.name;
		if (name.startsWith("send"))
			return send(key, to, reply("1", ""));
		String[] pending = codes.get(key);
		if (pending == null || !pending[0].equals(r.get(sms ? "smscode" : "emailtoken")))
			return reply("0", "验证码错误");
		codes.remove(key);
		a.pwdMd5 = md5(URLDecoder.decode(r.get("newPassword"), "UTF-8"));
		return reply("1", "密码已重置");
	}

	private static JSONObject send(String key, String to, JSONObject reply) throws Exception {
		String code = String.valueOf(100000 + RANDOM.nextInt(900000));
		codes.put(key, new String[] { code, to });
		outbox.put(to, code);
		return reply.put("message", "验证码已发送");
	}

	private static Account newAccount(String name, String pwd) throws Exception {
		Account a = new Account();
		a.name = name;
		a.pwdMd5 = md5(pwd);
		a.aid = String.valueOf(100000 + accounts.size() + 1);
		accounts.put(name, a);
		return a;
	}

	private static BillingSecurity security(String accessId, String accessType) {
		for (BillingSecurity bs : SECURITIES)
			if (bs.accessId.equals(accessId) && bs.accessType.equals(accessType))
				return bs;
		return null;
	}

	/** The values of the pairs in the order sent, leaving out the named ones. */
	private static String values(GameServer.Request r, String... skip) {
		List<String> left = Arrays.asList(skip);
		StringBuilder builder = new StringBuilder();
		for (Map.Entry<String, String> e : r.params.entrySet())
			if (!left.contains(e.getKey()))
				builder.append(e.getValue());
		return builder.toString();
	}

	/** A value the session URL-encoded in GBK (BillingEncode.encode(s, "GBK")). */
	private static String gbk(String value) throws Exception {
		return value == null ? "" : URLDecoder.decode(value, "GBK");
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static JSONObject reply(String code, String message) throws Exception {
		return new JSONObject().put("code", code).put("message", message);
	}

	private static GameServer.Reply xml(String code, String message) {
		return GameServer.Reply.of(200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RESULT msgcode=\"" + code + "\" message=\"" + message + "\"/>");
	}
}
