/*
 * Stores per-article read marks in the "article_read" table of ArticleReadDatabase and reads them
 * back. loadReadIds and setRead each start a new Thread, do the database work there, and call the
 * given listener on that same worker thread. Exceptions are swallowed, and the listener is then
 * not called.
 */
package app.articles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.issues.ArticleReadDatabase;

import java.util.ArrayList;
import java.util.List;

public final class ReadMarkStore {

    public interface ReadMarksListener {
        void onIdsLoaded(ArrayList ids);
    }

    public interface ReadMarkChangeListener {
        void onReadChanged(int articleId, boolean isRead);
    }

    /**
     * A null list counts as empty. The int is autoboxed to Integer, so it matches the Integer
     * elements that fetchReadArticlesIds adds.
     */
    public static boolean containsId(List list, int id) {
        boolean containsId;
        if (list == null) {
            containsId = false;
        } else {
            containsId = list.contains(id);
        }
        return containsId;
    }

    /**
     * Returns at once, without starting a thread, when context or listener is null.
     */
    public static void loadReadIds(final Context context, final ReadMarksListener listener) {
        if (context == null || listener == null) {
            return;
        }

        Thread thread = new Thread() {
            public void run() {
                try {
                    ArrayList ids = ReadMarkStore.fetchReadArticlesIds(context);
                    // a failed query leaves the listener uncalled
                    if (ids != null) {
                        listener.onIdsLoaded(ids);
                    }
                } catch (Exception e) {
                }
            }
        };
        thread.start();
    }

    /**
     * Scans the whole table for the first row whose column 1 equals articleId and uses its column
     * 0 as the row id. It then inserts a new row if nothing matched, or updates that row by _id.
     * The write is marked successful only after the insert or update, so endTransaction in finally
     * commits it or rolls it back. The listener may be null and is called only when no exception
     * occurred.
     */
    public static void setRead(final Context context, final int articleId, final boolean isRead, final ReadMarkChangeListener listener) {
        Thread thread = new Thread() {
            public void run() {
                SQLiteDatabase db = null;
                try {
                    SQLiteOpenHelper cursor = ArticleReadDatabase.getInstance(context);
                    Cursor cur = null;
                    try {
                        cur = cursor.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s ", "article_read"), null);
                    } catch (SQLException e) { }
                    int rowId = -1;
                    // The continue skips rows that don't match; the break ends the scan on the
                    // first match, or at the end of the cursor with rowId still -1.
                    loop: do {
                        if (cur.moveToNext()) {
                            if (cur.getInt(1) != articleId) {
                                continue;
                            }
                            rowId = cur.getInt(0);
                        }
                        break loop;
                    } while(true);
                    db = ArticleReadDatabase.getInstance(context).getWritableDatabase();
                    db.beginTransaction();
                    ContentValues vals = new ContentValues();
                    vals.put("article_id", articleId);
                    int readPut = isRead ? 1 : 0;
                    vals.put("is_read", readPut);
                    if (rowId == -1) {
                        db.insert("article_read", null, vals);
                    } else {
                        db.update("article_read", vals, "_id" + "=" + rowId, null);
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    return;
                } finally {
                    if (db != null) {
                        db.endTransaction();
                        db.close();
                    }
                }

                ReadMarkChangeListener changeListener = listener;
                if (changeListener != null) {
                    changeListener.onReadChanged(articleId, isRead);
                }
            }
        };
        thread.start();
    }

    /**
     * Column 2 holds the read flag and column 1 the article id. Only rows whose flag is exactly 1
     * are collected, so rows marked 0 are left out. Returns null when the query threw
     * SQLException, and an empty list when no row is marked read.
     */
    private static ArrayList fetchReadArticlesIds(Context context) {
        ArrayList result = new ArrayList();
        SQLiteOpenHelper cursor = ArticleReadDatabase.getInstance(context);
        Cursor cursor2 = null;
        try {
            cursor2 = cursor.getReadableDatabase().rawQuery(String.format("SELECT * FROM %s ", "article_read"), null);
        } catch (SQLException e) { }
        if (cursor2 == null) {
            return null;
        }

        while (cursor2.moveToNext()) {
            int isReadInt = cursor2.getInt(2);
            boolean isRead = isReadInt == 1;
            if (isRead) {
                result.add(cursor2.getInt(1));
            }
        }

        return result;
    }
}
