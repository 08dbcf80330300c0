/*
 * Mutable holder for an ordered name/value pair with an integer kind.
 */
package app.chat.ui;

public final class Attribute {
    public int order;
    public String name;
    public String value;
    public int kind;
}
