/*
 * Wraps a single parameter table in a SQLiteOpenHelper; each row holds a club text, an integer id,
 * a real value and a description. Callers fill the table in bulk or upsert it inside one
 * transaction, read every row back as ParamConfig objects, and create, drop, clear or count the
 * table on demand. TABLE_PARAM and DATABASE_NAME are static and can be reassigned, so every
 * instance uses the latest name, and dropTbParam and createTbParam rebuild their SQL for that
 * reason. Several methods close the database themselves, and the next getReadableDatabase or
 * getWritableDatabase call reopens it.
 */
package com.lanvazo.golfinunityplugin.tunerPHI;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.lanvazo.golfinunityplugin.ParamConfig;
import com.lanvazo.golfinunityplugin.shared.Constants;

import java.util.ArrayList;

public class PHI_DbHelper extends SQLiteOpenHelper {

    public static final String TAG = Constants.APP_TYPE + "_DB";

    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on an existing database file, and
     * onUpgrade discards every stored row.
     */
    private static final int DATABASE_VERSION = 190521;
    public static String DATABASE_NAME = "PHI";
    /**
     * Static and public: a write through any instance, as the ball tuner makes, changes the table
     * name for every helper in the process.
     */
    public static String TABLE_PARAM = "tbParamClub";
    private static final String COLUMN_PKEY = "pkey";
    private static final String COLUMN_CLUB = "club";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_DESC = "description";

    /**
     * Built once when the class loads, from the TABLE_PARAM value at that moment; onCreate and
     * createTbParam rebuild it first.
     */
    private static String CREATE_TABLE_PARAM =
            "CREATE TABLE "+TABLE_PARAM+"("+
            COLUMN_PKEY+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
            COLUMN_CLUB+" TEXT, "+
            COLUMN_ID+" INTEGER, "+
            COLUMN_VALUE+" REAL, "+
            COLUMN_DESC+" TEXT "+
            ");";

    private static String DROP_TABLE_PARAM = "DROP TABLE IF EXISTS '" + TABLE_PARAM + "'";

    public PHI_DbHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public PHI_DbHelper(@Nullable Context context, @Nullable String name, @Nullable SQLiteDatabase.CursorFactory factory, int version, @Nullable DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    public PHI_DbHelper(Context context){
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Also overwrites the static DATABASE_NAME, which changes the default name used by
     * PHI_DbHelper(Context) from then on.
     */
    public PHI_DbHelper(Context context, String dbName) {
        super(context, dbName, null, DATABASE_VERSION);
        DATABASE_NAME = dbName;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        createTbParam(db);
    }

    /**
     * Runs when the stored version is lower than DATABASE_VERSION; the table is dropped and
     * rebuilt, so rows are lost, not migrated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int i, int i1) {

        db.execSQL("DROP TABLE IF EXISTS '" + TABLE_PARAM + "'");
        Log.d(TAG, "DROP TABLE IF EXISTS '" + TABLE_PARAM + "'");
        onCreate(db);
    }

    public long addParamConfig(String club, int id, float value, String desc) {

        long ret = 0;

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put(COLUMN_CLUB, club);
        values.put(COLUMN_ID, id);
        values.put(COLUMN_VALUE, value);
        values.put(COLUMN_DESC, desc);

        ret = db.insert(TABLE_PARAM, null, values);

        return ret;

    }

    /**
     * All rows go in one transaction: if any insert throws, endTransaction runs without
     * setTransactionSuccessful, and every row from this call is rolled back.
     */
    public int addAllParamConfig(ArrayList<ParamConfig> param) {
        int cnt = 0;

        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            // One ContentValues is reused; each pass overwrites the same four keys before
            // inserting, so nothing from the previous element carries over.
            ContentValues values = new ContentValues();
            for (ParamConfig pa : param) {
                values.put(COLUMN_CLUB, pa.club__);
                values.put(COLUMN_ID, pa.id____);
                values.put(COLUMN_VALUE, pa.value_);
                values.put(COLUMN_DESC, pa.desc__);
                if (db.insert(TABLE_PARAM, null, values) != -1) cnt++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return cnt;
    }

    /**
     * Reads every row into new ParamConfig objects; an empty table gives an empty list. It closes
     * both the cursor and the database before returning.
     */
    public ArrayList<ParamConfig> getAllParamConfig(){

        ArrayList<ParamConfig> paramList = new ArrayList<ParamConfig>();

        // 쿼리
        String query = "SELECT  * FROM " + TABLE_PARAM;


        // 읽기 가능한 DB 참조변수 얻기
        SQLiteDatabase db = this.getReadableDatabase();

        // 쿼리 실행결과로 Cursor 객체 얻기
        Cursor cursor = db.rawQuery(query, null);

        // 맨처음 레코드가 위치하도록 Cursor 객체 이동
        if(cursor.moveToFirst()){
            ParamConfig param = null;
            do {
            param = new ParamConfig(
                    cursor.getString(cursor.getColumnIndex(COLUMN_CLUB)),
                    cursor.getInt(cursor.getColumnIndex(COLUMN_ID)),
                    cursor.getFloat(cursor.getColumnIndex(COLUMN_VALUE)),
                    cursor.getString(cursor.getColumnIndex(COLUMN_DESC)));

            paramList.add(param);
        }while(cursor.moveToNext());

        Log.d("array",paramList.toString());
    }

    cursor.close(); // 반드시 해줄것
    db.close(); // 반드시 해줄것

        return paramList;
}

    /**
     * Deletes every row but keeps the table; VACUUM then rebuilds the file to give back the freed
     * space, and SQLite rejects VACUUM inside an open transaction.
     */
    public void clearTbParam() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PARAM);
        db.execSQL("VACUUM ");
    }

    public void dropTbParam(){
        SQLiteDatabase db = this.getWritableDatabase();
        // Rebuilt here so the statement uses the current TABLE_PARAM, not the name captured when
        // the class loaded.
        DROP_TABLE_PARAM = "DROP TABLE IF EXISTS '" + TABLE_PARAM + "'";
        db.execSQL(DROP_TABLE_PARAM);
    }

    public void createTbParam(){
        createTbParam(this.getWritableDatabase());
    }

    private void createTbParam(SQLiteDatabase db){
        CREATE_TABLE_PARAM =
            "CREATE TABLE "+TABLE_PARAM+"("+
                    COLUMN_PKEY+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                    COLUMN_CLUB+" TEXT, "+
                    COLUMN_ID+" INTEGER, "+
                    COLUMN_VALUE+" REAL, "+
                    COLUMN_DESC+" TEXT "+
                    ");";

        db.execSQL(CREATE_TABLE_PARAM);
    }

    /**
     * Returns 0 after creating the table if it is missing; otherwise returns the COUNT(*) result.
     */
    public int countTbParam() {

        int count = -1;
        String query = "SELECT COUNT(*) FROM "+TABLE_PARAM;
        SQLiteDatabase db = this.getReadableDatabase();
        int result = isTableExist();

        if(result < 1) {
            initTbParam();
            return 0;
        }

        Cursor cursor = db.rawQuery(query, null);

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
        }

        cursor.close();

        return count;
    }

