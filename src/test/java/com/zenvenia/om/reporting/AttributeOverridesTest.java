/*
 * Runs applyOverrides on two attribute-override classes with a minimal order and checks the
 * timestamps they stamp against DATE. AddEventDateDefaultingImpl keeps the input's attributes and
 * adds EventDate, while DefaultAttributeOverrideImpl returns ModifiedStatusDate without
 * InputStatusDate.
 */
package com.zenvenia.om.reporting;

import static com.zenvenia.om.HostRun.attr;
import static com.zenvenia.om.HostRun.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.w3c.dom.Document;

import stubs.StubEnvironment;

public class AttributeOverridesTest {

	/**
	 * String.matches needs the whole value to match, so a timestamp with milliseconds or a zone
	 * suffix such as 2024-01-02T03:04:05Z would fail.
	 */
	private static final String DATE = "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}";

	private final StubEnvironment env = new StubEnvironment("admin", "test");

	@Test
	public void theEventDateIsStampedOnTheModifiedDocument() throws Exception {
		Document result = run(env, AddEventDateDefaultingImpl.class, "applyOverrides", "<Order OrderNo='O1'/>");
		assertTrue(attr(result, "/Order/@EventDate").matches(DATE));
		assertEquals("O1", attr(result, "/Order/@OrderNo"));
	}

	@Test
	public void onlyTheModifiedStatusDateComesBack() throws Exception {
		Document result = run(env, DefaultAttributeOverrideImpl.class, "applyOverrides", "<Order OrderNo='O1'/>");
		assertTrue(attr(result, "/Order/@ModifiedStatusDate").matches(DATE));
		// XPath boolean() of an absent attribute is false, proving InputStatusDate is left out of
		// the result.
		assertEquals("false", attr(result, "boolean(/Order/@InputStatusDate)"));
	}
}
