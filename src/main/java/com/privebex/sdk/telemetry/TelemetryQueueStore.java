/*
 * Persists telemetry events in one SQLite table until a sender removes them. Callers enqueue
 * events, read due rows with peekDue, then either delete them with deleteIds or push back their
 * retry time with markAttempt; deleteOldest and deleteExpired trim the queue, and count and
 * totalBytes report its size. A failure to open the writable database, or any failure inside
 * peekDue, deletes the database file and notifies the corruption listener. Other write failures
 * are swallowed and come back as false or 0.
 */
package com.privebex.sdk.telemetry;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.privebex.sdk.core.SdkLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * SQLiteOpenHelper opens the file lazily on the first get*Database call and runs onCreate only
 * when the file is new.
 */
public final class TelemetryQueueStore extends SQLiteOpenHelper {
    public interface CorruptionListener { void onCorrupted(); }

    /**
     * The same name is passed to deleteDatabase when clearing, so the deleted file is the one this
     * helper opens.
     */
    private static final String DB_NAME = "chsdk_telemetry.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "events";

    private final Context appContext;
    private volatile CorruptionListener corruptionListener;
    /**
     * Set only after a listener has actually been called, so corruption seen while no listener is
     * registered can still be reported later.
     */
    private volatile boolean corruptionReported;

    public TelemetryQueueStore(Context context) {
        // Both the helper and the later deleteDatabase call use the application context, so the
        // Context passed in is not kept.
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
        this.appContext = context.getApplicationContext();
    }