    public void initTbParam() {

        // Drop-then-create always leaves an empty table with the current name and schema, whatever
        // state the table was in.
        if(isTableExist() > 0) dropTbParam();
        createTbParam();
    }

    /**
     * getWritableDatabase opens or creates the database if it is not already open; that connection
     * is then closed.
     */
    @Override
    public void close() {
        SQLiteDatabase db = this.getWritableDatabase();
        if (db != null)
        {
            db.close();
        }
    }

    /**
     * Returns the number of sqlite_master rows that name the table: 1 when it exists and 0 when it
     * does not, since table names are unique.
     */
    public int isTableExist() {
        int cnt = 0;
        SQLiteDatabase db = this.getReadableDatabase();
        String query = "SELECT name FROM sqlite_master WHERE type='table' AND name='"+TABLE_PARAM+"'";

        Cursor cursor = db.rawQuery(query, null);

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();
            cnt = cursor.getInt(0);
        }

        cursor.close();

        return cursor.getCount();
    }

    /**
     * Upserts each entry in one transaction. A row counts as the same parameter when club, id and
     * description all match, so only the value really changes: an entry with a new id is inserted.
     * The database is closed in finally, even after a rollback.
     */
    public int updateParamConfig(ArrayList<ParamConfig> param) {

        int rUpdate = 0;
        int rInsert = 0;
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try
        {
            ContentValues values = new ContentValues();
            String sql = "";
            for (ParamConfig pa : param)
            {
                values.put(COLUMN_CLUB, pa.club__);
                values.put(COLUMN_ID, pa.id____);
                values.put(COLUMN_VALUE, pa.value_);
                values.put(COLUMN_DESC, pa.desc__);

                sql = "(" + COLUMN_CLUB + " = ?) AND ("
                        + COLUMN_ID + " = ?) AND ("
                        + COLUMN_DESC + " = ?)";
                // The same args bind both the existence check and the update's WHERE clause, in
                // club, id, description order to match the placeholders.
                String[] args = { String.valueOf(pa.club__), String.valueOf(pa.id____), String.valueOf(pa.desc__) };

                Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PARAM + " WHERE " + sql, args);
                int cnt = cursor.getCount();
                cursor.close();

                if (cnt > 0) {
                    db.update(TABLE_PARAM, values, sql, args);
                    rUpdate++;
                } else {
                    db.insert(TABLE_PARAM, null, values);
                    rInsert++;
                }
            }

            Log.i(TAG, " Param UPDATED ("+rUpdate+"), INSERTED("+rInsert+")");
            db.setTransactionSuccessful();
        }
        finally
        {
            // Commits only if setTransactionSuccessful was reached; otherwise every update and
            // insert from this call is undone.
            db.endTransaction();


            db.close(); // 반드시 해줄것
        }

        return 0;
    }
}
