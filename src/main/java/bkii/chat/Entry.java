/*
 * Plain holder for five public values describing one item; both constructors only copy their
 * arguments into the fields.
 */
package bkii.chat;

public final class Entry
{
    // --------------------------------------------------------------------------
    // Member Variable Section
    // --------------------------------------------------------------------------
    public int code;
    public String text;
    public byte kind;
    public String label;
    public int length;

    // --------------------------------------------------------------------------
    // Construction Section
    // --------------------------------------------------------------------------
    private Entry(int code, String text, byte kind, String label, int length)
    {
        this.code   = code;
        this.text   = text;
        this.kind   = kind;
        this.label  = label;
        this.length = length;
    }

    // The owner is not stored.
    public Entry(ScrollableMenu owner, int code, String text, byte kind, String label, int length)
    {
        // Delegates to the private constructor so all five fields are assigned in one place.
        this(code, text, kind, label, length);
    }
}
