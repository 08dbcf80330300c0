/*
 * Holds one status entry: a label and a value with a priority, plus visible and selected flags.
 */
package bkii.chat;

public final class StatusInfo {
    public boolean selected;
    public String label;
    public String value;
    public int priority;
    public boolean visible;

    public StatusInfo(boolean visible, boolean selected, String label, int priority, String value) {
        this.visible = visible;
        this.label = label;
        this.priority = priority;
        this.value = value;
        this.selected = selected;
    }

    /**
     * This constructor leaves selected at its default of false.
     */
    public StatusInfo(boolean visible, String label, int priority, String value) {
        this.visible = visible;
        this.label = label;
        this.priority = priority;
        this.value = value;
    }
}
