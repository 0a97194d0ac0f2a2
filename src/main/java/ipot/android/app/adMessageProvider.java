/*
 * Serves four SQLite tables (alias, contact, groups and messages) through the content-provider
 * interface, addressed by URIs under one authority. The static block registers each table path
 * with and without a numeric id and builds projection maps that pass column names through
 * unchanged. getType, query, insert, update and delete each match the URI to one of eight codes,
 * then pick the table and, for id URIs, add an id condition. The nested helper creates the schema
 * on first open and rebuilds it on a version change. The plain messages URI in query skips the
 * builder and runs its own SQL.
 */
package ipot.android.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class adMessageProvider extends ContentProvider {
    private static final String DBNAME = "message.db";
    /**
     * Raising this makes the helper call onUpgrade on the next open, and onUpgrade discards every
     * stored row.
     */
    private static final int DBVER = 2;
    /**
     * Built in onCreate; every data method gets its database through it, so none of them can run
     * before the provider has been created.
     */
    private SQLiteDB sqliteDb;
    
    /**
     * Table names, which are also the URI path segments registered with the matcher.
     */
    private static final String ALIAS = "alias";
    private static final String CONTACT = "contact";
    private static final String GROUPS = "groups";
    private static final String MESSAGES = "messages";
    
    /**
     * Each map sends a public column name to the same name; once one is set on the builder, a null
     * projection selects the map's columns and a projection naming a column outside the map is
     * rejected.
     */
    private static HashMap<String, String> alias_pmap;
    private static HashMap<String, String> contact_pmap;
    private static HashMap<String, String> groups_pmap;
    private static HashMap<String, String> messages_pmap;
    
    /**
     * The matcher returns these codes; each table has a list code and an id code one higher.
     */
    private static final UriMatcher uriMatcher;
    private static final int ALIAS_URI = 4;
    private static final int ALIAS_ID_URI = 5;
    private static final int CONTACT_URI = 6;
    private static final int CONTACT_ID_URI = 7;
    private static final int GROUPS_URI = 8;
    private static final int GROUPS_ID_URI = 9;
    private static final int MESSAGES_URI = 10;
    private static final int MESSAGES_ID_URI = 11;
    
    /**
     * Opens message.db lazily on the first getReadableDatabase or getWritableDatabase call and
     * creates or upgrades the schema at that point.
     */
    private static class SQLiteDB extends SQLiteOpenHelper {
        public SQLiteDB(Context ctx) {
            super(ctx, DBNAME, null, DBVER);
        }
        
        /**
         * Creates each table with an autoincrement seq key, plus secondary indexes; IF NOT EXISTS
         * makes a second run harmless, which onUpgrade relies on after its drops.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql;
            sql = "CREATE TABLE IF NOT EXISTS alias (seq integer primary key autoincrement, name varchar, uid varchar);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS alias_name_index ON alias(name);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS alias_uid_index ON alias(uid);";
            db.execSQL(sql);
            
            sql = "CREATE TABLE IF NOT EXISTS contact (seq integer primary key autoincrement, name varchar, info varchar);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS contact_name_index ON contact(name);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS contact_info_index ON contact(info);";
            db.execSQL(sql);
            
            sql = "CREATE TABLE IF NOT EXISTS groups (seq integer primary key autoincrement, name varchar, member varchar, type integer);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS groups_name_index ON groups(name);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS groups_member_index ON groups(member);";
            db.execSQL(sql);
            
            // sdate and stime are numeric; insert fills both with the same epoch-millisecond value
            // when the caller omits them.
            sql = "CREATE TABLE IF NOT EXISTS messages (seq integer primary key autoincrement, type integer, sdate numeric, stime numeric, name varchar, subject varchar, content text, status integer);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS messages_type_index ON messages(type);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS messages_sdate_index ON messages(sdate);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS messages_stime_index ON messages(stime);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS messages_name_index ON messages(name);";
            db.execSQL(sql);
            sql = "CREATE INDEX IF NOT EXISTS messages_status_index ON messages(status);";
            db.execSQL(sql);
        }
        
        /**
         * Both version numbers are ignored: any change drops all four tables with their data and
         * recreates them empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldver, int newver) {
            db.execSQL("DROP TABLE IF EXISTS alias;");
            db.execSQL("DROP TABLE IF EXISTS contact;");
            db.execSQL("DROP TABLE IF EXISTS groups;");
            db.execSQL("DROP TABLE IF EXISTS messages;");
            onCreate(db);
        }
    }
    
    /**
     * Only builds the helper, and the database file is not opened until the first data call.
     * Returning true reports that loading succeeded.
     */
    public boolean onCreate() {
        sqliteDb = new SQLiteDB(getContext());
        return true;
    }
    
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case ALIAS_URI:
            return adMessageUri.Alias.CONTENT_TYPE;
        case ALIAS_ID_URI:
            return adMessageUri.Alias.CONTENT_ITEM_TYPE;
        case CONTACT_URI:
            return adMessageUri.Contact.CONTENT_TYPE;
        case CONTACT_ID_URI:
            return adMessageUri.Contact.CONTENT_ITEM_TYPE;
        case GROUPS_URI:
            return adMessageUri.Groups.CONTENT_TYPE;
        case GROUPS_ID_URI:
            return adMessageUri.Groups.CONTENT_ITEM_TYPE;
        case MESSAGES_URI:
            return adMessageUri.Messages.CONTENT_TYPE;
        case MESSAGES_ID_URI:
            return adMessageUri.Messages.CONTENT_ITEM_TYPE;
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }
    
    /**
     * Id URIs add an equality on the path's id to any caller selection, and the messages list URI
     * returns early with raw SQL. On the builder path, sort is not passed on, and the cursor is
     * registered for notifications on the requested URI.
     */
    public Cursor query(Uri uri, String[] proj, String sel, String[] sarg, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        
        switch (uriMatcher.match(uri)) {
        case ALIAS_URI:
            qb.setTables(ALIAS);
            qb.setProjectionMap(alias_pmap);
            break;
            
        case ALIAS_ID_URI:
            qb.setTables(ALIAS);
            qb.setProjectionMap(alias_pmap);
            // For alias/5, getPathSegments gives [alias, 5], so index 1 is the id; the matcher's #
            // accepts only digits here, so the text spliced into the condition is always numeric.
            qb.appendWhere(adMessageUri.Alias._ID + "=" + uri.getPathSegments().get(1));
            break;
            
        case CONTACT_URI:
            qb.setTables(CONTACT);
            qb.setProjectionMap(contact_pmap);
            break;
            
        case CONTACT_ID_URI:
            qb.setTables(CONTACT);
            qb.setProjectionMap(contact_pmap);
            qb.appendWhere(adMessageUri.Contact._ID + "=" + uri.getPathSegments().get(1));
            break;
            
        case GROUPS_URI:
            qb.setTables(GROUPS);
            qb.setProjectionMap(groups_pmap);
            break;
            
        case GROUPS_ID_URI:
            qb.setTables(GROUPS);
            qb.setProjectionMap(groups_pmap);
            qb.appendWhere(adMessageUri.Groups._ID + "=" + uri.getPathSegments().get(1));
            break;
            
        case MESSAGES_URI:
            // Without a selection, list one summary row per name; otherwise the selection is a name,
            // whose messages are marked read and returned in order
            if (sel == null) {
                // Collapses the table to one row per name, with total counting that name's
                // messages. The other columns come from a row SQLite chooses within each group,
                // and proj, sarg and sort are not used.
                String sql = "SELECT type, sdate, stime, name, subject, count(*) AS total FROM messages GROUP BY name ORDER BY seq DESC;";
                Cursor c = null;
                
                try {
                    c = sqliteDb.getReadableDatabase().rawQuery(sql, null);
                } catch (Exception e) { }
                
                return c;
                
            } else {
                // sel is bound as a parameter rather than spliced into the SQL, so a name
                // containing quotes still matches exactly; sarg is ignored on this path.
                String sql = "UPDATE messages SET status = '1' WHERE name = ?;";
                try {
                    sqliteDb.getReadableDatabase().execSQL(sql, new Object[] { sel });
                } catch (Exception e) { }
                
                // Returns that name's messages oldest first by seq; content appears here but not
                // in the summary query, and status is not returned.
                sql = "SELECT type, sdate, stime, name, subject, content FROM messages WHERE name = ? ORDER BY seq ASC;";
                Cursor c = null;
                
                try {
                    c = sqliteDb.getReadableDatabase().rawQuery(sql, new String[] { sel });
                } catch (Exception e) { }
                
                return c;
            }
            
        // The id URI of messages goes through the builder like the other tables, so the summary
        // and read-marking logic above apply only to the plain list URI.
        case MESSAGES_ID_URI:
            qb.setTables(MESSAGES);
            qb.setProjectionMap(messages_pmap);
            qb.appendWhere(adMessageUri.Messages._ID + "=" + uri.getPathSegments().get(1));
            break;
            
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Reached only by the builder cases; the builder joins the caller's sel to any appended id
        // condition with AND and binds sarg to its placeholders.
        SQLiteDatabase db = sqliteDb.getReadableDatabase();
        Cursor c = qb.query(db, proj, sel, sarg, null, null, null);
        // Observers of this cursor hear the notifyChange calls made on this URI by insert, update
        // and delete.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }
    
    /**
     * Only list URIs accept inserts. Id URIs and unmatched URIs fall out of the switch into the
     * SQLException, as does any insert whose returned row id is not positive. The caller's values
     * are copied first, so the added defaults never alter cv.
     */
    public Uri insert(Uri uri, ContentValues cv) {
        switch (uriMatcher.match(uri)) {
        case ALIAS_URI:
            ContentValues tmp_alias;
            if (cv != null)
                tmp_alias = new ContentValues(cv);
            else
                tmp_alias = new ContentValues();
        
            // Missing keys get placeholder strings beginning with '!'; a key that is present with
            // a null value is kept, so the column is stored as null.
            if (tmp_alias.containsKey(adMessageUri.Alias.NAME) == false)
                tmp_alias.put(adMessageUri.Alias.NAME, "!Alias Name");
            if (tmp_alias.containsKey(adMessageUri.Alias.UID) == false)
                tmp_alias.put(adMessageUri.Alias.UID, "!Alias UID");
            
            // insert returns -1 on failure and autoincrement seq values start at 1, so a test for
            // > 0 separates success from failure.
            long rid_alias = sqliteDb.getWritableDatabase().insert(ALIAS, null, tmp_alias);
            if (rid_alias > 0) {
                Uri u = ContentUris.withAppendedId(adMessageUri.Alias.CONTENT_URI, rid_alias);
                getContext().getContentResolver().notifyChange(u, null);
                return u;
            }
            break;
            
        case CONTACT_URI:
            ContentValues tmp_contact;
            if (cv != null)
                tmp_contact = new ContentValues(cv);
            else
                tmp_contact = new ContentValues();
            
            if (tmp_contact.containsKey(adMessageUri.Contact.NAME) == false)
                tmp_contact.put(adMessageUri.Contact.NAME, "!Contact Name");
            if (tmp_contact.containsKey(adMessageUri.Contact.INFO) == false)
                tmp_contact.put(adMessageUri.Contact.INFO, "!Contact Info");
            
            // Same success test as for alias; a failure breaks out to the SQLException below.
            long rid_contact = sqliteDb.getWritableDatabase().insert(CONTACT, null, tmp_contact);
            if (rid_contact > 0) {
                Uri u = ContentUris.withAppendedId(adMessageUri.Contact.CONTENT_URI, rid_contact);
                getContext().getContentResolver().notifyChange(u, null);
                return u;
            }
            break;
            
        case GROUPS_URI:
            ContentValues tmp_groups;
            if (cv != null) 
                tmp_groups = new ContentValues(cv);
            else 
                tmp_groups = new ContentValues();
            
            if (tmp_groups.containsKey(adMessageUri.Groups.NAME) == false)
                tmp_groups.put(adMessageUri.Groups.NAME, "!Groups Name");
            if (tmp_groups.containsKey(adMessageUri.Groups.MEMBER) == false)
                tmp_groups.put(adMessageUri.Groups.MEMBER, "!Groups Member");
            // type defaults to the number 99 rather than a placeholder string.
            if (tmp_groups.containsKey(adMessageUri.Groups.TYPE) == false)
                tmp_groups.put(adMessageUri.Groups.TYPE, 99);
            
            long rid_groups = sqliteDb.getWritableDatabase().insert(GROUPS, null, tmp_groups);
            if (rid_groups > 0) {
                Uri u = ContentUris.withAppendedId(adMessageUri.Groups.CONTENT_URI, rid_groups);
                getContext().getContentResolver().notifyChange(u, null);
                return u;
            }
            break;
            
        case MESSAGES_URI:
            ContentValues tmp_messages;
            if (cv != null)
                tmp_messages = new ContentValues(cv);
            else
                tmp_messages = new ContentValues();
            
            if (tmp_messages.containsKey(adMessageUri.Messages.TYPE) == false)
                tmp_messages.put(adMessageUri.Messages.TYPE, 99);
            // Read once so that sdate and stime, when both are missing, get the identical
            // millisecond value.
            Long now = Long.valueOf(System.currentTimeMillis());
            if (tmp_messages.containsKey(adMessageUri.Messages.SDATE) == false)
                tmp_messages.put(adMessageUri.Messages.SDATE, now);
            if (tmp_messages.containsKey(adMessageUri.Messages.STIME) == false)
                tmp_messages.put(adMessageUri.Messages.STIME, now);
            if (tmp_messages.containsKey(adMessageUri.Messages.NAME) == false)
                tmp_messages.put(adMessageUri.Messages.NAME, "!Message Name");
            if (tmp_messages.containsKey(adMessageUri.Messages.SUBJECT) == false)
                tmp_messages.put(adMessageUri.Messages.SUBJECT, "!Message Subject");
            if (tmp_messages.containsKey(adMessageUri.Messages.CONTENT) == false)
                tmp_messages.put(adMessageUri.Messages.CONTENT, "!Message Content");
            // Unread rows default to 99; the named query path later overwrites status with 1.
            if (tmp_messages.containsKey(adMessageUri.Messages.STATUS) == false)
                tmp_messages.put(adMessageUri.Messages.STATUS, 99);
            
            long rid_messages = sqliteDb.getWritableDatabase().insert(MESSAGES, null, tmp_messages);
            if (rid_messages > 0) {
                Uri u = ContentUris.withAppendedId(adMessageUri.Messages.CONTENT_URI, rid_messages);
                getContext().getContentResolver().notifyChange(u, null);
                return u;
            }
            break;
        }
        
        // Unmatched URIs also land here, so insert reports them as SQLException where the other
        // methods throw IllegalArgumentException.
        throw new SQLException("Failed to insert row into " + uri);
    }
    
    /**
     * List URIs pass where and warg through unchanged. Id URIs prepend an id equality and wrap a
     * non-empty where in parentheses, so an OR inside the caller's clause cannot escape the id
     * restriction.
     */
    public int update(Uri uri, ContentValues cv, String where, String[] warg) {
        SQLiteDatabase db = sqliteDb.getWritableDatabase();
        int count;
        
        switch (uriMatcher.match(uri)) {
        case ALIAS_URI:
            count = db.update(ALIAS, cv, where, warg);
            break;
            
        case ALIAS_ID_URI:
            String id_alias = uri.getPathSegments().get(1);
            // Example: alias/5 with where "name=?" becomes the id column equal to 5 AND (name=?),
            // with warg still binding the ? in the caller's part.
            count = db.update(ALIAS,
                    cv, 
                    adMessageUri.Alias._ID + "=" + id_alias + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
                    warg);
            break;
            
        case CONTACT_URI:
            count = db.update(CONTACT, cv, where, warg);
            break;
            
        case CONTACT_ID_URI:
            String id_contact = uri.getPathSegments().get(1);
            count = db.update(CONTACT, 
                    cv, 
                    adMessageUri.Contact._ID + "=" + id_contact + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
                    warg);
            break;
            
        case GROUPS_URI:
            count = db.update(GROUPS, cv, where, warg);
            break;
            
        case GROUPS_ID_URI:
            String id_groups = uri.getPathSegments().get(1);
            count = db.update(GROUPS, 
                    cv, 
                    adMessageUri.Groups._ID + "=" + id_groups + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
                    warg);
            break;
            
        case MESSAGES_URI:
            count = db.update(MESSAGES, cv, where, warg);
            break;
            
        case MESSAGES_ID_URI:
            String id_messages = uri.getPathSegments().get(1);
            count = db.update(MESSAGES, 
                    cv, 
                    adMessageUri.Messages._ID + "=" + id_messages + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
                    warg);
            break;
            
        // Unmatched URIs throw before the database is touched, although the writable database has
        // already been opened above.
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Sent for the request URI even when count is 0, rather than once for each changed row.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    /**
     * Handles URIs the same way as update. On a list URI a null where deletes every row of that
     * table, as SQLiteDatabase.delete does, and the count of removed rows is returned.
     */
    public int delete(Uri uri, String where, String[] warg) {
        SQLiteDatabase db = sqliteDb.getWritableDatabase();
        int count;
        
        switch (uriMatcher.match(uri)) {
        case ALIAS_URI:
            count = db.delete(ALIAS, where, warg);
            break;
            
        case ALIAS_ID_URI:
            String id_alias = uri.getPathSegments().get(1);
            count = db.delete(ALIAS, 
                    adMessageUri.Alias._ID + "=" + id_alias + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
                    warg);
            break;
            
        case CONTACT_URI:
            count = db.delete(CONTACT, where, warg);
            break;
            
        case CONTACT_ID_URI:
            String id_contact = uri.getPathSegments().get(1);
            count = db.delete(CONTACT, 
                    adMessageUri.Contact._ID + "=" + id_contact + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
                    warg);
            break;
            
        case GROUPS_URI:
            count = db.delete(GROUPS, where, warg);
            break;
            
        case GROUPS_ID_URI:
            String id_groups = uri.getPathSegments().get(1);
            count = db.delete(GROUPS, 
                    adMessageUri.Groups._ID + "=" + id_groups + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
                    warg);
            break;
            
        case MESSAGES_URI:
            count = db.delete(MESSAGES, where, warg);
            break;
            
        case MESSAGES_ID_URI:
            String id_messages = uri.getPathSegments().get(1);
            count = db.delete(MESSAGES, 
                    adMessageUri.Messages._ID + "=" + id_messages + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : ""), 
                    warg);
            break;
            
        default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
        
        // Like update, this notifies observers of the request URI whatever count is.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    static {
        // NO_MATCH makes match return -1 for unregistered URIs, which reaches each switch's
        // default. # accepts only a numeric segment, so alias/abc matches nothing.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(adMessageUri.AUTHORITY, ALIAS, ALIAS_URI);
        uriMatcher.addURI(adMessageUri.AUTHORITY, ALIAS + "/#", ALIAS_ID_URI);
        uriMatcher.addURI(adMessageUri.AUTHORITY, CONTACT, CONTACT_URI);
        uriMatcher.addURI(adMessageUri.AUTHORITY, CONTACT + "/#", CONTACT_ID_URI);
        uriMatcher.addURI(adMessageUri.AUTHORITY, GROUPS, GROUPS_URI);
        uriMatcher.addURI(adMessageUri.AUTHORITY, GROUPS + "/#", GROUPS_ID_URI);
        uriMatcher.addURI(adMessageUri.AUTHORITY, MESSAGES, MESSAGES_URI);
        uriMatcher.addURI(adMessageUri.AUTHORITY, MESSAGES + "/#", MESSAGES_ID_URI);
        
        // Each map lists its table's columns under their own names, and query hands the map to the
        // builder to check and expand projections.
        alias_pmap = new HashMap<String, String>();
        alias_pmap.put(adMessageUri.Alias.SEQ, adMessageUri.Alias.SEQ);
        alias_pmap.put(adMessageUri.Alias.NAME, adMessageUri.Alias.NAME);
        alias_pmap.put(adMessageUri.Alias.UID, adMessageUri.Alias.UID);
        
        contact_pmap = new HashMap<String, String>();
        contact_pmap.put(adMessageUri.Contact.SEQ, adMessageUri.Contact.SEQ);
        contact_pmap.put(adMessageUri.Contact.NAME, adMessageUri.Contact.NAME);
        contact_pmap.put(adMessageUri.Contact.INFO, adMessageUri.Contact.INFO);
        
        groups_pmap = new HashMap<String, String>();
        groups_pmap.put(adMessageUri.Groups.SEQ, adMessageUri.Groups.SEQ);
        groups_pmap.put(adMessageUri.Groups.NAME, adMessageUri.Groups.NAME);
        groups_pmap.put(adMessageUri.Groups.MEMBER, adMessageUri.Groups.MEMBER);
        groups_pmap.put(adMessageUri.Groups.TYPE, adMessageUri.Groups.TYPE);
        
        // Covers every messages column; the summary query's total column is not in this map, but
        // that query never uses the builder.
        messages_pmap = new HashMap<String, String>();
        messages_pmap.put(adMessageUri.Messages.SEQ, adMessageUri.Messages.SEQ);
        messages_pmap.put(adMessageUri.Messages.TYPE, adMessageUri.Messages.TYPE);
        messages_pmap.put(adMessageUri.Messages.SDATE, adMessageUri.Messages.SDATE);
        messages_pmap.put(adMessageUri.Messages.STIME, adMessageUri.Messages.STIME);
        messages_pmap.put(adMessageUri.Messages.NAME, adMessageUri.Messages.NAME);
        messages_pmap.put(adMessageUri.Messages.SUBJECT, adMessageUri.Messages.SUBJECT);
        messages_pmap.put(adMessageUri.Messages.CONTENT, adMessageUri.Messages.CONTENT);
        messages_pmap.put(adMessageUri.Messages.STATUS, adMessageUri.Messages.STATUS);
    }
}
