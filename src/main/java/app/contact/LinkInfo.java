/*
 * Holds one labeled value with enabled and hidden flags and a priority; all fields are public and
 * set through the constructors.
 */
package app.contact;

public final class LinkInfo {
	public boolean enabled = false;
	public boolean hidden;
	public String label;
	public int priority;
	public String value;

	/**
	 * hidden keeps its default false here.
	 */
	public LinkInfo(boolean enabled, String label, int priority, String value) {
		this.enabled = enabled;
		this.label = label;
		this.priority = priority;
		this.value = value;
	}

	public LinkInfo(boolean enabled, boolean hidden, String label, int priority, String value) {
		this.enabled = enabled;
		this.label = label;
		this.priority = priority;
		this.value = value;
		this.hidden = hidden;
	}
}
