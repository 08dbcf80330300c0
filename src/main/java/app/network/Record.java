/*
 * Holds one entry's code, title, kind, body and count as public mutable fields.
 */
package app.network;

public final class Record {
    public int count;
    public String body;
    public int code;
    public String title;
    public byte kind;

    private Record(int code, String title, byte kind, String body, int count) {
        this.code = code;
        this.title = title;
        this.kind = kind;
        this.body = body;
        this.count = count;
    }

    /**
     * The menu argument is neither stored nor read; the constructor only delegates.
     */
    public Record(TextMenu menu, int code, String title, byte kind, String body, int count) {
        this(code, title, kind, body, count);
    }
}
