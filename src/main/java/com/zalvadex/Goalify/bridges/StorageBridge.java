/*
 * Holds a key-value store as an in-memory map loaded in full from one SQLite table, and a
 * background thread writes changes to the table afterward. Reads and writes act on the map under
 * the instance lock, and each change appends an operation to a queue. The worker drains that queue
 * into the table in batched transactions and puts failed operations back at the head. start()
 * launches the worker and stop() lets it finish the queue and exit; the constructor leaves the
 * store stopped, so nothing reaches disk before start().
 */
package com.zalvadex.Goalify.bridges;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

@SuppressWarnings({"UnusedReturnValue", "ResultOfMethodCallIgnored"})
public class StorageBridge extends SQLiteOpenHelper {

    private static final String STORAGE_COL_KEY = "key";
    private static final String STORAGE_COL_CONTENT = "content";
    private static final String[] STORAGE_COLS = new String[]{STORAGE_COL_KEY, STORAGE_COL_CONTENT};
    private static final String DATABASE_NAME = "goalify.db";
    private static final String STORAGE_TABLE_NAME = "localstorage";
    // Shared instance, created by the first getInstance() call.
    private static StorageBridge instance_ = null;

    // Holds every key and value; reads never touch the database.
    private HashMap<String, String> data_ = null;
    // Pending database operations in the order they were made.
    private LinkedList<Tuple> queue_ = null;
    // True when no worker should consume the queue; a running worker exits once this is set and
    // the queue is empty.
    private boolean stopped_ = false;
    // Set while a worker thread runs; guarded by this.
    private boolean running_ = false;

