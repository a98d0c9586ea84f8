/*
 * Opens the SQLite file, creates its tables when the file is new, and maps models to and from rows
 * by reflection. A model's columns are its public non-static fields of type String, int, long or
 * boolean, so the CREATE TABLE text, toValues and fromCursor all follow the same field list. The
 * managers reach the connection through the shared instance and the package-private getDB. The
 * user table keeps a single row with id 1.
 */
package man.appworld.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import man.appworld.MyApplication;
import man.appworld.module.ChapterModel;
import man.appworld.module.MangaModel;
import man.appworld.module.UserModel;

/**
 * The app's database: one table each for the user, the mangas and the chapters. The manga and
 * chapter columns are the models' public fields; chapters also keep their image list.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "MangaViet.db";
    private static final int DATABASE_VERSION = 1;
    static final String TABLE_USER = "user";
    static final String TABLE_MANGA = "manga";
    static final String TABLE_CHAPTER = "chapter";

    private static DatabaseHelper instance;
    /**
     * Kept so that getInstance can tell whether the helper belongs to the current application
     * object.
     */
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    /**
     * The helper of the running application.
     */
    public static synchronized DatabaseHelper getInstance() {
        // A new helper is made when there is none or when the application object differs from the
        // one it was built with.
        if (instance == null || instance.context != MyApplication.getApp())
            instance = new DatabaseHelper(MyApplication.getApp());

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // updateUser writes every eligible UserModel field, so those fields must match these
        // columns for the insert to succeed.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (id INTEGER PRIMARY KEY, Email TEXT, Block TEXT)");
        db.execSQL(createTable(TABLE_MANGA, MangaModel.class, "MangaID", ""));
        db.execSQL(createTable(TABLE_CHAPTER, ChapterModel.class, "ChapterID", ", ImageContent TEXT"));
        // Serves DBChapterManager's query, which filters by MangaID and sorts by iNum.
        db.execSQL("CREATE INDEX chapter_manga ON " + TABLE_CHAPTER + " (MangaID, iNum)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Closes the database; the next use opens it again.
     */
    public void closeDB() {
        // SQLiteOpenHelper.close closes the open database; the next getDB call opens it again.
        close();
    }

    SQLiteDatabase getDB() {
        // getWritableDatabase keeps the opened database, so only the first call after opening or
        // closing does real work.
        return getWritableDatabase();
    }

    public UserModel getUser() {
        try (Cursor c = getDB().query(TABLE_USER, null, "id = 1", null, null, null, null)) {
            return c.moveToFirst() ? fromCursor(c, UserModel.class) : null;
        }
    }

    public void updateUser(UserModel user) {
        ContentValues values = toValues(user);
        values.put("id", 1);
        // CONFLICT_REPLACE overwrites the row with id 1, so the table never holds more than one
        // user.
        getDB().insertWithOnConflict(TABLE_USER, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private static String createTable(String table, Class<?> type, String key, String extra) {
        StringBuilder sql = new StringBuilder("CREATE TABLE " + table + " (");
        for (Field f : columns(type)) {
            // String fields become TEXT, and the other eligible types become INTEGER, with
            // booleans stored as 0 or 1.
            sql.append(f.getName()).append(f.getType() == String.class ? " TEXT" : " INTEGER");
            sql.append(f.getName().equals(key) ? " PRIMARY KEY, " : ", ");
        }
        // Cuts the last ", " and then appends extra. Key field A (String) and field B (int) give
        // "CREATE TABLE t (A TEXT PRIMARY KEY, B INTEGER" followed by extra and ")".
        return sql.substring(0, sql.length() - 2) + extra + ")";
    }

    private static Field[] columns(Class<?> type) {
        // getFields includes inherited public fields. Its order is not fixed, but column access
        // here is always by name.
        return Arrays.stream(type.getFields())
                .filter(f -> !Modifier.isStatic(f.getModifiers()))
                .filter(f -> f.getType() == String.class || f.getType() == int.class || f.getType() == long.class || f.getType() == boolean.class)
                .toArray(Field[]::new);
    }

    static ContentValues toValues(Object model) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(model.getClass())) {
                Object v = f.get(model);
                // Booleans become 1 or 0, numbers are widened to long, and anything else is cast
                // to String; a null String is stored as NULL.
                if (v instanceof Boolean)
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                else if (v instanceof Number)
                    values.put(f.getName(), ((Number) v).longValue());
                else
                    values.put(f.getName(), (String) v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    static <T> T fromCursor(Cursor c, Class<T> type) {
        try {
            // The model type needs an accessible no-argument constructor; otherwise the reflective
            // error is rethrown as IllegalStateException.
            T model = type.getDeclaredConstructor().newInstance();
            for (Field f : columns(type)) {
                // Throws if the table has no column with the field's name, so every eligible model
                // field must exist as a column.
                int i = c.getColumnIndexOrThrow(f.getName());
                if (f.getType() == String.class)
                    f.set(model, c.getString(i));
                else if (f.getType() == int.class)
                    f.setInt(model, c.getInt(i));
                else if (f.getType() == long.class)
                    f.setLong(model, c.getLong(i));
                else
                    f.setBoolean(model, c.getInt(i) != 0);
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
