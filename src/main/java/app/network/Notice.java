/*
 * Plain holder of a label, level, hint and active and locked flags, filled by either constructor.
 */
package app.network;

public final class Notice {
    public String label;  
    public int level;	  
    public String hint;	  
    public boolean active;  
	public boolean locked;

    // Creates a notice
	public Notice(boolean a, String l, int lv, String h) {
		active = a;
		label = l;
		level = lv;
		hint = h;
	}

	/**
	 * Also sets locked, which the four-argument constructor leaves false.
	 */
	public Notice(boolean a, boolean b, String l, int t, String h) {
		active = a;
		label = l;
		level = t;
		hint = h;
		locked = b;
	}

}
