// Stand-in for the chat gateway that can't be had here: a small local server for the client's tests and demos.
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A user of the stand-in server, with the roster the client downloads after sign-in. */
public final class Account {
    public static final int ONLINE = 1, BUSY = 3, AWAY = 4, OFFLINE = 99;

    public final String username;
    public String password;
    public String mobile;
    public boolean activated;
    public String activationCode;
    /** Presence while signed in (600); OFFLINE when no session. */
    public int presence = OFFLINE;
    public final List<Group> groups = new ArrayList<Group>();
    public final List<Contact> contacts = new ArrayList<Contact>();
    public final Set<String> blocked = new LinkedHashSet<String>();
    /** Users whose contact request (412) waits for this account to sign in. */
    public final Set<String> pendingRequests = new LinkedHashSet<String>();
    /** Other-IM account details kept by 907: user/password of the three IM networks (keys 15/16, 18/19, 21/22). */
    public final Map<Integer, String> imDetails = new HashMap<Integer, String>();

    public Account(String username, String password, String mobile) {
        this.username = username;
        this.password = password;
        this.mobile = mobile;
    }

    public static final class Group {
        public final int id;
        public String name;

        Group(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static final class Contact {
        public final int id;
        public int groupId;
        public String displayName, mobile, username;
        /** Ids on the other IM networks, by the 402 field key (14, 16, 18). */
        public final Map<Integer, String> imIds = new HashMap<Integer, String>();
        public boolean shareMobile;

        Contact(int id, int groupId) {
            this.id = id;
            this.groupId = groupId;
        }
    }

    public Group group(int id) {
        for (Group g : groups) if (g.id == id) return g;
        return null;
    }

    public Contact contact(int id) {
        for (Contact c : contacts) if (c.id == id) return c;
        return null;
    }

    /** The contact entry that lists the given user of this server, or null. */
    public Contact contactFor(String user) {
        for (Contact c : contacts) if (user.equalsIgnoreCase(c.username)) return c;
        return null;
    }
}
