package com.ea.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

/**
 * Parameter replacement (%1..%3) and the buffer rules the engine relies on.
 */
public class SDKStringTest
{
	private static SDKString s(String text)
	{
		return new SDKString(text);
	}

	@Test
	public void replacementBuildsANewStringAndLeavesTheReceiver()
	{
		SDKString base = s("$%1");
		SDKString money = base.replaceFirst(s("1,200"));
		assertEquals("$1,200", money.toString());
		assertEquals("$%1", base.toString());
		assertNotSame(base, money);

		// the result does not share the receiver's buffer (the engine reuses it 10 calls later)
		base.setCharAt(0, '#');
		assertEquals("$1,200", money.toString());

		SDKString three = s("%3 and %1, %2!").replace(new SDKString[] { s("a"), s("b"), s("c") });
		assertEquals("c and a, b!", three.toString());
	}

	@Test
	public void onlyTokensPresentAreReplacedAndNullParamsAreSkipped()
	{
		// a stale third entry does not matter when the text has no %3
		SDKString[] params = { s("Bob"), s("Ann"), s("stale") };
		assertEquals("Bob loves Ann", s("%1 loves %2").replace(params).toString());

		// a null entry leaves its token; a missing param array entry too
		params[1] = null;
		assertEquals("Bob loves %2", s("%1 loves %2").replace(params).toString());
		assertEquals("x %4 y", s("x %4 y").replace(params).toString());
		assertEquals("no tokens 100%", s("no tokens 100%").replace(params).toString());

		// inserted text is not scanned again
		assertEquals("%2-b", s("%1-%2").replace(new SDKString[] { s("%2"), s("b") }).toString());

		// replaceFirst(String): null (a missing MIDlet-Version) counts as empty
		assertEquals("Version ", s("Version %1").replaceFirst((String) null).toString());
		assertEquals("Version 1.0.0", s("Version %1").replaceFirst("1.0.0").toString());
	}

	@Test
	public void buffersGrowTruncateAndCopy()
	{
		SDKString name = new SDKString(8, 0);
		name.setLength(12);
		assertEquals("            ", name.toString());
		name.setCharAt(11, 'z');
		name.setLength(2);
		name.append("-").append(s("ab")).append((SDKString) null);
		assertEquals("  -ab", name.toString());

		SDKString copy = name.toSDKString();
		name.setCharAt(0, 'X');
		assertEquals("  -ab", copy.toString());
		assertEquals('X', name.charAt(0));
		assertEquals(0, new SDKString((String) null).length());
	}
}
