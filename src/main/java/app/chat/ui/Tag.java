/*
 * Plain holder for a code, label, flags, text and level; the public constructor takes a ScrollMenu
 * but ignores it and delegates to the private one.
 */
package app.chat.ui;

public final class Tag {
	public String text;
	public String label;
	public byte flags;
	public int code;
	public int level;

	private Tag(int code, String label, byte flags, String text, int level)
	{
		this.code = code;
		this.label = label;
		this.flags = flags;
		this.text = text;
		this.level = level;
	}

	public Tag(ScrollMenu owner, int code, String label, byte flags, String text, int level)
	{
		this(code, label, flags, text, level);
	}
}
