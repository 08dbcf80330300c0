/*
 * Routes a numeric request to the static cleanup() method of one class out of five groups of ten,
 * using three nested switches on key, group and index. Nothing runs unless key equals the one
 * accepted value. A group outside 0 to 4, or an index outside 0 to 9, falls through every switch
 * and returns silently. No state is kept between calls, so each call runs at most one cleanup
 * method, and calls may come in any order.
 */
package alerts;

/**
 * The class is declared abstract and holds only a static method, so callers use dispatch directly
 * instead of making an instance.
 */
public abstract class CleanupDispatcher {

    // Runs the cleanup of one bundled class, chosen by group and index; only the key 24552 is accepted.
    public static void dispatch(int key, int group, int index) {
        // An unmatched key skips the whole body, so a wrong key does nothing and raises no error.
        switch (key) {
            case 24552:
                // Groups 0 to 4 each hold exactly ten classes, indexed 0 to 9; any other group
                // value does nothing.
                switch (group) {
                    case 0:
                        // Group 0 maps to classes of the bkii.chat package plus one nested Main
                        // class under it; for example, group 0 with index 8 runs
                        // MessengerScreen.cleanup().
                        switch (index) {
                            case 0:
                                bkii.chat.Packet.cleanup();
                                break;
                            case 1:
                                bkii.chat.ScrollableMenu.cleanup();
                                break;
                            case 2:
                                bkii.chat.FormScreen.cleanup();
                                break;
                            case 3:
                                bkii.chat.ContactList.cleanup();
                                break;
                            case 4:
                                bkii.chat.GatewayConnection.cleanup();
                                break;
                            case 5:
                                bkii.chat.ContactList2.cleanup();
                                break;
                            case 6:
                                bkii.chat.LoginSettings.cleanup();
                                break;
                            case 7:
                                bkii.chat.com.projectgoth.Roshan.Main.cleanup();
                                break;
                            case 8:
                                bkii.chat.MessengerScreen.cleanup();
                                break;
                            case 9:
                                // Index 9 reaches ChatLayout.cleanup(), which resets that class's
                                // margin and scroll constants to their starting values.
                                bkii.chat.ChatLayout.cleanup();
                                break;
                        }
                        // Each inner break leaves only the index switch; this outer break stops
                        // control falling into the next group's case.
                        break;

                    // The index order follows no naming pattern, so callers must use exactly the
                    // numbers listed here.
                    case 1:
                        // Simple names such as GatewayConnection, Packet and ContactList recur
                        // across groups, so the group number decides which package's class is
                        // cleaned, not the name. Group 1 with index 1 runs
                        // app.chat.GatewayConnection, not the bkii.chat class at group 0, index 4.
                        switch (index) {
                            case 0:
                                app.chat.ServerLink.cleanup();
                                break;
                            case 1:
                                app.chat.GatewayConnection.cleanup();
                                break;
                            case 2:
                                app.chat.ChatView.cleanup();
                                break;
                            case 3:
                                app.chat.ChatCanvas.cleanup();
                                break;
                            case 4:
                                app.chat.com.projectgoth.Roshan.Main.cleanup();
                                break;
                            case 5:
                                app.chat.Packet.cleanup();
                                break;
                            case 6:
                                app.chat.FormView.cleanup();
                                break;
                            case 7:
                                app.chat.ListMenu.cleanup();
                                break;
                            case 8:
                                app.chat.ContactList2.cleanup();
                                break;
                            case 9:
                                app.chat.ContactList.cleanup();
                                break;
                        }
                        break;

                    // Group 2's indexes are fixed per class as listed.
                    case 2:
                        // The same simple names sit at different indexes from group to group:
                        // Packet is index 6 here, but index 5 in group 1 and index 0 in group 0.
                        switch (index) {
                            case 0:
                                app.contact.GatewayConnection.cleanup();
                                break;
                            case 1:
                                app.contact.ContactTree.cleanup();
                                break;
                            case 2:
                                app.contact.LoginSettings.cleanup();
                                break;
                            case 3:
                                app.contact.com.projectgoth.Roshan.Main.cleanup();
                                break;
                            case 4:
                                app.contact.ChatCanvas.cleanup();
                                break;
                            case 5:
                                app.contact.ChatView.cleanup();
                                break;
                            case 6:
                                app.contact.Packet.cleanup();
                                break;
                            case 7:
                                app.contact.ScrollList.cleanup();
                                break;
                            case 8:
                                app.contact.FormScreen.cleanup();
                                break;
                            case 9:
                                app.contact.ContactPanel.cleanup();
                                break;
                        }
                        break;

                    // Group 3's indexes are fixed per class as listed.
                    case 3:
                        // Index 6 is the one entry in this group outside app.chat.ui: it runs the
                        // Main class nested under bkii.d.
                        switch (index) {
                            case 0:
                                app.chat.ui.FormScreen.cleanup();
                                break;
                            case 1:
                                app.chat.ui.Packet.cleanup();
                                break;
                            case 2:
                                app.chat.ui.ContactList.cleanup();
                                break;
                            case 3:
                                app.chat.ui.MessageList.cleanup();
                                break;
                            case 4:
                                app.chat.ui.MainCanvas.cleanup();
                                break;
                            case 5:
                                app.chat.ui.ScrollMenu.cleanup();
                                break;
                            case 6:
                                bkii.d.com.projectgoth.Roshan.Main.cleanup();
                                break;
                            case 7:
                                app.chat.ui.ServerConnectionThread.cleanup();
                                break;
                            case 8:
                                app.chat.ui.ContactList2.cleanup();
                                break;
                            case 9:
                                app.chat.ui.GatewayConnection.cleanup();
                                break;
                        }
                        break;

                    // Group 4's indexes are fixed per class as listed.
                    case 4:
                        // Group 4 maps to app.network; its nested Main class is index 9, reached
                        // by dispatch(key, 4, 9).
                        switch (index) {
                            case 0:
                                app.network.ChatCanvas.cleanup();
                                break;
                            case 1:
                                app.network.ChatPanel.cleanup();
                                break;
                            case 2:
                                app.network.TextMenu.cleanup();
                                break;
                            case 3:
                                app.network.Packet.cleanup();
                                break;
                            case 4:
                                app.network.FormScreen.cleanup();
                                break;
                            case 5:
                                app.network.ContactList.cleanup();
                                break;
                            case 6:
                                app.network.ContactTree.cleanup();
                                break;
                            case 7:
                                app.network.GatewayConnection.cleanup();
                                break;
                            case 8:
                                app.network.SessionThread.cleanup();
                                break;
                            case 9:
                                app.network.com.projectgoth.Roshan.Main.cleanup();
                                break;
                        }
                        break;
                }
                // Leaves the key switch once the group switch ends; a call with an unknown group
                // or index arrives here having run nothing.
                break;
        }
    }
}
