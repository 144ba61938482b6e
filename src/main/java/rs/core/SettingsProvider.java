/*
 * Content provider that reads and stores JSON settings through DB under a key. Its URI matcher
 * maps the "get", "set" and "test" paths to codes 1, 2 and 3. query loads the settings named by
 * the first selection argument. update stores a JSON value under that key, except for the "test"
 * path, which just returns 1. insert and delete do nothing.
 */
package rs.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import melvavik.json.JSONObject;

public class SettingsProvider extends ContentProvider {

    public static final String APP_SERVER_KEY = "AppServer";
    public static final String EXT_SERVER_KEY = "ExtServer";

    private static final String CONTENT_URI_NAME = "content://rs.core.settings/";
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_URI_NAME);

    public static final Uri CONTENT_URI_GET = Uri.parse(CONTENT_URI_NAME + "get");

    private static final UriMatcher matcher;

    static {
        matcher = new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(CONTENT_URI.getAuthority(), "get", 1);
        matcher.addURI(CONTENT_URI.getAuthority(), "set", 2);
        matcher.addURI(CONTENT_URI.getAuthority(), "test", 3);

    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {

        int match = matcher.match(uri);
        // Known paths match 1 to 3; anything else gives NO_MATCH, which is -1.
        if (match > 0) {
            return "text/json";
        } else {
            throw new IllegalArgumentException("Unsupported URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The URI is not checked; the key is selectionArgs[0], so a call must pass at least one
        // argument.
        return DB.getInstance(getContext()).loadSettings(selectionArgs[0]);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        int match = matcher.match(uri);

        // The "test" path only answers 1 and stores nothing.
        if (match == 3) {
            //Test contract
            return 1;
        } else {
            String key = selectionArgs[0];
            // The "JSON" field carries the value as a string, the same name as Utils.FIELD_JSON.
            JSONObject json = new JSONObject(values.getAsString("JSON"));

            return DB.getInstance(getContext()).storeValue(key, json);
        }


    }
}