    public void setCorruptionListener(CorruptionListener listener) {
        this.corruptionListener = listener;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // attempts and next_attempt_at default to 0, so a freshly inserted row already satisfies
        // peekDue's next_attempt_at <= now for any non-negative now.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "name TEXT NOT NULL,"
                + "device_id TEXT NOT NULL,"
                + "user_id TEXT,"
                + "properties TEXT NOT NULL,"
                + "client_time TEXT NOT NULL,"
                + "created_at INTEGER NOT NULL,"
                + "attempts INTEGER NOT NULL DEFAULT 0,"
                + "next_attempt_at INTEGER NOT NULL DEFAULT 0,"
                + "bytes INTEGER NOT NULL DEFAULT 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static void closeCursor(Cursor c) {
        if (c != null) {
            try { c.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Closing the helper first releases the open file; the next get*Database call then creates an
     * empty file and runs onCreate again, so every queued event is lost.
     */
    private void clearCorruptedDatabase() {
        SdkLogger.e("telemetry database unreadable; clearing queue", null);
        try {
            close();
            appContext.deleteDatabase(DB_NAME);
        } catch (Exception ignored) {
        }
        // The volatile field is copied once so the null check and the call use the same listener.
        CorruptionListener listener = corruptionListener;
        if (listener != null && !corruptionReported) {
            corruptionReported = true;
            listener.onCorrupted();
        }
    }

    private SQLiteDatabase openWritableDatabase() {
        try {
            return getWritableDatabase();
        } catch (Exception error) {
            clearCorruptedDatabase();
            return null;
        }
    }

    public boolean enqueue(TelemetryEvent event) {
        SQLiteDatabase db = openWritableDatabase();
        // false means the event was not stored.
        if (db == null) return false;
        ContentValues values = new ContentValues();
        values.put("name", event.name);
        values.put("device_id", event.deviceId);
        values.put("user_id", event.userId);
        values.put("properties", event.propertiesJson);
        values.put("client_time", event.clientTime);
        values.put("created_at", event.createdAt);
        // Counts characters, not encoded bytes: properties "{}" (2) plus name "open" (4) stores 6.
        // A null name or propertiesJson throws here, outside the try.
        values.put("bytes", event.propertiesJson.length() + event.name.length());
        try { return db.insert(TABLE, null, values) != -1L; } catch (Exception ignored) { return false; }
    }

    public List<QueueRecord> peekDue(long nowMs, int limit) {
        List<QueueRecord> result = new ArrayList<>();
        Cursor c = null;
        try {
            // Returns rows whose next_attempt_at is at or before nowMs, oldest created_at first,
            // at most limit of them. On an exception, the rows read so far are still returned
            // after the database is cleared.
            c = getReadableDatabase().query(TABLE, null, "next_attempt_at <= ?",
                    new String[]{String.valueOf(nowMs)}, null, null, "created_at ASC", String.valueOf(limit));
            while (c.moveToNext()) result.add(readRecord(c));
        } catch (Exception error) {
            clearCorruptedDatabase();
        } finally {
            closeCursor(c);
        }
        return result;
    }

    public void deleteIds(List<Long> ids) {
        SQLiteDatabase db = openWritableDatabase();
        // The database is opened before the empty check, so even an empty list can trigger
        // corruption clearing.
        if (db == null || ids.isEmpty()) return;
        // One placeholder per id: ids [7, 9] give "id IN (?,?)" with args {"7", "9"}.
        StringBuilder builder = new StringBuilder();
        String[] args = new String[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) builder.append(',');
            builder.append('?');
            args[i] = String.valueOf(ids.get(i));
        }
        try { db.delete(TABLE, "id IN (" + builder + ")", args); } catch (Exception ignored) {}
    }

    /**
     * attempts is stored as given, not incremented, so the caller supplies the new total.
     */
    public void markAttempt(long id, int attempts, long nextAttemptAt) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return;
        try {
            ContentValues values = new ContentValues();
            values.put("attempts", attempts);
            values.put("next_attempt_at", nextAttemptAt);
            db.update(TABLE, values, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception ignored) {}
    }

    public int deleteOldest() {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return 0;
        try {
            // The subquery picks one row with the smallest created_at, with ties going to the
            // smallest id, so the result is 1, or 0 on an empty table.
            return db.delete(TABLE, "id = (SELECT id FROM " + TABLE + " ORDER BY created_at ASC, id ASC LIMIT 1)", null);
        } catch (Exception ignored) { return 0; }
    }

    public int deleteExpired(long minCreatedAt) {
        SQLiteDatabase db = openWritableDatabase();
        if (db == null) return 0;
        try {
            // Only rows strictly older than minCreatedAt are removed; a row equal to it stays.
            return db.delete(TABLE, "created_at < ?", new String[]{String.valueOf(minCreatedAt)});
        } catch (Exception ignored) { return 0; }
    }

    /**
     * Errors yield 0 and do not clear the database, so 0 can mean empty or unreadable.
     */
    public int count() {
        Cursor c = null;
        int result = 0;
        try {
            c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + TABLE, null);
            if (c.moveToFirst()) result = c.getInt(0);
        } catch (Exception ignored) {}
        finally { closeCursor(c); }
        return result;
    }

    public long totalBytes() {
        Cursor c = null;
        long result = 0L;
        try {
            // COALESCE turns the NULL sum of an empty table into 0.
            c = getReadableDatabase().rawQuery("SELECT COALESCE(SUM(bytes),0) FROM " + TABLE, null);
            if (c.moveToFirst()) result = c.getLong(0);
        } catch (Exception ignored) {}
        finally { closeCursor(c); }
        return result;
    }

    /**
     * getColumnIndexOrThrow throws on a missing column, which inside peekDue leads to the database
     * being cleared.
     */
    private static QueueRecord readRecord(Cursor c) {
        return new QueueRecord(
                c.getLong(c.getColumnIndexOrThrow("id")),
                c.getString(c.getColumnIndexOrThrow("name")),
                c.getString(c.getColumnIndexOrThrow("device_id")),
                c.getString(c.getColumnIndexOrThrow("user_id")),
                c.getString(c.getColumnIndexOrThrow("properties")),
                c.getString(c.getColumnIndexOrThrow("client_time")),
                c.getLong(c.getColumnIndexOrThrow("created_at")),
                c.getInt(c.getColumnIndexOrThrow("attempts")));
    }

    /**
     * A read-only copy of one row; next_attempt_at and bytes are not carried.
     */
    public static final class QueueRecord {
        public final long id; public final String name, deviceId, userId, propertiesJson, clientTime; public final long createdAt; public final int attempts;
        QueueRecord(long id, String name, String deviceId, String userId, String propertiesJson, String clientTime, long createdAt, int attempts) {
            this.id = id; this.name = name; this.deviceId = deviceId; this.userId = userId;
            this.propertiesJson = propertiesJson; this.clientTime = clientTime; this.createdAt = createdAt; this.attempts = attempts;
        }
        TelemetryEvent toTelemetryEvent() {
            // The id and attempts are dropped, so enqueueing the result again creates a new row
            // starting at 0 attempts.
            return new TelemetryEvent(name, deviceId, userId, propertiesJson, clientTime, createdAt);
        }
    }
}
