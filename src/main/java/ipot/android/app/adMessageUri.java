/*
 * Holds the public contract for the message provider: the authority string and, for each table,
 * its content URI, its directory and item MIME types and its column names. Each nested class
 * mirrors one provider table and implements BaseColumns, which adds _ID and _COUNT. Private
 * constructors leave the classes as pure holders of constants.
 */
package ipot.android.app;

import android.net.Uri;
import android.provider.BaseColumns;

public final class adMessageUri {
    private adMessageUri() { }
    
    /**
     * The provider's matcher and every CONTENT_URI below are built from this string, so changing
     * it moves all of them together.
     */
    public static final String AUTHORITY = "ipot.android.provider.message";
    
    public static final class Alias implements BaseColumns {
        private Alias() { }
        
        /**
         * The last path segment equals the provider's table name, which is the path the matcher
         * registers, so appending an id gives the item form.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/alias");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/alias";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/alias";
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        public static final String SEQ = "seq";
        public static final String NAME = "name";
        public static final String UID = "uid";
    }
    
    public static final class Contact implements BaseColumns {
        private Contact() { }
        
        /**
         * Inserting through this URI fills a missing name or info with a '!' placeholder.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/contact");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/contact";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/contact";
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        public static final String SEQ = "seq";
        public static final String NAME = "name";
        public static final String INFO = "info";
    }
    
    public static final class Groups implements BaseColumns {
        private Groups() { }
        
        /**
         * Inserting through this URI defaults a missing type to 99 and a missing name or member to
         * placeholders.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/groups");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/groups";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/groups";
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        public static final String SEQ = "seq";
        public static final String NAME = "name";
        public static final String MEMBER = "member";
        public static final String TYPE = "type";
    }
    
    public static final class Messages implements BaseColumns {
        private Messages() { }
        
        /**
         * Querying this URI with a selection treats the selection as a name, marks that name's
         * messages with status 1 and lists them; with no selection it returns one summary row per
         * name.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/messages");
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/messages";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/messages";
        public static final String DEFAULT_SORT_ORDER = "modified DESC";
        public static final String SEQ = "seq";
        public static final String TYPE = "type";
        public static final String SDATE = "sdate";
        public static final String STIME = "stime";
        public static final String NAME = "name";
        public static final String SUBJECT = "subject";
        public static final String CONTENT = "content";
        public static final String STATUS = "status";
    }
}
