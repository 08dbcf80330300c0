/*
 * Holds one contact or user profile whose fields are filled either by one of three constructors
 * or, field by field, from numbered server values through setField. Each constructor records which
 * form built it in state.
 */
package app.contact;

public final class Profile {

  public String nickname;
  public byte group;
  public byte flags;
  // set by the constructor used: 0, 1 or 3
  public int state;
  public byte level;
  public byte age;
  public byte gender;
  public String country;
  public String city;
  public String email;
  public String status;
  public String description;

  public String avatarUrl;
  public boolean online;

  public int depth;
  /**
   * Stays -1 until setField receives id 53.
   */
  public int index = -1;
  public int total;
  public byte privacy;

  /**
   * The first parameter is stored as avatarUrl.
   */
  public Profile(String option, int total, boolean online, int depth) {
    state = 0;
    this.avatarUrl = option;
    this.online = online;
    this.total = total;
    this.depth = depth;
  }

  public Profile(String nickname, int group, int total, int flags) {
    state = 1;
    this.nickname = nickname;
    this.total = total;
    this.group = (byte)group;
    this.flags = (byte)flags;
  }

  public Profile() {
    state = 3;
  }

  /**
   * Numeric ids are parsed with Integer.parseInt, so non-numeric text throws
   * NumberFormatException. Byte fields keep only the low 8 bits, so "300" stores 44. Unknown ids
   * are ignored.
   */
  public final void setField(int id, String value) {
    switch (id) {
      case 1:
        description = value;
        return;
      case 4:
        nickname = value;
        return;
      case 53:
        index = Integer.parseInt(value);
        return;
      case 54:
        total = Integer.parseInt(value);
        return;
      case 55:
        avatarUrl = value;
        return;
      case 57:
        email = value;
        return;
      case 58:
        gender = (byte) Integer.parseInt(value);
        return;
      case 59:
        city = value;
        return;
      case 60:
        age = (byte) Integer.parseInt(value);
        return;
      case 69:
        group = (byte) Integer.parseInt(value);
        return;
      case 70:
        flags = (byte) Integer.parseInt(value);
        return;
      case 75:
        country = value;
        return;
      case 76:
        privacy = (byte) Integer.parseInt(value);
        return;
      case 77:
        status = value;
        return;
      case 78:
        level = (byte) Integer.parseInt(value);
        return;
    }
  }

  /**
   * Only email, city, country and status are checked; a profile with just a nickname still counts
   * as empty.
   */
  public final boolean isEmpty() {
    return email == null && city == null && country == null && status == null;
  }

  /**
   * Any non-zero preserve value decrements depth; for example, preserve 2 turns depth 3 into 2.
   */
  public final void adjustDepth(int preserve, int total) {
    if (preserve == 0) depth++;
    else depth--;
  }
}
