package bookmarks;

import android.os.Binder;

/**
 * The binder the cloud bookmark service hands to the screens that bind to it.
 */
public abstract class BookmarksBinderBase extends Binder {
}
