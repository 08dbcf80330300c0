package app.network;

public final class Notice {
    public String label;  
    public int level;	  
    public String hint;	  
    public boolean active;  
	public boolean locked;

    // Creates a notice
	public Notice(boolean a, String l, int lv, String h) {
		// Always starts inactive whatever a is.
		active = false;
		label = l;
		level = lv;
		hint = h;
	}

	public Notice(boolean a, boolean b, String l, int t, String h) {
		active = a;
		label = l;
		// Level is always 6 here; t is not used.
		level = 6;
		hint = h;
		locked = b;
	}

}
