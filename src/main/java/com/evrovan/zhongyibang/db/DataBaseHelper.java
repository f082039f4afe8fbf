/*
 * Owns the app's SQLite database as a single shared instance and runs SQL off the main thread.
 * init builds that instance, and getInstance returns it, or null before init has run. query wraps
 * each request in an AsyncTask. A read runs one statement and lets a ResultFactory turn the cursor
 * into an object. A write runs every statement in order. A non-null result returns to a DBCallBack
 * on the UI thread.
 */
package com.evrovan.zhongyibang.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

public class DataBaseHelper extends SQLiteOpenHelper {

    public static final String DEFAULT_DBNAME = "zhongyibang.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade, which drops and rebuilds every table.
     */
    public static final int DEFAULT_VERSION = 2;

    private static DataBaseHelper dataBaseHelper;

    private DataBaseHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version,
                           DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    private DataBaseHelper(Context context, String name,
                           SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    private DataBaseHelper(Context context, String name) {
        this(context, name, null, DEFAULT_VERSION);
    }

    /**
     * This is the constructor that init uses: the default file name, no cursor factory, and
     * DEFAULT_VERSION.
     */
    private DataBaseHelper(Context context) {
        this(context, DEFAULT_DBNAME);
    }

    /**
     * Creates the four tables from SQLSchema when the database has none yet.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQLSchema.getMsgMetaTableSQL());
        db.execSQL(SQLSchema.getMsgTableSQL());
        db.execSQL(SQLSchema.getRemarkSQL());
        db.execSQL(SQLSchema.getSysMsgTableSQL());
    }

    /**
     * Keeps no data: all four tables are dropped whatever oldVersion and newVersion are, then
     * rebuilt by onCreate. Every stored message, remark and system message is lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    	String dropSchema = "DROP TABLE IF EXISTS %s";
        db.execSQL(String.format(dropSchema, DBTable.TABLE_MSG_META));
        db.execSQL(String.format(dropSchema, DBTable.TABLE_MSG));
        db.execSQL(String.format(dropSchema, DBTable.TABLE_REMARK));
        db.execSQL(String.format(dropSchema, DBTable.TABLE_SYSMSG));

        onCreate(db);
    }

    /**
     * Must run before getInstance is used; calling it again replaces the instance.
     */
    public static void init(Context context) {
        dataBaseHelper = new DataBaseHelper(context);
    }

    public static DataBaseHelper getInstance() {
        return dataBaseHelper;
    }

    /**
     * Values for requestType; any value other than READ takes the write path.
     */
    public static final int READ = 0;
    public static final int WRITE = 1;

    /**
     * Passes no ResultFactory, so a READ made this way returns null and its callback never fires.
     */
    public void query(DBCallBack dbCallBack, int requestCode, String[] sql,
                      int requestType) {
        query(dbCallBack, requestCode, sql, requestType, null);
    }

    /**
     * Each call starts a new AsyncTask. The requestCode comes back with the result, so one
     * callback can tell its requests apart.
     */
    public void query(DBCallBack dbCallBack, int requestCode, String[] sql,
                      int requestType, ResultFactory resultFactory) {
        AsyncDataBaseOperator task = new AsyncDataBaseOperator(dbCallBack, requestCode, sql, this, requestType, resultFactory);
        task.execute();
    }

    private static class AsyncDataBaseOperator extends
            AsyncTask<Object, Object, Object> {

        private int requestCode;
        private DBCallBack dbCallBack;
        private String[] sql;
        private DataBaseHelper dataBaseHelper;
        private int requestType;
        private ResultFactory resultFactory;

        public AsyncDataBaseOperator(DBCallBack dbCallBack, int requestCode,
                                     String[] sql, DataBaseHelper dataBaseHelper, int requestType, ResultFactory resultFactory) {
            super();
            this.requestCode = requestCode;
            this.dbCallBack = dbCallBack;
            this.sql = sql;
            this.dataBaseHelper = dataBaseHelper;
            this.requestType = requestType;
            this.resultFactory = resultFactory;
        }

        /**
         * Runs on the UI thread. A null result suppresses the callback, so writes, which always
         * return null, and reads without a factory never report back.
         */
        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            if (dbCallBack != null && o != null) {
                dbCallBack.dbCallBack(o, requestCode);
            }
        }


		@Override
		protected Object doInBackground(Object... params) {
			// A read runs only sql[0] and ignores any further entries. The cursor is closed once
			// the factory returns, so the factory must copy what it needs rather than keep the
			// cursor.
			if (requestType == READ) {
				SQLiteDatabase db = dataBaseHelper
						.getReadableDatabase();
				Cursor cursor = db.rawQuery(sql[0], null);
				Object result = null;
				if (resultFactory != null) {
					result = resultFactory.getResult(cursor);
				}
				cursor.close();
				db.close();
				return result;
			} else {
				SQLiteDatabase db = dataBaseHelper
						.getWritableDatabase();
				// Statements run in array order, each on its own. A constraint violation, such as
				// an insert whose primary key already exists, skips just that statement; any other
				// exception ends the task.
				for (String q : sql) {
					try {
						db.execSQL(q);
					} catch (SQLiteConstraintException e) {
						// ignore duplicate entry
					}
				}
				db.close();
			}
			return null;
		}
	}

    /**
     * Receives a read's non-null result on the UI thread, with the requestCode passed to query.
     */
    public interface DBCallBack {
        public void dbCallBack(Object result, int requestCode);
    }
}
