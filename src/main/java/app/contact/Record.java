/*
 * Plain value holder for a coded entry with text, flag, label and count, created only through the
 * public constructor that takes a ScrollList.
 */
package app.contact;

public final class Record {

  public int code;
  public String text;
  public byte flag;
  public String label;
  public int count;

  private Record(int code, String text, byte flag, String label, int count) {
    this.code = code;
    this.text = text;
    this.flag = flag;
    this.label = label;
    this.count = count;
  }

  /**
   * Delegates to the private constructor, which copies the five values into the public fields.
   */
  public Record(ScrollList owner, int code, String text, byte flag, String label, int count) {
    this(code, text, flag, label, count);
  }

}
