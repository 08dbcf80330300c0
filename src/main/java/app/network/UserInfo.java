/*
 * Holds one user's or country's attributes as public fields. Each constructor tags the record
 * through state: 1 for a named user with mode and flags, 0 for a country with an online flag and
 * counter, and 3 for an empty record. An empty record is then filled key by key through setField
 * from string values.
 */
package app.network;

public final class UserInfo {

    public int total;
    public int counter;
    /**
     * Stays -1 until key 53 supplies a parsed value.
     */
    public int index = -1;
    public int state;
    public byte mode;
    public byte flags;
    public byte type;
    public byte rank;
    public byte group;
    public byte level;
    public String name;
    public String country;
    public String value;
    public String status;
    public String address;
    public String nickname;
    public String avatar;
    public boolean online;

    public UserInfo(String name, int mode, int total, int flags) {
        this.state = 1;
        this.name = name;
        this.total = total;
        this.mode = (byte) mode;
        this.flags = (byte) flags;
    }

    public UserInfo(String country, int total, boolean online, int counter) {
        this.state = 0;
        this.country = country;
        this.online = online;
        this.total = total;
        this.counter = counter;
    }

    public UserInfo() {
        this.state = 3;
    }

    /**
     * Numeric keys go through Integer.parseInt, which throws NumberFormatException on non-numeric
     * text. Byte fields keep only the low 8 bits, so "300" is stored as 44. Unknown keys are
     * ignored.
     */
    public final void setField(int key, String text) {
        switch (key) {
            case 1:
                this.value = text;
                return;
            case 4:
                this.name = text;
                return;
            case 53:
                this.index = Integer.parseInt(text);
                return;
            case 54:
                this.total = Integer.parseInt(text);
                return;
            case 55:
                this.country = text;
                return;
            case 57:
                this.address = text;
                return;
            case 58:
                this.type = (byte) Integer.parseInt(text);
                return;
            case 59:
                this.nickname = text;
                return;
            case 60:
                this.level = (byte) Integer.parseInt(text);
                return;
            case 69:
                this.mode = (byte) Integer.parseInt(text);
                return;
            case 70:
                this.flags = (byte) Integer.parseInt(text);
                return;
            case 75:
                this.status = text;
                return;
            case 76:
                this.rank = (byte) Integer.parseInt(text);
                return;
            case 77:
                this.avatar = text;
                return;
            case 78:
                // Key 78 falls through into default, which does nothing.
                this.group = (byte) Integer.parseInt(text);
            default:
        }
    }

    /**
     * A direction of 0 increments counter and any other value decrements it; the second argument
     * is never read.
     */
    public final void step(int direction, int unused) {
        if (direction == 0) {
            ++this.counter;
        } else {
            --this.counter;
        }

    }

    public final boolean hasData() {
        // True if any of these four optional fields is set; name, value and country do not count.
        return this.address != null || this.nickname != null || this.status != null || this.avatar != null;
    }
}
