package com.ea.sdk;

/**
 * A mutable string of chars, the text type of the SDK. It grows as needed. Parameter
 * replacement (%1, %2, %3) always builds a new string and leaves the receiver unchanged, because
 * the receiver is often a buffer that the game reuses.
 */
public class SDKString
{
	/** The chars; only the first m_length are part of the string. */
	char[] m_chars;
	int m_length;

	public SDKString()
	{
		this(16, 0);
	}

	/**
	 * An empty string with room for capacity chars. len is the initial length; the chars it
	 * covers are spaces.
	 */
	public SDKString(int capacity, int len)
	{
		m_chars = new char[Math.max(1, Math.max(capacity, len))];
		m_length = 0;
		setLength(len);
	}

	/**
	 * A copy of s; null gives an empty string.
	 */
	public SDKString(String s)
	{
		if (s == null)
		{
			s = "";
		}
		m_length = s.length();
		m_chars = new char[Math.max(1, m_length)];
		s.getChars(0, m_length, m_chars, 0);
	}

	public int length()
	{
		return m_length;
	}

	/**
	 * Grows or truncates to n chars. Chars added by growing are spaces.
	 */
	public void setLength(int n)
	{
		if (n < 0)
		{
			n = 0;
		}
		ensureCapacity(n);
		for (int i = m_length; i < n; i++)
		{
			m_chars[i] = ' ';
		}
		m_length = n;
	}

	public char charAt(int i)
	{
		if (i < 0 || i >= m_length)
		{
			throw new StringIndexOutOfBoundsException(i);
		}
		return m_chars[i];
	}

	public void setCharAt(int i, char c)
	{
		if (i < 0 || i >= m_length)
		{
			throw new StringIndexOutOfBoundsException(i);
		}
		m_chars[i] = c;
	}

	/**
	 * Appends s in place; null appends nothing.
	 */
	public SDKString append(SDKString s)
	{
		if (s != null)
		{
			append(s.m_chars, 0, s.m_length);
		}
		return this;
	}

	/**
	 * Appends s in place; null appends nothing.
	 */
	public SDKString append(String s)
	{
		if (s != null)
		{
			int len = s.length();
			ensureCapacity(m_length + len);
			s.getChars(0, len, m_chars, m_length);
			m_length += len;
		}
		return this;
	}

	/**
	 * Returns a new string with %1 replaced by p; the same as replace({p}).
	 */
	public SDKString replaceFirst(SDKString p)
	{
		SDKString[] params = { p };
		return replace(params);
	}

	/**
	 * Returns a new string with %1 replaced by p. A null p (for example a missing MIDlet-Version)
	 * counts as the empty string.
	 */
	public SDKString replaceFirst(String p)
	{
		return replaceFirst(new SDKString(p));
	}

	/**
	 * Returns a new string in which every %k (k = 1..9) is replaced by params[k-1]. Tokens without
	 * a parameter, or whose parameter is null, stay as they are, so a stale or unset entry past the
	 * tokens the text uses does no harm. Inserted text is not scanned again.
	 */
	public SDKString replace(SDKString[] params)
	{
		SDKString result = new SDKString(m_length + 16, 0);
		char[] chars = m_chars;
		int len = m_length;
		int i = 0;
		while (i < len)
		{
			char c = chars[i];
			if (c == '%' && i + 1 < len && params != null)
			{
				int k = chars[i + 1] - '1';
				if (k >= 0 && k < 9 && k < params.length && params[k] != null)
				{
					result.append(params[k]);
					i += 2;
					continue;
				}
			}
			result.append(chars, i, 1);
			i++;
		}
		return result;
	}

	/**
	 * Returns an independent copy.
	 */
	public SDKString toSDKString()
	{
		SDKString copy = new SDKString(m_length, 0);
		copy.append(m_chars, 0, m_length);
		return copy;
	}

	public String toString()
	{
		return new String(m_chars, 0, m_length);
	}

	/**
	 * Replaces the contents with s (null gives an empty string).
	 */
	final void set(String s)
	{
		m_length = 0;
		append(s);
	}

	private void append(char[] src, int offset, int len)
	{
		ensureCapacity(m_length + len);
		System.arraycopy(src, offset, m_chars, m_length, len);
		m_length += len;
	}

	private void ensureCapacity(int n)
	{
		if (n > m_chars.length)
		{
			char[] grown = new char[Math.max(n, m_chars.length * 2)];
			System.arraycopy(m_chars, 0, grown, 0, m_length);
			m_chars = grown;
		}
	}
}
