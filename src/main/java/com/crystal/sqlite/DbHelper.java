/*
 * Creates and opens the app's local SQLite file through SQLiteOpenHelper, which calls onCreate
 * once, when the file does not exist yet. onCreate defines four tables: login history, offline
 * main records, their attachments and offline user accounts. The table and column names must match
 * the strings that OfflineWorkMs uses, since it reads and writes these tables through this helper.
 */
package com.crystal.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;// 数据库版本
    private static final String DATABASE_NAME = "mydb.db";// 数据库名字

    /**
     * Column names of the history table, in the order onCreate declares them.
     */
    public static final String[] USER_COLS = new String[] { "username",
            "password", "issaved" };

    public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);

    }

    /**
     * Opens the default file name at a version the caller chooses instead of DATABASE_VERSION.
     */
    public DbHelper(Context context, int version) {
        this(context, DATABASE_NAME, null, version);
    }

    public DbHelper(Context context) {
        this(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every statement uses if not exists, so running onCreate against a file that already
        // holds these tables leaves them unchanged. SQLite does not enforce the varchar lengths;
        // they only give the columns text affinity.
        String history = "create table if not exists history(id integer primary key autoincrement,username varchar,password varchar,issaved integer )";
        StringBuilder SgzlJy = new StringBuilder();
        SgzlJy.append("create table if not exists Sgms_SgzlJyOffline(Id varchar(36),SgzlJy varchar(36),Code varchar(50),ProName varchar(50),");
        SgzlJy.append("ThingSubName varchar(200),SrcType varchar(1),JcType varchar(5),JyData varchar(10),ProDivName varchar(500),JcdwMark varchar(50),");
        SgzlJy.append("DetectCaseId varchar(36),DetectCaseName varchar(50),ProSgBw varchar(200),WtYpInfo varchar(500),Barcode varchar(50), IsJz varchar(1),JzRen varchar(36),");
        SgzlJy.append("JzLocate varchar(512),JzLocateDateTime varchar(19), QyRen varchar(36),QyLocate varchar(512),QyLocateDateTime varchar(19),CmRen varchar(36),");
        SgzlJy.append("CmLocate varchar(512),CmLocateDateTime varchar(19),StRen varchar(36),StLocate varchar(512),StLocateDateTime varchar(19),SyState varchar(1),");
        SgzlJy.append("ZfYy varchar(200), State varchar(2),UpState varchar(1), IsNeedJz varchar(2),IsNeedCm varchar(2),Uid varchar(36) )");

        String att = "create table if not exists Sgms_SgzlJyOffline_Att (Id varchar(36),SampleLedgerId varchar(36),Source varchar(2),FileNote varchar(50),FileName varchar(100),FileType varchar(20),FilePath varchar(500),UpState varchar(1),Uid varchar(36) )";

        String user = "create table if not exists User_Offline(Uid varchar(36) primary key,UserName varchar(50),OrgId varchar(36),OrgType varchar(10),CurOrgType varchar(10),UserId varchar(50),Password varchar(50))";

        // None of the tables declares a foreign key, so the order of these statements does not
        // matter.
        db.execSQL(user);
        db.execSQL(att);
        db.execSQL(SgzlJy.toString());
        db.execSQL(history);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
