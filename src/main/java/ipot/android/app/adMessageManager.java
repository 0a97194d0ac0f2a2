/*
 * Turns a parsed command, given as a list of string tokens, into provider writes through
 * adMessageHandler. ProcessMessage acts only when tokens 0 and 1 start with 'S' and '2'. It then
 * dispatches on the first character of token 2, and 'N' forwards to ProcessInit, which dispatches
 * on token 3. Because of that extra token, init records carry their fields from index 4, while
 * every other record starts at index 3. The content resolver comes from the service control once,
 * in the constructor.
 */
package ipot.android.app;

import android.content.ContentResolver;
import android.util.Log;

import java.util.ArrayList;

public final class adMessageManager {

    /**
     * Stays null if getContentResolver throws, and the error is logged under the tag E-IPOT.
     */
    private ContentResolver a_cr;
    private adMessageHandler a_mhandler = new adMessageHandler();

    adMessageManager(adServiceControl ctrl) {
        try {
            a_cr = ctrl.getContentResolver();
        } catch (Exception e) {
            Log.e("E-IPOT", e.toString());
        }
    }

    public void ProcessMessage(ArrayList<String> al) {
        // Only the first character of each command token is read. An empty token makes charAt(0)
        // throw StringIndexOutOfBoundsException, which is not caught here.
        if (al.size() >= 3) {
            char cmd  = al.get(0).charAt(0);
            char scmd = al.get(1).charAt(0);
            // For example, the tokens S, 2, 3 followed by a date, time, name, subject and content
            // reach ProcessInbox.
            if (cmd == 'S' && scmd == '2') {
                char sscmd = al.get(2).charAt(0);
                switch (sscmd) {
                case 'N': // INIT
                    ProcessInit(al);
                    break;
                case '3': // MESSAGE INCOMING
                    ProcessInbox(al);
                    break;
                case '6': // FRIEND ADD
                    ProcessAddFriend(al);
                    break;
                case '7': // FRIEND UPDATE
                    ProcessUpdateFriend(al);
                    break;
                case '8': // FRIEND DELETE
                    ProcessDeleteFriend(al);
                    break;
                case 'F':
                    ProcessOutbox(al);
                    break;
                default:
                    break;
                }
            }
        }
    }

    private void ProcessInit(ArrayList<String> al) {
        if (al.size() >= 4) {
            char sscmd = al.get(3).charAt(0);
            switch (sscmd) {
            case '0': // MESSAGE INITIALIZE : Alias
                ProcessInitAlias(al);
                break;
            case '1': // MESSAGE INITIALIZE: FRIEND
                ProcessInitFriend(al);
                break;
            case '4': // MESSAGE INITIALIZE INBOX
                ProcessInitInbox(al);
                break;
            case '5': // MESSAGE INITIALIZE OUTBOX
                ProcessInitOutbox(al);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Process Initialize
     */

    private void ProcessInitAlias(ArrayList<String> al) {
        // The alias is token 4 and uid is stored empty. The handler deletes earlier aliases first.
        if (al.size() >= 5) {
            String name = al.get(4);
            a_mhandler.StoreAlias(a_cr, adMessageUri.Alias.CONTENT_URI, name, "");
        }
    }

    /**
     * Reads name and info pairs from index 4 onward. The ++idx inside the loop plus the loop's own
     * idx++ advance by two. With 9 tokens, pairs (4,5) and (6,7) are stored and token 8, which has
     * no partner, is skipped.
     */
    private void ProcessInitFriend(ArrayList<String> al) {
        int sz = al.size();
        if (sz >= 4) {
            for (int idx=4; idx<sz; idx++) {
                if ((idx + 1) < sz) {
                    String name = al.get(idx).trim();
                    String info = al.get(++idx).trim();
                    a_mhandler.StoreContact(a_cr, adMessageUri.Contact.CONTENT_URI, name, info);
                }
            }
        }
    }

    private void ProcessInitInbox(ArrayList<String> al) {
        // Fields sit at 4 through 8. The message is stored with type 0 and status 0.
        if (al.size() >= 9) {   
            String sdate, stime, name, subject, content;
            int idx = 4;
            sdate   = al.get(idx++).trim(); // al.get(4)
            stime   = al.get(idx++).trim(); // al.get(5)
            name    = al.get(idx++).trim(); // al.get(6)
            subject = al.get(idx++).trim(); // al.get(7)
            content = al.get(idx++).trim(); // al.get(8)
            a_mhandler.StoreMessage(a_cr, adMessageUri.Messages.CONTENT_URI, 0, sdate, stime, name, subject, content, 0);
        }
    }

    private void ProcessInitOutbox(ArrayList<String> al) {}

    /**
     * Process Incoming
     */

    private void ProcessInbox(ArrayList<String> al) {
        // Same fields as an init inbox record, but one position earlier because there is no init
        // sub-command token.
        if (al.size() >= 8) {   
            String sdate, stime, name, subject, content;
            int idx = 3;
            sdate   = al.get(idx++).trim(); // al.get(3)
            stime   = al.get(idx++).trim(); // al.get(4)
            name    = al.get(idx++).trim(); // al.get(5)
            subject = al.get(idx++).trim(); // al.get(6)
            content = al.get(idx++).trim(); // al.get(7)
            a_mhandler.StoreMessage(a_cr, adMessageUri.Messages.CONTENT_URI, 0, sdate, stime, name, subject, content, 0);
        }
    }

    private void ProcessAddFriend(ArrayList<String> al) {
        if (al.size() >= 5) {
            String name, info;
            int idx = 3;
            name = al.get(idx++).trim(); // al.get(3)
            info = al.get(idx++).trim(); // al.get(4)
            a_mhandler.StoreContact(a_cr, adMessageUri.Contact.CONTENT_URI, name, info);
        }
    }

    private void ProcessUpdateFriend(ArrayList<String> al) {
        // Tokens 3 to 5 are the old name, new name and info. The old name picks the row in the
        // handler.
        if (al.size() >= 6) {
            String oname, nname, info;
            int idx = 3;
            oname = al.get(idx++).trim(); // al.get(3)
            nname = al.get(idx++).trim(); // al.get(4)
            info  = al.get(idx++).trim(); // al.get(5)
            a_mhandler.UpdateContact(a_cr, adMessageUri.Contact.CONTENT_URI, oname, nname, info);
        }
    }

    private void ProcessDeleteFriend(ArrayList<String> al) {
        if (al.size() >= 4) {
            String name;
            int idx = 3;
            name = al.get(idx++).trim(); // al.get(3)
            a_mhandler.DeleteContact(a_cr, adMessageUri.Contact.CONTENT_URI, name);
        }
    }

    /**
     * Process Outgoing
     */

    private void ProcessOutbox(ArrayList<String> al) {
        // Same layout as ProcessInbox. Type 1 instead of 0 separates these rows from received
        // ones.
        if (al.size() >= 8) {   
            String sdate, stime, name, subject, content;
            int idx = 3;
            sdate   = al.get(idx++).trim(); // al.get(3)
            stime   = al.get(idx++).trim(); // al.get(4)
            name    = al.get(idx++).trim(); // al.get(5)
            subject = al.get(idx++).trim(); // al.get(6)
            content = al.get(idx++).trim(); // al.get(7)
            a_mhandler.StoreMessage(a_cr, adMessageUri.Messages.CONTENT_URI, 1, sdate, stime, name, subject, content, 0);
        }
    }

}
