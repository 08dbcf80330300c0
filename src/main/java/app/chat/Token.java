/*
 * Holds one menu item's id, text, kind, url and index; the public constructor takes a ListMenu
 * owner but does not store it.
 */
package app.chat;

public final class Token {
	
	public int id, index;
	
	public String text, url;
	
	public byte kind;
	
	private Token(int id, String text, byte kind, String url, int index) {
		super();
		this.id = id;
		this.text = text;
		this.kind = kind;
		this.url = url;
		this.index = index;
	}
	
	public Token(ListMenu owner, int id, String text, byte kind, String url, int index) {
		this(id, text, kind, url, index);
	}
	
}
