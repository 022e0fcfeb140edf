/*
 * Part of the local server stand-in (see GameServer): the billing servers of the game (order
 * numbers, payment and top-up) and the platform server (the platform lists). It checks the sign of
 * each signed request and refuses a wrong one. Card payments are refused (unpaid) unless a test's
 * own call to acceptCard accepts that card.
 */
package localserver;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingRoutes {

	/** The access values the billing server knows: accessId to {accessType, seed}. */
	private static final Map<String, String[]> ACCESS = new HashMap<String, String[]>();
	static {
		ACCESS.put("7001", new String[] { "1", "pz-live-seed" });
		ACCESS.put("7003", new String[] { "3", "pz-sandbox-seed3" });
	}

	private static final String PAYMENT_PLATFORMS = "{\"game\":{\"36\":\"1,2,3,4\",\"37\":\"1\"},\"platforms\":{"
			+ "\"1\":{\"platformId\":\"600\",\"name\":\"支付宝\"},\"2\":{\"platformId\":\"601\",\"name\":\"网银支付\"},"
			+ "\"3\":{\"platformId\":\"602\",\"name\":\"微信支付\"},\"4\":{\"platformId\":\"603\",\"name\":\"银联支付\"}}}";

	private static final String IMPREST_PLATFORMS = "{\"game\":{\"36\":\"1,2,3,4,5,6,7,8\",\"37\":\"1,7\"},\"platforms\":{"
			+ "\"1\":{\"platformId\":\"200\",\"name\":\"支付宝\"},\"2\":{\"platformId\":\"171\",\"name\":\"网银充值\"},"
			+ "\"3\":{\"platformId\":\"188\",\"name\":\"财付通\"},\"4\":{\"platformId\":\"196\",\"name\":\"微信支付\"},"
			+ "\"5\":{\"platformId\":\"220\",\"name\":\"银联支付\"},\"6\":{\"platformId\":\"181\",\"name\":\"手机充值卡\"},"
			+ "\"7\":{\"platformId\":\"100\",\"name\":\"蜗牛卡\"},\"8\":{\"platformId\":\"197\",\"name\":\"信用卡\"}}}";

	/** Server id to {area id, area name}; server 3 has no area yet. */
	private static final Map<String, String[]> AREAS = new HashMap<String, String[]>();
	static {
		AREAS.put("1", new String[] { "101", "一区" });
		AREAS.put("2", new String[] { "102", "二区" });
		AREAS.put("3", null);
	}

	/** A 1x1 PNG: the captcha image. */
	private static final byte[] CAPTCHA_PNG = java.util.Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

	private static Set<String> orders;
	private static Map<String, String> acceptedCards;
	private static int serial;

	/** For tests only: the card with this number and password pays once. */
	public static synchronized void acceptCard(String cardNo, String password) {
		acceptedCards.put(cardNo, password);
	}

	static synchronized void register(GameServer server) {
		orders = new HashSet<String>();
		acceptedCards = new HashMap<String, String>();
		serial = 0;
		GameServer.Route route = new GameServer.Route() {
			@Override
			public GameServer.Reply handle(GameServer.Request request) throws Exception {
				synchronized (BillingRoutes.class) {
					return answer(request);
				}
			}
		};
		for (String path : new String[] { "/api/order/create", "/api/payment/json", "/api/imprest/cards", "/api/imprest/payone",
				"/api/imprest/mobilecard", "/api/imprest/snailcard", "/m/captcha/image", "/imprest/mobile3/payment-platform-android-1.0.js",
				"/imprest/mobile3/imprest-platform-android-1.0.js" })
			server.route(path, route);
		for (String serverId : AREAS.keySet())
			server.route("/m/ajax/query/area/" + serverId, route);
	}

	private static GameServer.Reply answer(GameServer.Request r) throws Exception {
		String path = r.path;
		if (path.endsWith("payment-platform-android-1.0.js"))
			return GameServer.Reply.of(200, "application/javascript; charset=UTF-8", PAYMENT_PLATFORMS);
		if (path.endsWith("imprest-platform-android-1.0.js"))
			return GameServer.Reply.of(200, "application/javascript; charset=UTF-8", IMPREST_PLATFORMS);
		if (path.equals("/m/captcha/image")) // the card screens (type 0) need a captcha, the snail card (type 1) none
			return "0".equals(r.get("type")) ? GameServer.Reply.bytes("image/png", CAPTCHA_PNG) : refused("无需验证码");
		if (path.startsWith("/m/ajax/query/area/")) {
			String[] area = AREAS.get(path.substring("/m/ajax/query/area/".length()));
			if (area == null)
				return refused("该服务器暂无区域");
			return reply(new JSONObject().put("code", "1").put("areaId", area[0]).put("areaName", area[1]));
		}

		if (!signOk(r))
			return refused("签名错误");

		if (path.equals("/api/order/create")) {
			if (empty(r.get("gameid")) || empty(r.get("partnerid")))
				return refused("缺少游戏或合作方");
			String orderNo = "PZ" + (10000001 + serial++);
			orders.add(orderNo);
			return reply(new JSONObject().put("code", "1").put("data", new JSONObject().put("orderno", orderNo)));
		}
		if (path.equals("/api/payment/json"))
			return payment(r);

		JSONObject card = card(r.get("platformid"), r.get("cardid"));
		if (path.equals("/api/imprest/cards")) {
			JSONArray cards = new JSONArray();
			for (int id = 1; id <= 3; id++)
				cards.put(card(r.get("platformid"), String.valueOf(id)));
			return reply(new JSONObject().put("code", "1").put("cards", cards));
		}
		String areaId = r.get("areaid");
		if (!empty(areaId) && (AREAS.get(r.get("serverid")) == null || !AREAS.get(r.get("serverid"))[0].equals(areaId)))
			return refused("区域不符");
		if (path.equals("/api/imprest/payone")) {
			if (card == null)
				return refused("没有该面值卡");
			return payOne(r, card);
		}
		boolean paid = r.get("cardpwd").equals(acceptedCards.get(r.get("cardno")));
		if (paid)
			acceptedCards.remove(r.get("cardno"));
		if (path.equals("/api/imprest/mobilecard")) {
			if (card == null)
				return refused("没有该面值卡");
			return reply(new JSONObject().put("code", "1").put("paymentParams", new JSONObject().put("msgcode", paid ? "200" : "104")));
		}
		// snail card
		return paid ? reply(new JSONObject().put("code", "1").put("msg", "充值成功")) : refused("卡号或密码错误");
	}

	/** The reply to a purchase: "data" holds what the platform's app or web page needs. */
	private static GameServer.Reply payment(GameServer.Request r) throws Exception {
		String orderNo = r.get("orderno");
		if (!orders.contains(orderNo))
			return refused("订单不存在");
		String money = r.get("money");
		JSONObject data = new JSONObject();
		int platformId = Integer.parseInt(r.get("platformid"));
		if (platformId == 600)
			data.put("paymentParams", new JSONObject().put("source", alipaySource(orderNo, money, r.get("productname"))));
		else if (platformId == 601)
			data.put("payUrl", "http://pay.billing.example/pay/bank").put("paymentParams",
					new JSONObject().put("orderno", orderNo).put("money", money).put("fontendurl", r.get("fontendurl")));
		else if (platformId == 602)
			data.put("paymentParams", weChatParams(orderNo));
		else if (platformId == 603)
			data.put("paymentParams", new JSONObject().put("unionMobilePayImprestSubmit", unionPayOrder(orderNo, money)));
		else
			return refused("不支持的支付方式");
		return reply(new JSONObject().put("code", "1").put("data", data));
	}

	/** The reply to a top-up order: imprestOrder.orderNo, and paymentParams (and payUrl) by platform. */
	private static GameServer.Reply payOne(GameServer.Request r, JSONObject card) throws Exception {
		String orderNo = "IM" + (10000001 + serial++);
		String money = card.getString("PRICE");
		JSONObject reply = new JSONObject().put("code", "1").put("imprestOrder", new JSONObject().put("orderNo", orderNo));
		int platformId = Integer.parseInt(r.get("platformid"));
		if (platformId == 200)
			reply.put("paymentParams", new JSONObject().put("source", alipaySource(orderNo, money, card.getString("CARD_NAME"))));
		else if (platformId == 220)
			reply.put("paymentParams", new JSONObject().put("unionMobilePayImprestSubmit", unionPayOrder(orderNo, money)));
		else if (platformId == 196)
			reply.put("paymentParams", weChatParams(orderNo));
		else if (platformId == 171 || platformId == 188)
			reply.put("payUrl", "http://pay.billing.example" + (platformId == 171 ? "/pay/bank" : "/pay/tenpay")).put("paymentParams",
					new JSONObject().put("orderno", orderNo).put("money", money));
		else
			return refused("不支持的充值方式");
		return reply(reply);
	}

	/** Card id 1..3 of a platform: 10, 30 and 50 yuan for 100, 300 and 500 snail coins; null for another id. */
	private static JSONObject card(String platformId, String cardId) throws Exception {
		int[] prices = { 10, 30, 50 };
		int id;
		try {
			id = Integer.parseInt(cardId);
		} catch (NumberFormatException e) {
			return null;
		}
		if (id < 1 || id > prices.length)
			return null;
		int price = prices[id - 1];
		return new JSONObject().put("ID", id).put("CARD_NAME", "蜗牛币" + price + "元").put("PRICE", price).put("MONEY", price * 10)
				.put("POINT", 0).put("CURRENCY_NAME", "蜗牛币").put("CURRENCY", "SNAIL").put("PLATMENT_ID", platformId);
	}

	private static String alipaySource(String orderNo, String money, String subject) {
		return "partner=\"2088000000000000\"&out_trade_no=\"" + orderNo + "\"&subject=\"" + subject + "\"&total_fee=\"" + money + "\"";
	}

	private static String unionPayOrder(String orderNo, String money) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><upomp application=\"LanchPay.Req\" version=\"1.0.0\"><merchantOrderId>" + orderNo
				+ "</merchantOrderId><merchantOrderAmt>" + money + "</merchantOrderAmt></upomp>";
	}

	private static JSONObject weChatParams(String orderNo) throws Exception {
		return new JSONObject().put("appid", "wx0000000000000000").put("partnerid", "1900000000").put("prepayid", "wx" + orderNo)
				.put("noncestr", "5K8264ILTKCH16CQ").put("timestamp", "1797000000").put("sign", md5(orderNo));
	}

	/**
	 * The sign of a payment request: MD5 of its pairs but "sign" as k1=v1&k2=v2... in key order, then
	 * the seed of the security its accessid names.
	 */
	private static boolean signOk(GameServer.Request r) throws Exception {
		String[] access = ACCESS.get(r.get("accessid"));
		if (access == null || !access[0].equals(r.get("accesstype")) || r.get("sign") == null)
			return false;
		TreeMap<String, String> sorted = new TreeMap<String, String>(r.params);
		sorted.remove("sign");
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : sorted.entrySet()) {
			if (text.length() > 0)
				text.append('&');
			text.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return md5(text + access[1]).equals(r.get("sign"));
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	private static boolean empty(String value) {
		return value == null || value.length() == 0;
	}

	private static GameServer.Reply reply(JSONObject json) {
		return GameServer.Reply.json(json.toString());
	}

	static GameServer.Reply refused(String message) throws Exception {
		return reply(new JSONObject().put("code", "0").put("msg", message));
	}
}
