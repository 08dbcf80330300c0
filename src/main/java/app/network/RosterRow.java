/*
 * Plain holder of a roster row's count, kind, title and detail.
 */
package app.network;

public final class RosterRow {
  // Instance variables:
  public int count;
  public int kind;
  public String title;
  public String detail;

  public RosterRow() { }
}
