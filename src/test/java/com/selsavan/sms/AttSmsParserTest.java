/*
 * Checks that AttSmsParser turns a semicolon-separated SMS into readable text. The fields are
 * code, account, device, an unused field, plan name, date, time percent and data percent. ACT
 * codes report activation, with or without "since", and add the device and account lines. TIME
 * codes report the time percent and ignore the date. DATA codes report the data percent with the
 * date. A date of "0" or empty means none. parse requires success and replaces each https link
 * with "URL", so the expected strings do not depend on links.
 */
package com.selsavan.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttSmsParserTest {

	private static String parse(String sms) {
		AttSmsParser p = new AttSmsParser(RuntimeEnvironment.getApplication(), sms);
		assertTrue(sms, p.IsParseSucceeded());
		return p.GetMessage().replaceAll("https://\\S+", "URL");
	}

	@Test
	public void eachCodeWithAndWithoutDate() {
		// The second field becomes the Account line and the third the Device number line.
		String acct = "\nDevice number: dev\nAccount: me";
		assertEquals("Your P plan is active since 2024-05-01." + acct, parse("ACTDOM;me;dev;x;P;2024-05-01;0%;0%"));
		assertEquals("Your P plan is active." + acct, parse("ACTDOM;me;dev;x;P;0;0%;0%"));
		assertEquals("Your international P plan is active since 2024-05-01." + acct, parse("ACTINT;me;dev;x;P;2024-05-01;0%;0%"));
		assertEquals("Your international P plan is active." + acct, parse("ACTINT;me;dev;x;P;;0%;0%"));
		assertEquals("P: 40% of your plan time used. Add more at URL", parse("TIMEDM;me;dev;x;P;0;40%;10%"));
		assertEquals("P: 40% of your plan time used. Add more at URL", parse("TIMEIN;me;dev;x;P;2024-05-01;40%;10%"));
		assertEquals("P: 95% of your data used since 2024-05-01. Add data at URL", parse("DATADM;me;dev;x;P;2024-05-01;40%;95%"));
		assertEquals("P: 95% of your data used. Add data at URL", parse("DATADM;me;dev;x;P;0;40%;95%"));
		assertEquals("P: 95% of your data used since 2024-05-01. Add data at URL", parse("DATAIN;me;dev;x;P;2024-05-01;40%;95%"));
		assertEquals("P: 95% of your data used. Add data at URL", parse("DATAIN;me;dev;x;P;0;40%;95%"));
		// a leading zero is still decimal
		assertEquals("P: 10% of your plan time used. Add more at URL", parse("TIMEDM;me;dev;x;P;0;010%;10%"));
		assertEquals("P: 95% of your data used. Add data at URL", parse("DATADM;me;dev;x;P;0;40%;095%"));
	}

	@Test
	public void malformedMessagesFail() {
		// These are rejected: text with no fields, percents without "%", an unknown code, and a
		// percent that is not a whole number. Each gives an empty message.
		for (String sms : new String[] {"Hello there", "TIMEDM;me;dev;x;P;0;40;10", "XXXXXX;me;dev;x;P;0;40%;10%", "DATADM;me;dev;x;P;0;40%;9.5%"}) {
			AttSmsParser p = new AttSmsParser(RuntimeEnvironment.getApplication(), sms);
			assertFalse(sms, p.IsParseSucceeded());
			assertEquals("", p.GetMessage());
		}
	}
}
