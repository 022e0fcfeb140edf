package com.snail.billing.session;

import android.graphics.Bitmap;

import com.android.net.HttpSession;
import com.snail.billing.DataCache;

import java.util.UUID;

/**
 * Asks for a captcha image under a new uuid; the server answers with the image, or with a text
 * reply when no captcha is needed. The uuid goes with the typed value as paymentParams.random.
 */
public class CaptchaSession extends HttpSession {

	private String uuid;

	/** type: 0 for the card screens, 1 for the snail card. */
	public CaptchaSession(int type) {
		String host = DataCache.getInstance().importParams.hostImprest;
		String address = String.format("http://%s/m/captcha/image", host);
		this.setAddress(address);

		// A new uuid for each session. The typed value must go back with this same uuid as
		// paymentParams.random.
		uuid = UUID.randomUUID().toString();
		addParamPair("type", String.valueOf(type));
		// Plain pairs and no signature, so this is a POST with these two fields only.
		addParamPair("random", uuid);
	}

	public boolean isUseCaptcha() {
		// A text reply, meaning no captcha is needed, gives false.
		return getResponseData() instanceof Bitmap;
	}

	public String getUuid() {
		return uuid;
	}
}
