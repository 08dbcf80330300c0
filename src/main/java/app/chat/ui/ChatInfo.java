/*
 * Holds one chat entry's name, level, note and enabled and pinned flags, set through either
 * constructor.
 */
package app.chat.ui;

public final class ChatInfo {
    public String name;
    public int level;
    public String note;
    public boolean enabled = false;
    public boolean pinned;

    public ChatInfo(boolean enabled, boolean pinned, String name, int level, String note) {
        this.enabled = enabled;
        this.name = name;
        this.level = level;
        this.note = note;
        this.pinned = pinned;
    }

    /**
     * Leaves pinned at false, the default for an unset boolean field.
     */
    public ChatInfo(boolean enabled, String name, int level, String note) {
        this.enabled = enabled;
        this.name = name;
        this.level = level;
        this.note = note;
    }
}
