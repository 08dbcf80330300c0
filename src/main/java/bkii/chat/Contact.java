/*
 * Holds one contact or list entry as mutable public fields, filled either by one of three
 * constructors or key by key through setField as parsed values arrive. Each constructor writes a
 * different state value (1, 0 or 3), so state tells which constructor built the object unless a
 * caller changes it later. adjustDepth and hasData only read or nudge fields that are already set.
 */
package bkii.chat;

public final class Contact
{
    // --------------------------------------------------------------------------
    // Member Variable Section
    // --------------------------------------------------------------------------
    public int id             = -1;
    public int status;

    public String title;
    public String name;
    public String email;
    public byte type;
    public String website;
    public String altText;
    public String notes;
    public byte rank;
    public byte level;
    public byte flags;

    public byte channel;
    public byte mode;
    public int state;
    public String nickname;
    public boolean enabled;
    public int depth;

    /**
     * Stores code in channel and level in mode, both cast to byte so only the low eight bits
     * survive; the level parameter never reaches the level field.
     */
    public Contact(String title, int code, int status, int level)
    {
        state           = 1;
        this.title      = title;
        this.status     = status;
        this.channel    = (byte)code;
        this.mode       = (byte)level;
    }

    /**
     * Differs from the first constructor only by the boolean third parameter, and here code goes
     * into status rather than channel.
     */
    public Contact(String nick, int code, boolean enabled, int depth)
    {
        this.state    = 0;
        this.nickname = nick;
        this.enabled = enabled;
        this.status   = code;
        this.depth    = depth;
    }

    public Contact()
    {
        state  = 3;
    }

    // --------------------------------------------------------------------------
    // Update Section
    // --------------------------------------------------------------------------
    public final void setField(int type, String value)
    {
        // Unknown keys fall through without effect. Numeric keys use Integer.parseInt, which
        // throws NumberFormatException for null or non-digit text, and byte targets keep the low
        // eight bits, so "300" stores 44.
        switch (type)
        {
            case 1:
                name = value;
                break;
            case 4:
                title = value;
                break;
            case 53:
                id = Integer.parseInt(value);
                break;
            case 54:
                this.status = Integer.parseInt(value);
                break;
            case 55:
                this.nickname = value;
                break;
            case 57:
                email = value;
                break;
            case 58:
                this.type = (byte) Integer.parseInt(value);
                break;
            case 59:
                website = value;
                break;
            case 60:
                rank = (byte) Integer.parseInt(value);
                break;
            case 69:
                this.channel = (byte) Integer.parseInt(value);
                break;
            case 70:
                mode = (byte)Integer.parseInt(value);
                break;
            case 75:
                altText = value;
                break;
            case 76:
                level = (byte) Integer.parseInt(value);
                break;
            case 77:
                notes = value;
                break;
            case 78:
                flags = (byte) Integer.parseInt(value);
                break;
        }
    }

    // --------------------------------------------------------------------------
    // Information Section
    // --------------------------------------------------------------------------
    public final void adjustDepth(int type, int value)
    {
        // Type 0 steps depth up by one; every other type steps it down by one.
        if (type == 0)
        {
            ++depth;
        } else {
            --depth;
        }
    }

    public final boolean hasData()
    {
        // True when at least one of the four fields is non-null; an empty string counts as
        // present.
        return !(email == null && website == null && altText == null && notes == null);
    }
}