    // Reads every row into data_ and closes the database. stopped_ becomes true only after a
    // complete load. If opening fails, the map and queue stay null and the accessors fall back to
    // their defaults.
    private StorageBridge() {
        super(H.Context(), DATABASE_NAME, null, 1);

        try {
            final SQLiteDatabase db = getReadableDatabase();

            data_ = new HashMap<>();
            queue_ = new LinkedList<>();

            final Cursor cursor = db.query(true, STORAGE_TABLE_NAME, STORAGE_COLS, null, null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        data_.put(cursor.getString(0), cursor.getString(1));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }

            db.close();
            stopped_ = true;
        } catch (Exception ignored) {
        }
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    public static boolean shouldDeviceSecured() {
        try {
            if (instance_ == null) return false;

            final String string_param = instance_.getStorageValue("app/settings/core");
            if (H.allStringsFilled(string_param)) {
                JsonArray array_param = new Gson().fromJson(string_param, JsonArray.class);
                for (JsonElement element : array_param) {
                    try {
                        JsonObject object = element.getAsJsonObject();
                        if ("biom-lock-params".equals(object.getAsJsonPrimitive("k").getAsString())) {
                            JsonObject biometric_object = object.getAsJsonObject("v");
                            return biometric_object.has("enabled") && biometric_object.getAsJsonPrimitive("enabled").getAsBoolean();
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    // Creating the instance loads the whole table.
    static StorageBridge getInstance() {
        if (instance_ == null) {
            instance_ = new StorageBridge();
        }
        return instance_;
    }

    // Only raises the flag; the worker keeps writing until the queue is empty.
    public static void stop() {
        if (instance_ != null) {
            instance_.stopped_ = true;
        }
    }

    public static void start() {
        StorageBridge instance = getInstance();
        if (instance != null) {
            instance.startBackgroundWorker();
        }
    }

    private void startBackgroundWorker() {
        // The guard keeps a second worker thread from starting while one is running: a worker
        // still draining after stop() carries on instead.
        synchronized (this) {
            // Already started: a repeated start() changes nothing.
            if (!stopped_) return;

            stopped_ = false;
            if (running_) return;
            running_ = true;
        }
        new Thread() {
            public void run() {
                backgroundWorker();
            }
        }.start();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The primary key on key lets writeTuple replace an existing row with CONFLICT_REPLACE.
        String CREATE_TABLE = String.format("CREATE TABLE %s (%s text primary key, %s text)", STORAGE_TABLE_NAME, STORAGE_COL_KEY, STORAGE_COL_CONTENT);
        db.execSQL(CREATE_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Drops pending operations along with the map, since the table is about to be wiped, and
    // queues one clear marker (status 4).
    boolean clearStorage() {
        try {
            synchronized (this) {
                data_.clear();
                queue_.clear();
                queue_.add(new Tuple(null, null, 4));
            }
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    String getStorageValue(final String key) {
        try {
            synchronized (this) {
                // A missing key gives "", the same as a stored empty string.
                return (data_.containsKey(key) ? data_.get(key) : "");
            }
        } catch (Exception ignored) {
        }

        return "";
    }

    boolean setStorageValue(final String key, final String value) {
        try {
            synchronized (this) {
                final boolean dup = data_.containsKey(key);
                data_.put(key, value);
                // Status 2 marks a key already in the map and 1 a new one; the worker writes both
                // the same way.
                queue_.add(new Tuple(key, value, (dup ? 2 : 1)));
            }
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    boolean removeStorageValue(final String key) {
        try {
            synchronized (this) {
                // An absent key returns false and queues no database work.
                if (data_.containsKey(key)) {
                    data_.remove(key);
                    queue_.add(new Tuple(key, null, 3));
                    return true;
                }
                return false;
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    ArrayList<String> getAllKeys() {
        try {
            synchronized (this) {
                // A copy, so callers can iterate while other threads change the map.
                return new ArrayList<>(data_.keySet());
            }
        } catch (Exception ignored) {
        }

        return new ArrayList<>();
    }

    // Opens the database once and keeps one transaction open. It commits after every
    // C.TRANSACTION_SIZE operations, after a clear, and whenever the queue runs dry. It then
    // closes the database and hands over to a new worker if start() came in the meantime.
    private void backgroundWorker() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            restartTransaction(db, true);
        } catch (Exception ignored) {
            // Without a database nothing can be written: the queue waits for the next start().
            synchronized (this) {
                stopped_ = true;
                running_ = false;
            }
            return;
        }

        boolean success = false;
        boolean queueIsEmpty = false;
        int transactional_pos = 0;

        // stop() alone does not end the loop; the worker also needs an empty queue after a poll,
        // so every pending change is flushed first.
        while (!stopped_ || !queueIsEmpty) {
            int new_transactional_pos = transactional_pos;
            try {
                Tuple tuple;
                synchronized (this) {
                    // Polling and the emptiness check share one lock, so the exit test sees the
                    // queue just after this tuple was taken.
                    tuple = queue_.poll();
                    queueIsEmpty = queue_.isEmpty();
                }

                if (tuple != null) {
                    switch (tuple.status) {
                        case 1:  // new
                        case 2: // update
                            success = writeTuple(tuple, db);
                            // Every processed operation counts toward the batch, failed ones
                            // included.
                            new_transactional_pos++;
                            break;
                        case 3: // deletion
                            success = deleteTuple(tuple, db);
                            new_transactional_pos++;
                            break;
                        case 4: // clear
                            success = clearDatabase(db);
                            // MAX_VALUE forces a commit right after the clear.
                            new_transactional_pos = Integer.MAX_VALUE;
                            break;
                        default:
                            success = false;
                            break;
                    }

                    try {
                        // Re-add to queue if an error occurred
                        if (!success) {
                            synchronized (this) {
                                // A failed tuple goes back to the head of the queue, so its retry
                                // runs before operations queued later.
                                queue_.addFirst(tuple);
                                queueIsEmpty = queue_.isEmpty();
                            }
                        }

                        // Restart transaction
                        if (new_transactional_pos >= C.TRANSACTION_SIZE) {
                            restartTransaction(db, true);
                            new_transactional_pos = 0;
                        }
                    } catch (Exception ignored) {
                    }
                } else {
                    // An empty queue commits any partial batch before the 100 ms idle sleep.
                    if (new_transactional_pos > 0) {
                        restartTransaction(db, true);
                        new_transactional_pos = 0;
                    }
                    try {
                        Thread.sleep(100);
                    } catch (Exception ignored) {
                    }
                }
            } catch (Exception ignored) {
            }
            // The count is kept even if the iteration threw, so uncommitted work is still tracked.
            transactional_pos = new_transactional_pos;
        }

        // Commits whatever the last transaction holds before closing.
        try {
            if (db != null) {
                if (db.isOpen()) {
                    if (db.inTransaction()) {
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    db.close();
                }
            }
        } catch (Exception ignored) {
        }

        synchronized (this) {
            running_ = false;
            // A start() that came while this worker was closing the database starts the next one.
            if (!stopped_) {
                stopped_ = true;
                startBackgroundWorker();
            }
        }
    }

    // Return TRUE on success
    private boolean writeTuple(final Tuple tuple, final SQLiteDatabase db) {
        try {
            final ContentValues row = new ContentValues();
            row.put(STORAGE_COL_KEY, tuple.key);
            row.put(STORAGE_COL_CONTENT, tuple.value);

            // insertWithOnConflict returns -1 on failure, which counts as an error.
            final long success = db.insertWithOnConflict(STORAGE_TABLE_NAME, null, row, SQLiteDatabase.CONFLICT_REPLACE);
            return (success >= 0);
        } catch (Exception ignored) {
        }
        return false;
    }

    // Return TRUE on success
    private boolean deleteTuple(final Tuple tuple, final SQLiteDatabase db) {
        try {
            final int success = db.delete(STORAGE_TABLE_NAME, STORAGE_COL_KEY + "= ?", new String[]{tuple.key});
            // Success only when exactly one row went; a key absent from the table fails and is
            // queued again.
            return (success == 1);
        } catch (Exception ignored) {
        }
        return false;
    }

    // Return TRUE on success
    private boolean clearDatabase(final SQLiteDatabase db) {
        try {
            // The where clause "1" matches every row.
            db.delete(STORAGE_TABLE_NAME, "1", null);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    private void restartTransaction(final SQLiteDatabase db, boolean success) {
        // Ending a transaction without setTransactionSuccessful rolls it back. A new transaction
        // is always begun.
        if (db.inTransaction()) {
            if (success) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
        db.beginTransaction();
    }

    // One queued operation: status 1 insert, 2 update, 3 delete (value null), 4 clear (key and
    // value null).
    private static class Tuple {
        String key;
        String value;
        int status;

        Tuple(final String key, final String value, final int status) {
            this.key = key;
            this.value = value;
            this.status = status;
        }
    }
}
