/*
 * Plain holder for a title, body, kind and flags value.
 */
package app.contact;

public final class Info {
    public String title;
    public String body;
    public int kind;
    public int flags;
}
