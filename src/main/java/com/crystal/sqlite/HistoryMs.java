/*
 * Keeps login history in the SQLite table history. One writable database is opened in the
 * constructor and shared by every method. insertOrUpdate writes a row keyed by user name, and
 * queryAllUserName feeds the name list. queryPasswordByName returns a password only for rows saved
 * with ISSAVED 1, and delete drops a name.
 */
package com.crystal.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.crystal.model.DBUser;

/**
 * Login history in the history table: one row per account name.
 */
public class HistoryMs {
    private DbHelper dbHelper;
    private String historyTable = "history";
    private SQLiteDatabase db;

    public HistoryMs(Context context) {
        dbHelper = new DbHelper(context);
        db = dbHelper.getWritableDatabase();// 得到数据库资源对象
    }

    /**
     * 保存登录记录: updates the row of this account, or adds one. isSaved is 1 when the password is
     * to be remembered.
     */
    public void insertOrUpdate(String username, String password, int isSaved) {
        ContentValues val = new ContentValues();
        val.put(DBUser.User.USERNAME, username);
        val.put(DBUser.User.PASSWORD, password);
        val.put(DBUser.User.ISSAVED, isSaved);
        // Updating first and inserting only when no row matched keeps one row per name without a
        // separate lookup. For example, a second login as the same name updates the one existing
        // row (count 1) instead of adding a duplicate.
        int count = db.update(historyTable, val, DBUser.User.USERNAME + "=?", new String[]{username});
        if (count == 0) {
            db.insert(historyTable, null, val);
        }
    }

    /** 查询所有账号; an empty array when there are none. */
    public String[] queryAllUserName() {
        // Rows are ordered by the id column, so names come back in first-insert order. A later
        // update of an existing name leaves its id, and so its place, unchanged.
        Cursor cursor = db.query(historyTable, new String[]{DBUser.User.USERNAME}, null,
                null, null, null, "id");
        // The array is sized from the cursor's count and the loop fills it in step, so zero rows
        // give a zero-length array, not null.
        String[] result = new String[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            result[i] = cursor.getString(0);
        }
        cursor.close();
        return result;
    }

    /** The saved password of the account, or "" when it was stored without "remember password". */
    public String queryPasswordByName(String username) {
        String password = "";
        // The ISSAVED=1 condition is part of the query, so a name saved without the remember flag
        // matches no row and the initial value is returned.
        Cursor cursor = db.query(historyTable, new String[]{DBUser.User.PASSWORD},
                DBUser.User.USERNAME + "=? and " + DBUser.User.ISSAVED + "=1",
                new String[]{username}, null, null, null);
        if (cursor.moveToFirst()) {
            password = cursor.getString(0);
        }
        cursor.close();
        return password;
    }

    // 删除登录记录
    public void delete(String username) {
        // Removes every row with this name. An unknown name deletes nothing and raises no error.
        db.delete(historyTable, DBUser.User.USERNAME + "=?", new String[]{username});
    }
}
