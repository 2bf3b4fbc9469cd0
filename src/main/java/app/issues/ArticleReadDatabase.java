/*
 * Provides one shared SQLite helper for the "zeit.db" database at schema version 1, whose single
 * table links an article id to a read flag. Callers get it through getInstance, which builds it
 * lazily, and the framework runs onCreate when the database file is first created.
 */
package app.issues;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Database helper class for storing if an article was read or not
 */
public final class ArticleReadDatabase extends SQLiteOpenHelper {
    private static final String TABLE_NAME_READ = "article_read";
    private static final String COL_ID_READ = BaseColumns._ID;
    private static final String COL_ARTICLE_ID_READ = "article_id";
    private static final String COL_IS_READ = "is_read";

    /**
     * Set once by getInstance and reused afterwards, and only that synchronized method reads or
     * writes it.
     */
    private static ArticleReadDatabase instance;

    private ArticleReadDatabase(Context context) {
        super(context, "zeit.db", null, 1);
    }

    public static synchronized ArticleReadDatabase getInstance(Context context) {
        if(instance == null) {
            // The application context is kept so the shared helper does not hold on to the
            // caller's context.
            instance = new ArticleReadDatabase(context.getApplicationContext());
            context.getApplicationContext();
        }

        return instance;
    }

    @Override
    public final void onCreate(SQLiteDatabase database) {
        try {
            String sql = String.format("CREATE TABLE %s (" + "%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, %s INTEGER)",
                new Object[]{TABLE_NAME_READ, COL_ID_READ, COL_ARTICLE_ID_READ, COL_IS_READ});
            database.execSQL(sql);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
