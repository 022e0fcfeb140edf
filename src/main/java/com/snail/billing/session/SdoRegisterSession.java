/*
 * Builds a passport registration request for the business host, signed with an MD5 verify string.
 * The constructor stores the account (GBK-encoded through BillingEncode), the password, the game
 * id, the local IP and fixed fields as billing pairs. buildSession sends the three access fields
 * first, then every billing pair, then sVerifyStr from buildVerifyStr.
 */
package com.snail.billing.session;

import com.android.net.HttpSession;
import com.snail.billing.DataCache;
import com.snail.billing.net.BillingArrayHttpSession;
import com.snail.billing.net.BillingEncode;
import com.snail.billing.net.BillingSecurity;
import com.snail.billing.util.BillingUtil;

import java.util.List;

import org.apache.http.NameValuePair;

public class SdoRegisterSession extends BillingArrayHttpSession {

	public SdoRegisterSession(String account, String pwd) {
		DataCache dc = DataCache.getInstance();
		String host = dc.importParams.hostBusiness;
		String address = String.format("http://%s/ws/register.do?method=sdoRegisterPassport", host);
		this.setAddress(address);

		addBillingPair("userName", BillingEncode.encode(account, "GBK"));
		addBillingPair("pwd", pwd);
		addBillingPair("email", "user@mail.example");
		addBillingPair("gid", dc.importParams.gameId);

		addBillingPair("rid", "0");
		addBillingPair("sid", "0");
		
		addBillingPair("ip", BillingUtil.getLocalIp());
		addBillingPair("pid", "7");
		addBillingPair("spreaderId", "0");
	}

	@Override
	public HttpSession buildSession() {
		BillingSecurity bs = getSecurity();

		// These access fields go straight into the parameters and not into the billing list, so
		// buildVerifyStr adds them itself.
		addParamPair("accessId", bs.accessId);
		addParamPair("accessPasswd", bs.accessPasswd);
		addParamPair("accessType", bs.accessType);

		for (NameValuePair nvp : getBillingPairList())
			addParamPair(nvp.getName(), nvp.getValue());

		addParamPair("sVerifyStr", buildVerifyStr(bs, getBillingPairList()));

		return this;
	}
	
	@Override
	protected String buildVerifyStr(BillingSecurity bs, List<NameValuePair> params) {
		// Only values are hashed, in list order, between the access fields and the seed. For
		// values "x","y" the input is accessId+accessPasswd+accessType+"xy"+seed, so reordering
		// the addBillingPair calls changes the hash.
		StringBuilder builder = new StringBuilder();
		builder.append(bs.accessId);
		builder.append(bs.accessPasswd);
		builder.append(bs.accessType);

		for(NameValuePair nvp : params)
			builder.append(nvp.getValue());

		builder.append(bs.seed);

		return BillingEncode.MD5(builder.toString());
	}

	
	@Override
	public BillingSecurity getSecurity() {
		// choose security according sandbox switcher
		return DataCache.getInstance().isSandbox ? BillingSecurity.securitySandbox2 : BillingSecurity.security;
	}
}
