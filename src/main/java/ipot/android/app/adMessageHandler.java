/*
 * Wraps ContentResolver calls that read and write alias, contact and message rows at whatever Uri
 * the caller passes, so one instance can serve several providers. It keeps no state apart from the
 * fixed column projections. Contact writes first look the name up through CheckContact and act on
 * its result. Every Fetch method returns the provider's Cursor unchanged, and the caller must move
 * through it and close it.
 */
package ipot.android.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public final class adMessageHandler {
    
    /* Column Name */
    static private final String[] ALIAS_PROJECTION = {
        "seq",
        "name",
        "uid",
    };

    static private final String[] CONTACT_PROJECTION = {
        "seq",
        "name",
        "info",
    };

    static private final String[] MESSAGE_PROJECTION = {
        "seq",
        "type",
        "sdate",
        "stime",
        "name",
        "subject",
    };

    /**
     * Keeps one alias. The delete has no selection, so it removes every row at uri before the
     * single insert. Two calls therefore leave only the second name and uid.
     */
    public void StoreAlias(ContentResolver cr, Uri uri, String name, String uid) {

        /* Delete All Alias */
        cr.delete(uri, null, null); 
        
        ContentValues cv;
        
        cv = new ContentValues();
        cv.put("name", name);
        cv.put("uid", uid);

        /* Insert Into Alias */
        cr.insert(uri, cv);
    }

    /**
     * The name is bound as a selection argument, so only exact matches are removed.
     */
    public void DeleteAlias(ContentResolver cr, Uri uri, String name) {
        /* Delete From Alias */
        cr.delete(uri, " name = ? ", new String[] { name });
    }

    public Cursor FetchContact(ContentResolver cr, Uri uri) {
        Cursor cc;
        cc = cr.query(uri, CONTACT_PROJECTION, null, null, "modified DESC");
        return cc;
    }

    /**
     * Yields the seq of the first row whose name matches. It yields -1 when the query returns null
     * or no rows. Both branches overwrite the starting -2, so callers only ever see a seq or -1.
     */
    private int CheckContact(ContentResolver cr, Uri uri, String name) {
        Cursor cc;
        int seq = -2;

        cc = cr.query(uri, CONTACT_PROJECTION, "name = ?", new String[] { name }, null);
        if (cc != null && cc.getCount() > 0) {
            cc.moveToFirst();
            int idx = cc.getColumnIndex("seq");
            seq = cc.getInt(idx);
        } else {
            // Request : Select query success but no data
            seq = -1;
        }
        // The cursor is closed here because only the int leaves this method.
        if (cc != null) {
            cc.close();
        }
        return seq;
    }

    /**
     * Inserts only when CheckContact finds no row for the name. Storing "amy" twice therefore
     * keeps one row with the first info, and the later info is dropped.
     */
    public void StoreContact(ContentResolver cr, Uri uri, String name, String info) {
        if (CheckContact(cr, uri, name) == -1) {
            ContentValues cv;

            cv = new ContentValues();
            cv.put("name", name);
            cv.put("info", info);

            cr.insert(uri, cv);
        }
    }

    /**
     * Sets a new name and info on every row that matches the old name, through a single resolver
     * update.
     */
    public void UpdateContact(ContentResolver cr, Uri uri, String oname, String nname, String info) {
        int seq = CheckContact(cr, uri, oname);
        if (seq != -1 || seq != -2) {
            ContentValues cv;

            cv = new ContentValues();
            cv.put("name", nname);
            cv.put("info", info);

            cr.update(uri, cv, " name = ? ", new String[] { oname });
        }
    }

    public void DeleteContact(ContentResolver cr, Uri uri, String name) {
        cr.delete(uri, " name = ? ", new String[] { name });
    }

    public void DeleteAllContact(ContentResolver cr, Uri uri) {
        cr.delete(uri, null, null);
    }

    public Cursor FetchAllContact(ContentResolver cr, Uri uri) {
        Cursor cc;
        cc = cr.query(uri, CONTACT_PROJECTION, null, null, "modified DESC");
        return cc;
    }

    /**
     * type and status are boxed so ContentValues stores them as integers. content and status are
     * written, but MESSAGE_PROJECTION does not read them back.
     */
    public void StoreMessage(ContentResolver cr, Uri uri, int type, String sdate, String stime, String name, String subject, String content, int status) {
        ContentValues cv;

        cv = new ContentValues();
        cv.put("type", Integer.valueOf(type));
        cv.put("sdate", sdate);
        cv.put("stime", stime);
        cv.put("name", name);
        cv.put("subject", subject);
        cv.put("content", content);
        cv.put("status", Integer.valueOf(status));

        cr.insert(uri, cv);
    }

    public Cursor FetchMessage(ContentResolver cr, Uri uri, String name) {
        Cursor cc;
        cc = cr.query(uri, MESSAGE_PROJECTION, name, null, "modified DESC");
        return cc;
    }

    public void DeleteMessage(ContentResolver cr, Uri uri, String name) {
        cr.delete(uri, " name = ? ", new String[] { name });
    }

    public void DeleteAllMessage(ContentResolver cr, Uri uri) {
        cr.delete(uri, null, null);
    }

    /**
     * No sort order is passed, so rows come in the provider's default order.
     */
    public Cursor FetchAllMessage(ContentResolver cr, Uri uri) {
        Cursor cc;
        cc = cr.query(uri, MESSAGE_PROJECTION, null, null, null);
        return cc;
    }

    public Cursor FetchAlias(ContentResolver cr, Uri uri) {
        Cursor cc;
        cc = cr.query(uri, ALIAS_PROJECTION, null, null, "modified DESC");
        return cc;
    }

}
