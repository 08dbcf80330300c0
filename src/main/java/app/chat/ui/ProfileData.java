/*
 * Holds one entry's fields, filled either by one of three constructors, which mark the entry with
 * state 1, 0 or 3, or field by field through setField using numbered tags.
 */
package app.chat.ui;

public final class ProfileData {
	public String subject;
	public String category;
	public String description;
	public String owner;
	public String title;
	public String name;
	public int state;
	public boolean enabled;
	public byte type;
	public int index;
	public int count;
	public byte status;
	public byte mode;
	public int depth;
	public byte flag;
	public byte rank;
	public String comment;
	public byte priority;
	
	public ProfileData(String s, int mode, int count, int flag)
	{
		// Every constructor starts index at -1 until tag 53 sets it.
		index = -1;
		state = 1;
		title = s;
		this.count = count;
		this.mode = (byte)mode;
		this.flag = (byte)flag;
	}
	public ProfileData(String name, int count, boolean enabled, int depth)
	{
		index = -1;
		state = 0;
		this.name = name;
		this.enabled = enabled;
		this.count = count;
		this.depth = depth;
	}
	public ProfileData()
	{
		index = -1;
		state = 3;
	}
	/**
	 * Unknown tags are ignored; numeric tags go through Integer.parseInt, so a non-numeric value
	 * throws NumberFormatException, and byte fields keep only the low 8 bits, e.g. 300 becomes 44.
	 */
	public void setField(int tag, String value)
	{
		switch (tag)
		{
			case 4:
				title = value;
				return;
			case 55:
				name = value;
				return;
			case 53:
				index = Integer.parseInt(value);
				return;
			case 54:
				count = Integer.parseInt(value);
				return;
			case 57:
				owner = value;
				return;
			case 1:
				subject = value;
				return;
			case 75:
				description = value;
				return;
			case 59:
				category = value;
				return;
			case 60:
				type = (byte)Integer.parseInt(value);
				return;
			case 69:
				mode = (byte)Integer.parseInt(value);
				return;
			case 70:
				flag = (byte)Integer.parseInt(value);
				return;
			case 77:
				comment = value;
				return;
			case 58:
				rank = (byte)Integer.parseInt(value);
				return;
			case 76:
				status = (byte)Integer.parseInt(value);
				return;
			case 78:
				priority = (byte)Integer.parseInt(value);
				return;
		}
	}
	/**
	 * Only from is read: 0 increments depth and any other value decrements it; to has no effect.
	 */
	public void adjustDepth(int from, int to)
	{
		if(from == 0)
			depth++;
		else
			depth--;
	}	
	/**
	 * Title, name and the numeric fields do not count towards content.
	 */
	public boolean hasContent()
	{
		if (owner == null && category == null && description == null && comment == null)
		{
			return false;
		} else
		{
			return true;
		}
	}

}
