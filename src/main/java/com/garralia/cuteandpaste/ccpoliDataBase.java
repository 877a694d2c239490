/*
 * Keeps one SQLite table whose rows hold a name, a link and an icon path. No column is a key, so
 * the same name can be stored more than once. Callers test, insert and delete rows by name, and
 * alltheme hands back every row for the caller to walk.
 */
package com.garralia.cuteandpaste;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The stored catalogue of other apps shown in the exit dialog: name, store link, saved icon path. */
public class ccpoliDataBase extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "ccpolitheme.db";
	private static final String TABLE = "moretheme";

	public ccpoliDataBase(Context context) {
		super(context, DATABASE_NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (name TEXT, link TEXT, image TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table, rows and all, and then recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	public Cursor alltheme() {
		// The columns come back as name, link and image at indexes 0, 1 and 2, which
		// ccpolibackcustomlist relies on. The caller must close the cursor.
		return getReadableDatabase().query(TABLE, new String[] {"name", "link", "image"}, null, null, null, null, null);
	}

	public void clear() {
		getWritableDatabase().delete(TABLE, null, null);
	}

	public boolean checktheme(String name) {
		Cursor cursor = getReadableDatabase().query(TABLE, new String[] {"name"}, "name = ?", new String[] {name}, null, null, null);
		boolean found = cursor.getCount() > 0;
		cursor.close();
		return found;
	}

	public void deletetheme(String name) {
		getWritableDatabase().delete(TABLE, "name = ?", new String[] {name});
	}

	public void insertmoretheme(String name, String link, String image) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("link", link);
		values.put("image", image);
		getWritableDatabase().insert(TABLE, null, values);
	}
}
