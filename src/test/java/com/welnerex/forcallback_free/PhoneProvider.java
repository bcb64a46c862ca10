/*
 * Serves contact or call-log rows to the app under test. register creates the provider under an
 * authority with named columns, and add appends rows in that column order. query returns them as a
 * MatrixCursor, keeping rows that pass at most one "column=?" test. The URI and sort order are
 * ignored, so rows come back in the order they were added, and the write methods change nothing.
 */
package com.welnerex.forcallback_free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;

/** The phone's contacts or call log, as rows that answer "column=?" selections. */
public class PhoneProvider extends ContentProvider {
	String[] columns;
	final ArrayList<Object[]> rows = new ArrayList<Object[]>();

	static PhoneProvider register(String authority, String... columns) {
		PhoneProvider provider = Robolectric.buildContentProvider(PhoneProvider.class).create(authority).get();
		// Set after create, so every name later projected or selected must be one of these
		// columns.
		provider.columns = columns;
		return provider;
	}

	PhoneProvider add(Object... row) {
		rows.add(row);
		return this;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// A null projection means every registered column, in registration order.
		String[] names = projection == null ? columns : projection;
		MatrixCursor cursor = new MatrixCursor(names);
		for (Object[] row : rows) {
			// Stripping "=?" gives the column, whose cell is compared as text with the first
			// argument: "contact_id=?" with "6" keeps Dan's three rows.
			if (selection == null || String.valueOf(row[column(selection.replace("=?", ""))]).equals(selectionArgs[0])) {
				Object[] values = new Object[names.length];
				for (int i = 0; i < names.length; i++) {
					values[i] = row[column(names[i])];
				}
				cursor.addRow(values);
			}
		}
		return cursor;
	}

	private int column(String name) {
		return Arrays.asList(columns).indexOf(name);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
