/*
 * Plain mutable record of a title, body, priority and unread count.
 */
package app.chat;

public final class ContactInfo {
  public String title;
  public String body;
  public int priority;
  public int unread;


}
