/*
 * Checks AddressTranslationReportAPI. appendData adds user details, fetched by two getUserList
 * calls, to an Inbox. updateInboxStatus writes the given status into the matching YFS_INBOX row
 * through the environment's database connection.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;

import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubEnvironment;

public class AddressTranslationReportAPITest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	@Test
	public void appendDataAddsTheModifiersNameAndTheResolversTeam() throws Exception {
		// The first getUserList answer is for the modifying user and the second is for the
		// resolver. The check on the second call's Loginid confirms this order.
		API.answer("getUserList.1", "<UserList><User Loginid='mod1' Username='Mo Difier'/></UserList>");
		API.answer("getUserList.2", "<UserList><User Loginid='res1' DataSecurityGroupId='TEAM_A'/></UserList>");
		Document result = run(env, AddressTranslationReportAPI.class, "appendData",
				"<Inbox Modifyuserid='mod1' ResolvedByUserId='res1'><User/></Inbox>");
		assertEquals("Mo Difier", attr(result, "/Inbox/@ModifyByUsername"));
		assertEquals("TEAM_A", attr(result, "/Inbox/User/@DataSecurityGroupId"));
		assertEquals("res1", attr(API.getCalls("getUserList").get(1).input, "/User/@Loginid"));
	}

	@Test
	public void updateInboxStatusWritesTheReportColumn() throws Exception {
		// The row has to exist before the run, because the method is expected to update
		// EXTN_ADDR_TRANS_REPORT on an existing INBOX_KEY.
		try (Statement statement = env.getDBConnection().createStatement()) {
			statement.executeUpdate("INSERT INTO YFS_INBOX (INBOX_KEY) VALUES ('IBX1')");
		}
		run(env, AddressTranslationReportAPI.class, "updateInboxStatus", "<Inbox InboxKey='IBX1' Status='TRANSLATED'/>");
		try (ResultSet rows = env.getDBConnection().createStatement()
				.executeQuery("SELECT EXTN_ADDR_TRANS_REPORT FROM YFS_INBOX WHERE INBOX_KEY = 'IBX1'")) {
			rows.next();
			assertEquals("TRANSLATED", rows.getString(1));
		}
	}
}
