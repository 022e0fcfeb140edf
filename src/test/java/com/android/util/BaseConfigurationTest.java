package com.android.util;

import static org.junit.Assert.assertEquals;

import com.android.os.MyEngine;
import com.snail.billing.util.BillingConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseConfigurationTest {

	@Test
	public void billingConfigurationKeepsAValueAcrossInstances() {
		new BillingConfiguration(MyEngine.getEngine().getApplicationContext()).setUUID("uuid-1");
		assertEquals("uuid-1", new BillingConfiguration(RuntimeEnvironment.getApplication()).getUUID());
	}
}
