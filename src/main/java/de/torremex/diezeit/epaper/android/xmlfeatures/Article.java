package de.torremex.diezeit.epaper.android.xmlfeatures;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One article of a custom article set: its media JSON, the index of its page and the issue date.
 * Read from a set file (UTF json, int page index, long date) or handed over in an intent.
 */
public final class Article implements Parcelable {
    private final String json;
    private final int pageIndex;
    private final long date;

    /**
     * Field order must match the set file. readUTF takes a 2-byte length, so json is at most 65535
     * encoded bytes.
     */
    public Article(DataInputStream in) throws IOException {
        json = in.readUTF();
        pageIndex = in.readInt();
        date = in.readLong();
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    private Article(Parcel in) {
        json = in.readString();
        pageIndex = in.readInt();
        date = in.readLong();
    }

    /**
     * Parses again on every call. Malformed JSON comes out as IllegalArgumentException.
     */
    public JSONObject getJson() {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public Date getDate() {
        // A new Date on each call, so callers can't change the article's date.
        return new Date(date);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(json);
        out.writeInt(pageIndex);
        out.writeLong(date);
    }

    public static final Creator<Article> CREATOR = new Creator<Article>() {
        @Override
        public Article createFromParcel(Parcel in) {
            return new Article(in);
        }

        @Override
        public Article[] newArray(int size) {
            return new Article[size];
        }
    };
}
