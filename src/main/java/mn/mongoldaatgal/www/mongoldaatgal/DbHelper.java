/*
 * Creates the local SQLite database "mddb" and defines its tables: menu, image, addresses,
 * country, products, branches and brancheslist. Each table has an auto-increment integer id.
 * Callers use the TABLE_ and KEY_ constants to name tables and columns in their queries. When the
 * version changes, every table is dropped and rebuilt from onCreate, so all stored rows are lost.
 */
package mn.mongoldaatgal.www.mongoldaatgal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on devices that hold an older
     * database, which wipes all stored data.
     */
    private static final int version = 1;
    static String DATABASE_NAME = "mddb";

    public static final String TABLE_IMAGE = "image";
    public static final String TABLE_ADDRESSES = "addresses";
    public static final String TABLE_COUNTRY = "country";
    public static final String TABLE_PRODUCTS = "products";
    public static final String TABLE_BRANCHES = "branches";
    public static final String TABLE_BRANCHES_LIST = "brancheslist";
    public static final String TABLE_MENU = "menu";

    public static final String KEY_ID = "id";
    public static final String KEY_NAME = "name";
    public static final String KEY_LEVEL = "level";
    public static final String KEY_ZIPCODE = "zipcode";
    public static final String KEY_KEY = "key";
    /**
     * Holds the same string as KEY_NAME, so both constants address one column. KEY_PRODUCT_NAME
     * also resolves to "name".
     */
    public static final String KEY_VALUE = "name";

    /**
     * These three columns, with name, appear only in the image table.
     */
    public static final String KEY_CHECKSUM = "checksum"; //image
    public static final String KEY_LOCATION = "location"; //image
    public static final String KEY_DATE = "datetime"; //image

    public static final String KEY_PRODUCT_NAME = "name";
    public static final String KEY_PRODUCT_IMAGE = "image";
    public static final String KEY_PRODUCT_DESC = "desc";
    public static final String KEY_PRODUCT_STATUS = "status";
    public static final String KEY_PRODUCT_LANG = "lang";
    public static final String KEY_PRODUCT_MENUID = "menuid";

    public static final String KEY_BRANCH_TITLE = "title";
    public static final String KEY_BRANCH_LONGIT = "longit";
    public static final String KEY_BRANCH_LATIT = "latit";

    /**
     * The title and type keys for lists, menus and branches resolve to the same column names in
     * different tables.
     */
    public static final String KEY_LIST_TITLE = "title";
    public static final String KEY_LIST_TYPE = "type";
    public static final String KEY_LIST_IMAGE = "image";
    public static final String KEY_LIST_TIME = "time";
    public static final String KEY_LIST_ADDRESS = "address";
    public static final String KEY_LIST_PHONE = "phone";

    public static final String KEY_MENU_TITLE = "title";
    public static final String KEY_MENU_TYPE = "type";
    public static final String KEY_MENU_LANG = "lang";

    /**
     * SQLiteOpenHelper does not open the file here. The database is created, and onCreate runs, on
     * the first getWritableDatabase or getReadableDatabase call.
     */
    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, version);
    }

    /**
     * Runs once, when the database file does not yet exist. A table added here must also be
     * dropped in onUpgrade, or the rebuild there fails because the table already exists.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        String query_table_menu =
                "CREATE TABLE " + TABLE_MENU + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_MENU_TITLE + " TEXT, " +
                        KEY_MENU_TYPE + " TEXT, " +
                        KEY_MENU_LANG + " TEXT" +
                        ")";
        db.execSQL(query_table_menu);

        String query_table_image =
                "CREATE TABLE " + TABLE_IMAGE + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_NAME + " TEXT, " +
                        KEY_LOCATION + " TEXT, " +
                        KEY_CHECKSUM + " TEXT, " +
                        KEY_DATE + " DATETIME" +
                        ")";
        // Under SQLite's type affinity, a DATETIME column gets NUMERIC affinity, so it stores
        // whatever date form the caller inserts.
        db.execSQL(query_table_image);

        String query_table_addresses =
                "CREATE TABLE " + TABLE_ADDRESSES + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_NAME + " TEXT, " +
                        KEY_LEVEL + " TEXT, " +
                        KEY_ZIPCODE + " TEXT, " +
                        KEY_KEY + " TEXT" +
                        ")";
        // addresses and country are built with identical columns: name, level, zipcode and key.
        db.execSQL(query_table_addresses);

        String query_table_country =
                "CREATE TABLE " + TABLE_COUNTRY + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_NAME + " TEXT, " +
                        KEY_LEVEL + " TEXT, " +
                        KEY_ZIPCODE + " TEXT, " +
                        KEY_KEY + " TEXT" +
                        ")";
        db.execSQL(query_table_country);

        String query_table_product =
                "CREATE TABLE " + TABLE_PRODUCTS + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_PRODUCT_NAME + " TEXT, " +
                        KEY_PRODUCT_IMAGE + " TEXT, " +
                        KEY_PRODUCT_DESC + " TEXT, " +
                        KEY_PRODUCT_STATUS + " INTEGER, " +
                        KEY_PRODUCT_LANG + " TEXT, " +
                        KEY_PRODUCT_MENUID + " INTEGER" +
                        ")";
        // status and menuid are the only INTEGER columns. Every other product field is TEXT.
        db.execSQL(query_table_product);

        String query_table_branches =
                "CREATE TABLE " + TABLE_BRANCHES + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_BRANCH_TITLE + " TEXT, " +
                        KEY_BRANCH_LONGIT + " TEXT, " +
                        KEY_BRANCH_LATIT + " TEXT" +
                        ")";
        // Coordinates are stored as TEXT, so any ordering done by SQLite compares them as strings,
        // not as numbers.
        db.execSQL(query_table_branches);

        String query_table_brancheslist =
                "CREATE TABLE " + TABLE_BRANCHES_LIST + " (" +
                        KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        KEY_LIST_TITLE + " TEXT, " +
                        KEY_LIST_TYPE + " TEXT, " +
                        KEY_LIST_IMAGE + " TEXT, " +
                        KEY_LIST_TIME + " TEXT, " +
                        KEY_LIST_PHONE + " TEXT, " +
                        KEY_LIST_ADDRESS + " TEXT" +
                        ")";
        db.execSQL(query_table_brancheslist);
    }

    /**
     * oldV and newV are ignored: every version change takes the same drop-and-recreate path, with
     * no migration of rows. A downgrade does not come here, because SQLiteOpenHelper's default
     * onDowngrade throws.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldV, int newV) {
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_ADDRESSES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_COUNTRY);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_PRODUCTS);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_BRANCHES);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_BRANCHES_LIST);
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_MENU);
        // Rebuilds all seven tables with the current schema after the drops above.
        onCreate(database);
    }
}
