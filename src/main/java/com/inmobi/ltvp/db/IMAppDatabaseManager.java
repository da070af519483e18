/*
 * Holds tracked events in a SQLite table of text columns until they are uploaded, and keeps the
 * row count within IMAppUtils.getMaxdbcount(). insertEvent removes the oldest rows before it adds
 * a new one. getEvents returns the oldest batch, with each event tagged by its row id.
 * deleteEvents later removes exactly those ids. The single instance comes from getInstance, which
 * needs IMAppUtils.getContext() to return a context before its first call.
 */
package com.inmobi.ltvp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.inmobi.ltvp.util.IMAppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The stored events, one row each, until they are uploaded. The caller's thread stores them and
 * the uploader's thread reads and deletes them, so every access is synchronized.
 */
public class IMAppDatabaseManager extends SQLiteOpenHelper {

	/**
	 * The file name is fixed, so every instance of the app opens the same stored queue.
	 */
	private static final String DATABASE = "im_ltvp_events.db";
	private static final String TABLE = "events";
	private static final String ID = "id";
	/** The columns after the row id, one for each IMAppEvents field. */
	private static final String[] COLUMNS = { "session_id", "type", "attribute_map", "ts",
			"session_ts", "level_id", "level_name", "level_status", "time_taken", "attempt_count",
			"attempt_time", "item_name", "item_type", "item_amount", "dollar_amount",
			"currency_type", "consume_name", "consume_type", "consume_amount", "acquire_name",
			"acquire_type", "acquire_amount", "custom_name" };

	/**
	 * Set once by getInstance and then kept for the life of the process.
	 */
	private static IMAppDatabaseManager instance;

	/**
	 * The method is synchronized, so two threads that call it first at the same moment still get
	 * one helper and one open database.
	 */
	public static synchronized IMAppDatabaseManager getInstance() {
		if (instance == null) {
			instance = new IMAppDatabaseManager(IMAppUtils.getContext());
		}
		return instance;
	}

	private IMAppDatabaseManager(Context context) {
		// The schema version is 1. Raising it runs onUpgrade, which throws away every event that
		// has not been uploaded.
		super(context, DATABASE, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Joining with " TEXT, " and adding a final " TEXT" makes every column text, for example
		// "id INTEGER PRIMARY KEY AUTOINCREMENT, session_id TEXT, type TEXT, ... custom_name
		// TEXT". AUTOINCREMENT keeps ids rising, so ordering by id means ordering by insertion.
		db.execSQL("CREATE TABLE " + TABLE + " (" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ String.join(" TEXT, ", COLUMNS) + " TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The upgrade keeps no data: the table is rebuilt empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

	/** Stores the event; at the table's limit the oldest row goes first. */
	public synchronized void insertEvent(IMAppEvents event) {
		// The order must match COLUMNS exactly, because the loop below pairs them by index. A null
		// value is stored as SQL NULL.
		String[] values = { event.getEventSessionId(), event.getEventType(),
				event.getEventAttributeMap(), event.getEventTimeStamp(),
				event.getEventSessionTimeStamp(), event.getEventLevelId(),
				event.getEventLevelName(), event.getEventLevelStatus(),
				event.getEventTimeTaken(), event.getEventAttemptCount(),
				event.getEventAttemptTime(), event.getEventItemName(), event.getEventItemType(),
				event.getEventItemAmount(), event.getEventDollarAmount(),
				event.getEventCurrencyType(), event.getEventConsumeName(),
				event.getEventConsumeType(), event.getEventConsumeAmount(),
				event.getEventAcquireName(), event.getEventAcquireType(),
				event.getEventAcquireAmount(), event.getEventCustomName() };
		ContentValues row = new ContentValues();
		for (int i = 0; i < COLUMNS.length; i++) {
			row.put(COLUMNS[i], values[i]);
		}
		SQLiteDatabase db = getWritableDatabase();
		// This is how many rows must go so that the table holds at most the limit after the
		// insert. For example, with a limit of 50 and 50 rows, over is 1 and the oldest row is
		// deleted. With 10 rows, over is negative and nothing is deleted.
		long over = DatabaseUtils.queryNumEntries(db, TABLE) - IMAppUtils.getMaxdbcount() + 1;
		if (over > 0) {
			// The subquery picks the lowest ids, which are the oldest rows, up to the count in
			// over.
			db.delete(TABLE, ID + " IN (SELECT " + ID + " FROM " + TABLE + " ORDER BY " + ID
					+ " LIMIT ?)", new String[] { Long.toString(over) });
		}
		db.insert(TABLE, null, row);
	}

	/** The oldest stored events, at most IMAppUtils.getMaxevents() of them. */
	public synchronized List<IMAppEvents> getEvents() {
		List<IMAppEvents> events = new ArrayList<IMAppEvents>();
		// Ordering by id returns the oldest events first, and getMaxevents() caps the batch size.
		// An empty table gives an empty list.
		Cursor cursor = getWritableDatabase().query(TABLE, null, null, null, null, null, ID,
				IMAppUtils.getMaxevents());
		try {
			while (cursor.moveToNext()) {
				// The row id is copied onto the event so that deleteEvents can later remove
				// exactly the rows that were read.
				IMAppEvents event = new IMAppEvents(text(cursor, "type"));
				event.setEventTableId(cursor.getLong(cursor.getColumnIndexOrThrow(ID)));
				event.setEventSessionId(text(cursor, "session_id"));
				event.setEventAttributeMap(text(cursor, "attribute_map"));
				event.setEventTimeStamp(text(cursor, "ts"));
				event.setEventSessionTimeStamp(text(cursor, "session_ts"));
				event.setEventLevelId(text(cursor, "level_id"));
				event.setEventLevelName(text(cursor, "level_name"));
				event.setEventLevelStatus(text(cursor, "level_status"));
				event.setEventTimeTaken(text(cursor, "time_taken"));
				event.setEventAttemptCount(text(cursor, "attempt_count"));
				event.setEventAttemptTime(text(cursor, "attempt_time"));
				event.setEventItemName(text(cursor, "item_name"));
				event.setEventItemType(text(cursor, "item_type"));
				event.setEventItemAmount(text(cursor, "item_amount"));
				event.setEventDollarAmount(text(cursor, "dollar_amount"));
				event.setEventCurrencyType(text(cursor, "currency_type"));
				event.setEventConsumeName(text(cursor, "consume_name"));
				event.setEventConsumeType(text(cursor, "consume_type"));
				event.setEventConsumeAmount(text(cursor, "consume_amount"));
				event.setEventAcquireName(text(cursor, "acquire_name"));
				event.setEventAcquireType(text(cursor, "acquire_type"));
				event.setEventAcquireAmount(text(cursor, "acquire_amount"));
				event.setEventCustomName(text(cursor, "custom_name"));
				events.add(event);
			}
		} finally {
			cursor.close();
		}
		return events;
	}

	/** Deletes the rows of these table ids. */
	public synchronized void deleteEvents(List<Long> tableIds) {
		SQLiteDatabase db = getWritableDatabase();
		// The transaction makes the deletions all-or-nothing. An id with no row deletes nothing,
		// and an empty list commits nothing.
		db.beginTransaction();
		try {
			for (Long tableId : tableIds) {
				db.delete(TABLE, ID + " = ?", new String[] { tableId.toString() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * getColumnIndexOrThrow throws if the column is missing, so a renamed column fails loudly
	 * instead of reading the wrong field.
	 */
	private static String text(Cursor cursor, String column) {
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}
}
