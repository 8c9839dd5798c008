package com.selsavan.wifi;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WisprResponseTest {

	private static String read(String page) {
		WisprResponse r = new WisprResponse(page);
		r.Parse();
		return r.IsValid() + " " + r.GetMessageType() + " " + r.GetResponseCode() + " " + r.GetDelay() + " " + r.GetLoginURL() + "|" + r.GetAbortLoginURL()
				+ "|" + r.GetNextURL() + "|" + r.GetLoginResultsURL() + "|" + r.GetLogoffURL();
	}

	@Test
	public void readsEachMessageInOrOutOfAComment() {
		String[][] cases = {
				{"<Redirect><AccessProcedure>1.0</AccessProcedure><MessageType>100</MessageType><ResponseCode>0</ResponseCode><LoginURL>http://h/in</LoginURL>"
						+ "<AbortLoginURL>http://h/abort</AbortLoginURL></Redirect>", "true 100 0 0 http://h/in|http://h/abort|||"},
				{"<Proxy><MessageType>110</MessageType><ResponseCode>200</ResponseCode><NextURL>http://h/next</NextURL><Delay>2</Delay></Proxy>",
						"true 110 200 2000 ||http://h/next||"},
				{"<AuthenticationReply><MessageType>120</MessageType><ResponseCode>201</ResponseCode><ReplyMessage>Wait</ReplyMessage>"
						+ "<LoginResultsURL>http://h/result</LoginResultsURL></AuthenticationReply>", "true 120 201 0 |||http://h/result|"},
				{"<AuthenticationPollReply><MessageType>140</MessageType><ResponseCode>50</ResponseCode><LogoffURL>http://h/off</LogoffURL>"
						+ "</AuthenticationPollReply>", "true 140 50 0 ||||http://h/off"}};
		for (String[] c : cases) {
			String xml = "<WISPAccessGatewayParam xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n" + c[0] + "\n</WISPAccessGatewayParam>";
			assertEquals(c[1], read("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml));
			assertEquals(c[1], read("<html><head><title>Login</title></head><body>Sign in<!--\n<?xml version=\"1.0\"?>\n" + xml + "\n--></body></html>"));
		}
		assertEquals("false -1 -1 0 ||||", read("<html><body>Welcome</body></html>"));
	}
}
