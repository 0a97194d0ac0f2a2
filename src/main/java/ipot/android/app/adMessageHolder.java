/*
 * Owns a private SQLite file holding four tables and their indexes, and reads and writes alias,
 * contact and message rows with raw SQL. OpenDB must succeed before InitAllTable or any query,
 * because every method goes through a_sqlite, and CloseDB sets it back to null. Each method
 * catches its own exceptions and falls back to false, null, -2 or doing nothing, so failures are
 * silent. Contact and alias inserts first check by name to avoid duplicates. Fetching a
 * conversation also marks its messages with status 1.
 */
package ipot.android.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public final class adMessageHolder {
    /**
     * File name opened in the app's private storage by OpenDB.
     */
    private final String DB = "message.db";
    /**
     * Table names are concatenated straight into the SQL strings below.
     */
    private final String ALIAS    = "alias";
    private final String CONTACT  = "contact";
    private final String GROUPS   = "groups";
    private final String MESSAGE  = "message";

    private Context a_ctx = null;
    /**
     * Null until OpenDB succeeds and again after CloseDB. A call made while it is null throws
     * inside the method's try and ends up as that method's default result.
     */
    private SQLiteDatabase a_sqlite = null;

    /**
     * Constructor
     */
    adMessageHolder(Context ctx) {
        a_ctx = ctx;
    }

    /**
     * Returns true only when the open call returns normally. On any exception it returns false and
     * leaves a_sqlite as it was.
     */
    public boolean OpenDB() {
        boolean r = false;
        try { 
            a_sqlite = a_ctx.openOrCreateDatabase(DB, Context.MODE_PRIVATE, null);
            r = true;
        } catch (Exception e) { }
        return r; 
    }

    /**
     * Setting the field to null makes a second call a no-op.
     */
    public void CloseDB() {
        try { 
            if (a_sqlite != null) { 
                a_sqlite.close(); 
                a_sqlite = null; 
            } 
        } 
        catch (Exception e) { } 
    }

    /**
     * IF NOT EXISTS lets this run against an existing file without error. Statements run in order,
     * so the first failure returns false and keeps the tables and indexes already made. No method
     * here reads or writes the groups table.
     */
    public boolean InitAllTable() {
        boolean r = false;
        try { 
            String sql;

            /**
             * Table : Alias
             */
            sql = "CREATE TABLE IF NOT EXISTS " + ALIAS +
                " (seq integer primary key autoincrement, name varchar, uid varchar);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS alias_name_index ON " + ALIAS +
                "(name);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS alias_uid_index ON " + ALIAS +
                "(uid);";
            a_sqlite.execSQL(sql);

            /**
             * Table : Contact
             */
            sql = "CREATE TABLE IF NOT EXISTS " + CONTACT +
                " (seq integer primary key autoincrement, name varchar, info varchar);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS contact_name_index ON " + CONTACT +
                "(name);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS contact_info_index ON " + CONTACT +
                "(info);";
            a_sqlite.execSQL(sql);

            /**
             * Table : Groups
             */
            sql = "CREATE TABLE IF NOT EXISTS " + GROUPS + 
                " (seq integer primary key autoincrement, name varchar, member varchar, type integer);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS " + GROUPS + "_name_index ON " + GROUPS + 
                "(name);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS " + GROUPS + "_member_index ON " + GROUPS + 
                "(member);";
            a_sqlite.execSQL (sql);

            /**
             * Table : Message
             */
            sql = "CREATE TABLE IF NOT EXISTS " + MESSAGE + 
                " (seq integer primary key autoincrement, type integer, sdate numeric, stime numeric, name varchar, subject varchar, content text, status integer);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS " + MESSAGE + "_type_index ON " + MESSAGE +
                "(type);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS " + MESSAGE + "_sdate_index ON " + MESSAGE +
                "(sdate);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS " + MESSAGE + "_stime_index ON " + MESSAGE +
                "(stime);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS " + MESSAGE + "_name_index ON " + MESSAGE +
                "(name);";
            a_sqlite.execSQL(sql);

            sql = "CREATE INDEX IF NOT EXISTS " + MESSAGE + "_status_index ON " + MESSAGE +
                "(status);";
            a_sqlite.execSQL(sql);

            r = true;

        } catch (Exception e) { }

        return r;
    }

    /**
     * Returns the seq of the first alias with this name, or -1 when there is none. It returns -2
     * only if the query throws, for example before OpenDB. String.valueOf turns a null name into
     * "null", which then matches rows named "null".
     */
    private int CheckAlias(String name) {
        int seq = -2;
        try { 
            String sql;
            sql = "SELECT seq FROM " + ALIAS + " WHERE name = ?;";
            Cursor c = a_sqlite.rawQuery(sql, new String[] { String.valueOf(name) }); 
            if (c != null && c.getCount() > 0) { 
                c.moveToFirst(); 
                int idx = c.getColumnIndex("seq");
                seq = c.getInt(idx);
            } else {
                // Request : Select query success but no data
                seq = -1;
            }
            if (c != null) c.close();
        } 
        catch (Exception e) { }

        return seq;
    }

    /**
     * Adds the name only when CheckAlias reports -1, and leaves other aliases in place, so the
     * table can hold several names.
     */
    public void StoreAlias(String name, String uid) { 
        if (CheckAlias(name) == -1) {
            String sql = "INSERT INTO " + ALIAS + 
                " (name, uid)" +
                " VALUES (?, ?);";
            try { a_sqlite.execSQL(sql, new Object[] { name, uid }); } catch (Exception e) { } 
        }
    }

    public String FetchAlias() {
        String alias = null;
        try { 
            String sql;
            // LIMIT 1 has no ORDER BY, so it returns whichever row SQLite yields first. The method
            // returns null on an empty table or on error.
            sql = "SELECT name FROM " + ALIAS + " LIMIT 1;";
            Cursor c = a_sqlite.rawQuery(sql, null); 
            if (c != null && c.getCount() > 0) { 
                c.moveToFirst(); 
                int idx = c.getColumnIndex("name");
                alias = c.getString(idx);
            }
            if (c != null) c.close();
        } 
        catch (Exception e) { }
        return alias;
    }

    /**
     * Same contract as CheckAlias, applied to the contact table: seq, -1 when absent, -2 on
     * exception.
     */
    private int CheckContact(String name) {
        int seq = -2;
        try { 
            String sql;
            sql = "SELECT seq FROM " + CONTACT + " WHERE name = ?;";
            Cursor c = a_sqlite.rawQuery(sql, new String[] { String.valueOf(name) }); 
            if (c != null && c.getCount() > 0) { 
                c.moveToFirst(); 
                int idx = c.getColumnIndex("seq");
                seq = c.getInt(idx);
            } else {
                // Request : Select query success but no data
                seq = -1;
            }
            if (c != null) c.close();
        } 
        catch (Exception e) { }

        return seq;
    }

    public void StoreContact(String name, String info) { 
        if (CheckContact(name) == -1) {
            String sql = "INSERT INTO " + CONTACT + 
                " (name, info)" +
                " VALUES (?, ?);";
            try { a_sqlite.execSQL(sql, new Object[] { name, info }); } catch (Exception e) { } 
        }
    } 

    /**
     * The row is addressed by the seq found for the old name, so only the first matching row is
     * changed even when several share that name.
     */
    public void UpdateContact(String oname, String nname, String info) { 
        int seq = CheckContact(oname);
        if (seq != -1 || seq != -2) {
            String sql = "UPDATE " + CONTACT + 
                " SET name = ?" + 
                ", info = ?" +
                " WHERE seq = '" + seq + "';";
            try { a_sqlite.execSQL(sql, new Object[] { nname, info }); } catch (Exception e) { } 
        }
    }

    /**
     * Deletes by the seq that CheckContact returns, so only one row goes even when several rows
     * share the name.
     */
    public void DeleteContact(String name) { 
        int seq = CheckContact(name);
        if (seq != 0 || seq != -1) {
            String sql = "DELETE FROM " + CONTACT + 
                " WHERE seq = '" + seq + "';";
            try { a_sqlite.execSQL(sql); } catch (Exception e) { } 
        }
    } 

    public void DeleteAllContact() { 
        String sql = "DELETE FROM " + CONTACT + ";";
        try { a_sqlite.execSQL(sql); } catch (Exception e) { } 
    }

    /**
     * Returns the rows sorted by name, or null if the query throws. The caller closes the cursor.
     */
    public Cursor FetchAllContact() {
        Cursor c = null;
        String sql;
        sql = "SELECT name, info FROM " + CONTACT + " ORDER BY name ASC;";
        try { c = a_sqlite.rawQuery(sql, null); } 
        catch (Exception e) { }
        return c;
    }

    /**
     * type and status are written as quoted literals. The other fields are bound. sdate and stime
     * pass through SQLite's date() and time(), which store NULL for text those functions cannot
     * parse.
     */
    public void StoreMessage(int type, String sdate, String stime, String name, String subject, String content, int status) {
        String sql = "INSERT INTO " + MESSAGE + 
            " (type, sdate, stime, name, subject, content, status)" +
            " VALUES ('" +
            type    + "', date(?), time(?), ?, ?, ?, '" + 
            status  + "');";
        try { a_sqlite.execSQL(sql, new Object[] { sdate, stime, name, subject, content }); } catch (Exception e) { } 
    }

    /**
     * First sets status 1 on every message with this name, then selects those messages in
     * insertion order. A failed update does not stop the select.
     */
    public Cursor FetchMessage(String name) {
        String sql;
        sql = "UPDATE " + MESSAGE + " SET status = '1' WHERE name = ?;";
        try { a_sqlite.execSQL(sql, new Object[] { name }); } catch (Exception e) { }
        
        sql = "SELECT type, sdate, stime, name, subject, content FROM " + MESSAGE + " WHERE name = ? ORDER BY seq ASC;";
        Cursor c = null;
        try { c = a_sqlite.rawQuery(sql, new String[] { String.valueOf(name) }); } 
        catch (Exception e) { }
        return c;
    }

    public void DeleteMessage(String name) {
        String sql;
        sql = "DELETE FROM " + MESSAGE + " WHERE name = ?;";
        try { a_sqlite.execSQL(sql, new Object[] { name }); } catch (Exception e) { } 
    } 

    public void DeleteAllMessage() { 
        String sql = "DELETE FROM " + MESSAGE;
        try { a_sqlite.execSQL(sql); } catch (Exception e) { } 
    }

    public Cursor FetchAllMessage() {
        // Gives one row per name, with total as that name's message count. Under SQLite's rules,
        // the other bare columns come from some row of the group, and that row's seq decides where
        // the group falls in the descending order.
        String sql = "SELECT type, sdate, stime, name, subject, count(*) AS total FROM " + MESSAGE + " GROUP BY name ORDER BY seq DESC;";
        Cursor c = null;
        try { c = a_sqlite.rawQuery(sql, null); } 
        catch (Exception e) { }
        return c;
    }

}
