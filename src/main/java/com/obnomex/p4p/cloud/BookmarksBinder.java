/*
 * Concrete binder that CloudBookmarksService hands to every client binding to it.
 */
package com.obnomex.p4p.cloud;

import bookmarks.BookmarksBinderBase;

final class BookmarksBinder extends BookmarksBinderBase {


}
