/*
 * Holds one chat entry whose fields are filled either by one of three constructors, each setting a
 * different state value, or afterwards by setProperty. setProperty routes a numeric property id
 * and its text value to the matching field, parsing numeric properties and narrowing them to byte
 * where the field is a byte.
 */
package app.chat;

public final class Contact {
	
	public String title;
	
	public int id, openCount, state, level;
	
	public String name, value, description, note, summary, label;
	
	public byte mode, status, rank, priority, kind, flags;
	
	public boolean enabled;
	
	/**
	 * Sets state 1, with id -1 until property 53 supplies a real id; kind and flags are cast to
	 * byte, so a kind of 300 is stored as 44.
	 */
	public Contact(String name, int kind, int level, int flags) {
		id = -1;
		state = 1;
		this.name = name;
		this.level = level;
		this.kind = (byte) kind;
		this.flags = (byte) flags;
	}
	
	/**
	 * Sets state 0 and id -1; this constructor fills title, enabled, level and openCount.
	 */
	public Contact(String title, int level, boolean enabled, int openCount) {
		id = -1;
		state = 0;
		this.title = title;
		this.enabled = enabled;
		this.level = level;
		this.openCount = openCount;
	}
	
	public Contact() {
		id = -1;
		state = 3;
	}
	
	/**
	 * Unknown ids are ignored; the numeric cases throw NumberFormatException on non-numeric text,
	 * which leaves that field unchanged.
	 */
	public final void setProperty(int id, String value) {
		switch (id) {
		case 1:
			this.value = value;
			break;
		case 4:
			name = value;
			break;
		case 53:
			this.id = Integer.parseInt(value);
			break;
		case 54:
			level = Integer.parseInt(value);
			break;
		case 55:
			title = value;
			break;
		case 57:
			label = value;
			break;
		case 58:
			mode = (byte) Integer.parseInt(value);
			break;
		case 59:
			description = value;
			break;
		case 60:
			priority = (byte) Integer.parseInt(value);
			break;
		case 69:
			kind = (byte) Integer.parseInt(value);
			break;
		case 70:
			flags = (byte) Integer.parseInt(value);
			break;
		case 75:
			summary = value;
			break;
		case 76:
			rank = (byte) Integer.parseInt(value);
			break;
		case 77:
			note = value;
			break;
		case 78:
			status = (byte) Integer.parseInt(value);
			break;
		}
	}
	
	/**
	 * An argument of 0 increments openCount and any other value decrements it, so 5 becomes 6 or
	 * 4.
	 */
	public final void adjustOpenCount(int openCount, int state) {
		this.openCount = openCount == 0 ? this.openCount + 1 : this.openCount - 1;
	}
	
	/**
	 * Returns true when at least one of label, description, summary or note is non-null.
	 */
	public final boolean hasContent() {
		return label == null && description == null && summary == null && note == null ? false : true;
	}
	
}
