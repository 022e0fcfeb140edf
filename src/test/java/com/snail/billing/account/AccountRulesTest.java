/*
 * Checks the device-side rules behind the account screens: password, mobile and email formats, how
 * AccountManager orders and trims its saved list, and where that list is kept. Each test works on
 * AccountManager's stored state and reads it back through names(), which joins the saved names
 * newest first.
 */
package com.snail.billing.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.snail.billing.util.AccountFile;
import com.snail.billing.util.AccountJson;
import com.snail.billing.util.AccountJsonArray;
import com.snail.billing.util.AccountManager;
import com.snail.billing.util.BillingConfiguration;
import com.snail.billing.util.BillingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

	@Test
	public void passwordMobileAndEmailRules() {
		assertTrue(BillingUtil.validatePwd("abc123"));
		for (String bad : new String[] { "", "ab12c", "123456", "fedcba", "aaaaaa", "abc_123", "abcdefghij0123456789x" })
			assertFalse(bad, BillingUtil.validatePwd(bad));
		assertTrue(BillingUtil.isValidateMobile("13812345678"));
		assertFalse(BillingUtil.isValidateMobile("1381234567"));
		assertFalse(BillingUtil.isValidateMobile("1381234567a"));
		assertTrue(BillingUtil.isValidateEmail("a@b.cn"));
		for (String bad : new String[] { "ab@cde", "@bc.de", "a@b@c.de", "a@.bcd", "ab@cd." })
			assertFalse(bad, BillingUtil.isValidateEmail(bad));
	}

	@Test
	public void keepsSixAccountsDroppingOldestTypeZeroFirst() {
		AccountManager.putAccount("r1", "p", "1");
		for (int i = 1; i <= 6; i++)
			AccountManager.putAccount("z" + i, "p", "0");
		// Seven puts leave six: the oldest type-0 account, z1, is dropped, while r1, older still
		// but type 1, stays at the end.
		assertEquals("[z6, z5, z4, z3, z2, r1]", names());
		AccountManager.putAccount("z3", "new", "0");
		// Putting a saved name again moves it to the front with the new password instead of adding
		// a copy.
		assertEquals("[z3, z6, z5, z4, z2, r1]", names());
		assertEquals("new", new AccountJsonArray(AccountManager.getAccount()).getList().get(0).getPwd());
	}

	@Test
	public void encryptedListFallsBackToAccountFile() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AccountManager.putAccount("keeper", "abc123", "0");
		BillingConfiguration bc = new BillingConfiguration(RuntimeEnvironment.getApplication());
		// The name isn't found as plain text in BillingConfiguration's stored JSON, yet names()
		// still reads it back.
		assertFalse(bc.getAccountJson().contains("keeper"));
		assertEquals("[keeper]", names());
		assertEquals(0, new File(Environment.getExternalStorageDirectory(), "SnailGame/System/" + AccountFile.ACCOUNT).length());

		bc.setAccountJson("");
		assertEquals("", AccountManager.getAccount());
		// checkAccount brings the list back after the stored one was blanked.
		AccountManager.checkAccount();
		assertEquals("[keeper]", names());
	}

	private static String names() {
		StringBuilder builder = new StringBuilder();
		for (AccountJson aj : new AccountJsonArray(AccountManager.getAccount()).getList())
			builder.append(builder.length() > 0 ? ", " : "").append(aj.getAccount());
		return "[" + builder + "]";
	}
}
