/*
 * Keeps string key/value pairs in an in-memory map that is loaded once from a SQLite table and
 * written back to it in the background. Callers read and write only the map, and each change also
 * adds an operation to a queue; both are guarded by the instance lock. One worker thread, launched
 * through Start(), drains that queue into the database in batched transactions. Stop() lets the
 * worker empty the queue before it commits and closes the database, and a Start() that arrives
 * meanwhile keeps the same worker running.
 */
package com.zalvadex.Goalify;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalvadex.Goalify.helpers.C;
import com.zalvadex.Goalify.helpers.H;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class StorageBridge extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "goalify.db";
    public static final String STORAGE_TABLE_NAME = "localstorage";
    public static final String STORAGE_COL_KEY = "key";
    public static final String STORAGE_COL_CONTENT = "content";
    /**
     * Column order matters: the constructor reads the key from cursor index 0 and the content from
     * index 1.
     */
    private static final String[] STORAGE_COLS = {STORAGE_COL_KEY, STORAGE_COL_CONTENT};
    
    /**
     * The single shared instance, created on the first GetInstance call.
     */
    private static StorageBridge instance_ = null;
    
    /**
     * In-memory copy of every stored pair; all reads are answered from here, under the instance
     * lock.
     */
    private HashMap<String, String> data_ = null;
    /**
     * Pending database operations in call order, under the instance lock; the worker polls from
     * the head and puts a failed operation back at the head.
     */
    private LinkedList<Tuple> queue_ = null;
    
    /**
     * True when the worker should wind down; it exits only once this is set and its last poll left
     * the queue empty.
     */
    private boolean stopped_;
    /**
     * True while a worker thread exists, so a Start() during draining does not launch a second
     * thread.
     */
    private boolean running_;
    
    private StorageBridge () {
        // Database version 1; opening a new file calls onCreate, so the table exists before the
        // query below runs.
        super(H.Context(), DATABASE_NAME, null, 1);
        try {
            SQLiteDatabase db = getReadableDatabase();
            data_ = new HashMap<String, String>();
            queue_ = new LinkedList<Tuple>();
            // No selection, so every row is loaded into the map before any caller can read.
            Cursor res = db.query(true, STORAGE_TABLE_NAME, STORAGE_COLS, null, null, null, null, null, null);
            if (res != null && res.moveToFirst()) {
                do {
                    data_.put(res.getString(0), res.getString(1));
                } while (res.moveToNext());
            }
            if (res != null) res.close();
            db.close();
            // The worker has not run yet; this lets the first Start() pass the stopped_ check and
            // launch it.
            stopped_ = true;
        }
        catch (Exception e) {
        }
    }
    
    public static StorageBridge GetInstance() {
        if (instance_ == null) {
            instance_ = new StorageBridge();
        }
        
        return instance_;
    }
    
    /**
     * Only raises the flag; the worker keeps writing until the queue is empty, then commits and
     * closes the database.
     */
    public static void Stop() {
        if (instance_ != null) {
            instance_.stopped_ = true;
        }
    }
    
    /**
     * Creates the instance if needed, which loads the table, then launches the worker unless one
     * is already active.
     */
    public static void Start() {
        StorageBridge bridge = StorageBridge.GetInstance();
        if (bridge != null) {
            bridge.StartBackgroundWorker();
        }
    }
    
    /**
     * Synchronized so these flag checks cannot interleave with the worker's exit block, which
     * takes the same lock.
     */
    private synchronized void StartBackgroundWorker() {
        if (stopped_) {
            stopped_ = false;
            // A worker still draining after Stop() carries on instead of a second one.
            if (running_) return;
            running_ = true;
            new Thread() {
                public void run() {
                    backgroundWorker();
                }
            }.start();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Key is the primary key, which lets writeTuple replace an existing row on conflict.
        String query = String.format("CREATE TABLE %s (%s text primary key, %s text)", STORAGE_TABLE_NAME, STORAGE_COL_KEY, STORAGE_COL_CONTENT);
        sqLiteDatabase.execSQL(query);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
    }
    
    /**
     * Drops pending operations, since a table-wide delete supersedes them, and queues a single
     * clear. Returns true once the clear is queued, not once the table is emptied.
     */
    public boolean clearStorage() {
        boolean success = false;
        try {
            synchronized (this) {
                data_.clear();
                queue_.clear();
                queue_.add(new Tuple(null, null, SQLOP_CLEAR));
            }
            success = true;
        }
        catch (Exception e) {            
        }
        return success;
    }
    
    /**
     * A value just set is visible here before the worker persists it; a missing key yields an
     * empty string.
     */
    public String getStorageValue(String key) {
        String value;
        try {
            value = "";
            synchronized (this) {
                if (data_.containsKey(key)) {
                    value = data_.get(key);
                }
            }
        }
        catch (Exception e) {
            value = "";
        }
        return value;
    }
    
    /**
     * Insert versus update is taken from the map's state, but the worker handles both with the
     * same insert-or-replace.
     */
    public boolean setStorageValue(String key, String value) {
        boolean success = true;
        try {
            synchronized (this) {
                boolean isupdate = data_.containsKey(key);
                data_.put(key, value);
                queue_.add(new Tuple(key, value, isupdate ? SQLOP_UPDATE : SQLOP_INSERT));
            }
        }
        catch (Exception e) {
            success = false;
        }
        return success;
    }
    
    /**
     * An absent key returns false and queues nothing, so it never reaches the database.
     */
    public boolean removeStorageValue(String key) {
        boolean result = false;
        try {
            synchronized (this) {
                if (data_.containsKey(key)) {
                    data_.remove(key);
                    queue_.add(new Tuple(key, null, SQLOP_DELETE));
                    result = true;
                }
            }
        }
        catch (Exception e) {
            result = false;
        }
        return result;
    }
    
    /**
     * Returns a copy, so later map changes do not alter the caller's list.
     */
    public ArrayList<String> getAllKeys() {
        ArrayList<String> list;
        try {
            list = new ArrayList<String>();
            synchronized (this) {
                list.addAll(data_.keySet());
            }
        }
        catch (Exception e) {
            list = new ArrayList<String>();
        }
        return list;
    }
    
    private static final int SQLOP_INSERT = 1;
    private static final int SQLOP_UPDATE = 2;
    private static final int SQLOP_DELETE = 3;
    private static final int SQLOP_CLEAR = 4;
    
    /**
     * One queued operation: key and value are null for a clear, and value is null for a delete.
     */
    private class Tuple {
        public String key;
        public String value;
        public int status;
        
        public Tuple(String k, String v, int s) {
            key = k;
            value = v;
            status = s;
        }
    }
    
    /**
     * Runs on the worker thread with one transaction always open, committing it when the queue
     * runs dry, after C.TRANSACTION_SIZE operations, or right after a clear. A failed operation
     * goes back to the head of the queue and is retried on the next pass, so no later operation is
     * applied ahead of it.
     */
    private void backgroundWorker() {
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            restartTransaction(db, true);
        }
        catch (Exception e) {
            // The database could not be opened; both flags are reset so a later Start() can try
            // again.
            synchronized (this) {
                stopped_ = true;
                running_ = false;
            }
            return;
        }
        
        int transactionSize = 0;
        boolean empty = false;
        // The loop ends only after Stop() and a poll that left the queue empty, so queued writes
        // are flushed before shutdown.
        while (stopped_ == false || empty == false) {
            try {
                Tuple t;
                synchronized (this) {
                    t = queue_.poll();
                    empty = queue_.isEmpty();
                }
                if (t == null) {
                    // Queue is empty: commit what has been applied, then wait 100 ms before
                    // polling again.
                    if (transactionSize > 0) {
                        restartTransaction(db, true);
                    }
                    transactionSize = 0;
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                else {
                    boolean result = false;
                    switch (t.status) {
                    case SQLOP_INSERT:
                    case SQLOP_UPDATE:
                        result = writeTuple(t, db);
                        transactionSize++;
                        break;
                    case SQLOP_CLEAR:
                        result = clearDatabase(db);
                        // Integer.MAX_VALUE is not below any int threshold, so the check below
                        // commits right after a clear.
                        transactionSize = Integer.MAX_VALUE;
                        break;
                    case SQLOP_DELETE:
                        result = deleteTuple(t, db);
                        transactionSize++;
                        break;
                    }
                    
                    // Refreshing empty keeps the loop from exiting while the retried operation is
                    // still queued.
                    if (result == false) {
                        synchronized (this) {
                            queue_.addFirst(t);
                            empty = queue_.isEmpty();
                        }
                    }
                    
                    if (transactionSize >= C.TRANSACTION_SIZE) {
                        restartTransaction(db, true);
                        transactionSize = 0;
                    }
                }
            }
            catch (Exception e) {                
            }
        }
        
        try {
            if (db != null && db.isOpen()) {
                // Commits the last partial batch before closing.
                if (db.inTransaction() == true) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
                
                db.close();
            }
        }
        catch (Exception e) {
        }
        // stopped_ is false here only if Start() ran after the loop saw the stop flag; it is set
        // back so StartBackgroundWorker passes its check and launches a fresh worker.
        synchronized (this) {
            running_ = false;
            if (!stopped_) {
                stopped_ = true;
                StartBackgroundWorker();
            }
        }
    }
    
    private boolean writeTuple(Tuple t, SQLiteDatabase db) {
        boolean success = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put(STORAGE_COL_KEY, t.key);
            cv.put(STORAGE_COL_CONTENT, t.value);
            // CONFLICT_REPLACE overwrites a row with the same key; insertWithOnConflict returns -1
            // on failure, so any row id of zero or more counts as success.
            success = db.insertWithOnConflict(STORAGE_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE) >= 0;
        }
        catch (Exception e) {
        }
        return success;
    }
    
    private boolean deleteTuple(Tuple t, SQLiteDatabase db) {
        boolean success = false;
        try {
            int count = db.delete(STORAGE_TABLE_NAME, STORAGE_COL_KEY + "= ?", new String[] {t.key});
            // Success requires that exactly one row was removed.
            success = count == 1;
        }
        catch (Exception e) {
        }
        return success;
    }
    
    private boolean clearDatabase(SQLiteDatabase db) {
        boolean success = false;
        try {
            // The where clause "1" is true for every row, so the whole table is emptied.
            db.delete(STORAGE_TABLE_NAME, "1", null);
            success = true;
        }
        catch (Exception e) {            
        }
        return success;
    }
    
    /**
     * Commits the open transaction when success is true, otherwise ends it so it rolls back, then
     * begins a new one; the worker always passes true.
     */
    private void restartTransaction(SQLiteDatabase db, boolean success) {
        if (db.inTransaction() == true) {
            if (success == true) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
        }
        
        db.beginTransaction();
    }
}
