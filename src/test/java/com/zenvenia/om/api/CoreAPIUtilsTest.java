/*
 * Checks CoreAPIUtils.createTaskQEntry. It passes its input back and sends one manageTaskQueue
 * entry whose DataKey is read through DATA_KEY_PATH and whose AvailableDate comes from the timing
 * properties.
 */
package com.zenvenia.om.api;

import static com.zenvenia.om.HostRun.API;
import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.onlyCall;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

import com.zenvenia.om.common.GeneralUtils;

import stubs.StubEnvironment;

public class CoreAPIUtilsTest {

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Before
	public void reset() {
		API.reset();
	}

	/**
	 * Runs with the three fixed properties plus any extra ones given, checks the task queue fields
	 * every case shares, and returns the manageTaskQueue input.
	 */
	private Document taskQueue(String... properties) throws Exception {
		String[] all = new String[properties.length + 3];
		all[0] = "TRANSACTION_ID=PUBLISH_SHIPMENT";
		all[1] = "DATA_TYPE=OrderHeaderKey";
		all[2] = "DATA_KEY_PATH=/Order/@OrderHeaderKey";
		System.arraycopy(properties, 0, all, 3, properties.length);
		Document input = run(env, CoreAPIUtils.class, "createTaskQEntry", "<Order OrderHeaderKey='OH1' TimeZone='Asia/Tokyo'/>", all);
		assertEquals("OH1", attr(input, "/Order/@OrderHeaderKey"));
		Document taskQueue = onlyCall("manageTaskQueue").input;
		assertEquals("OH1", attr(taskQueue, "/TaskQueue/@DataKey"));
		assertEquals("OrderHeaderKey", attr(taskQueue, "/TaskQueue/@DataType"));
		assertEquals("PUBLISH_SHIPMENT", attr(taskQueue, "/TaskQueue/@TransactionId"));
		return taskQueue;
	}

	@Test
	public void elapsedTimeDefaultsToFifteenMinutes() throws Exception {
		// With no timing properties, the entry is due about fifteen minutes ahead. 14 is also
		// accepted because the division truncates to whole minutes and the clock moves between the
		// two readings.
		Date before = new Date();
		Date available = GeneralUtils.convertToDate(attr(taskQueue(), "/TaskQueue/@AvailableDate"));
		long minutes = (available.getTime() - before.getTime()) / 60000;
		assertTrue("available in " + minutes + " minutes", minutes >= 14 && minutes <= 15);
	}

	@Test
	public void absoluteTimeIsTakenInTheInputsTimeZone() throws Exception {
		// ABSOLUTE_HOURS and ABSOLUTE_MINUTES give a wall-clock time in the zone read through
		// TIMEZONE_PATH, here Asia/Tokyo. The result is expected to be 20:30 Tokyo time on a
		// future date.
		Date available = GeneralUtils.convertToDate(attr(taskQueue("ABSOLUTE_HOURS=20", "ABSOLUTE_MINUTES=30",
				"TIMEZONE_PATH=/Order/@TimeZone"), "/TaskQueue/@AvailableDate"));
		SimpleDateFormat tokyo = new SimpleDateFormat("HH:mm");
		tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
		assertEquals("20:30", tokyo.format(available));
		assertTrue(available.after(new Date()));
	}
}
