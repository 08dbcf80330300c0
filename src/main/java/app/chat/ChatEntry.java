/*
 * Mutable holder for one entry: an active flag, a marked flag, a name, a detail string and an int
 * type. The four-argument constructor leaves marked at false.
 */
package app.chat;

public final class ChatEntry {
    public boolean active;
    public boolean marked;
    public String name;
    public String detail;
    public int type;

    public ChatEntry(boolean active, String name, int type, String detail) {
        this.active = active;
        this.name = name;
        this.type = type;
        this.detail = detail;
    }

    public ChatEntry(boolean active, boolean marked, String name, int type, String detail) {
        this.active = active;
        this.name = name;
        this.type = type;
        this.detail = detail;
        this.marked = marked;
    }
}
