/*
 * Stores offline data in the SQLite database created by DbHelper: user accounts, main records and
 * the attachment rows of those records. The constructor opens one writable connection and keeps it
 * in db, and every method shares that connection. Main records are identified by the Id and Uid
 * pair, and attachments point at them through SampleLedgerId and Uid. The save methods first read
 * the stored keys and then update or insert. Writes run inside transactions, and QueryByCondition
 * turns rows into string maps that carry derived display labels.
 */
package com.crystal.sqlite;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineWorkMs {
    /**
     * Owns the database file; the first getWritableDatabase call on it creates the tables.
     */
    private DbHelper dbHelper;
    /**
     * These table names must match the create statements in DbHelper.onCreate exactly.
     */
    private String mainTable = "Sgms_SgzlJyOffline";
    private String attrTable = "Sgms_SgzlJyOffline_Att";
    private String userTable = "User_Offline";
    /**
     * Shared connection that openDb opens once; it is null until then, which is what the null
     * checks in some methods test.
     */
    private SQLiteDatabase db;
    private ProgressDialog dialog;

    public OfflineWorkMs(Context context) {
        dbHelper = new DbHelper(context);
        openDb();
    }

    /**
     * 打开数据库
     */
    public void openDb() {
        // The null check makes repeated calls reuse the open connection instead of opening another
        // one.
        if (db == null) {
            db = dbHelper.getWritableDatabase();// 得到数据库资源对象
        }
    }

    /**
     * Upserts one user row keyed on Uid. It loads every stored Uid, scans them in order, and then
     * updates the matching row or inserts a new one. val must contain Uid, because equals is
     * called on val.get("Uid").
     */
    public boolean SaveUserOffline(ContentValues val) {
        boolean bIsExist = false;
        String[] arrUid = queryAllUser();

        for (int i = 0; i < arrUid.length; i++) {
            if (val.get("Uid").equals(arrUid[i])) {
                bIsExist = true;
                break;
            }
        }

        long saveState = -1;

        if (bIsExist) {
            // update reports the number of rows changed, so this branch yields true unless it
            // throws, even when zero rows match.
            saveState = db.update(userTable, val, "Uid=?",
                    new String[]{val.get("Uid").toString()});
        } else {
            if (db != null)
                saveState = db.insert(userTable, null, val);
        }

        // insert returns -1 when the row cannot be written, and that is the only value that turns
        // the result false.
        return saveState != -1;
    }

    /**
     * Returns the first row whose UserId equals userId as a map keyed by column name, or an empty
     * map when nothing matches. If several rows share the UserId, only the first is read.
     */
    public Map<String, String> QueryUserByUserId(String userId) {
        Map<String, String> userInfo = new HashMap<String, String>();
        Cursor cursor = db.query(userTable, null, "UserId=?",
                new String[]{userId}, null, null, null);

        int count = cursor.getCount();

        if (count > 0) {
            cursor.moveToFirst();
            int sUserIdIndex = cursor.getColumnIndex("Uid");
            String sUid = cursor.getString(sUserIdIndex);
            userInfo.put("Uid", sUid);

            int sUserNameIndex = cursor.getColumnIndex("UserName");
            String sUserName = cursor.getString(sUserNameIndex);
            userInfo.put("UserName", sUserName);

            int sOrgIdIndex = cursor.getColumnIndex("OrgId");
            String sOrgId = cursor.getString(sOrgIdIndex);
            userInfo.put("OrgId", sOrgId);

            int sOrgTypeIndex = cursor.getColumnIndex("OrgType");
            String sOrgType = cursor.getString(sOrgTypeIndex);
            userInfo.put("OrgType", sOrgType);

            int sCurOrgTypeIndex = cursor.getColumnIndex("CurOrgType");
            String sCurOrgType = cursor.getString(sCurOrgTypeIndex);
            userInfo.put("CurOrgType", sCurOrgType);

            int susernameIndex = cursor.getColumnIndex("UserId");
            String susername = cursor.getString(susernameIndex);
            userInfo.put("UserId", susername);

            int spasswordIndex = cursor.getColumnIndex("Password");
            String spassword = cursor.getString(spasswordIndex);
            userInfo.put("Password", spassword);
        }
        cursor.close();

        return userInfo;
    }

    /**
     * Upserts a batch of main records in one transaction, matching each entry to stored rows by
     * the Id and Uid pair. Every ContentValues needs both Id and Uid. If one is missing, the call
     * throws, the exception is caught and endTransaction rolls back the whole batch, so false
     * means nothing from this call was kept.
     */
    public boolean SaveSgzlJyOffline(List<ContentValues> datas) {
        Boolean bResult = false;// 定义返回值
        // 开启事务
        db.beginTransaction();
        try {
            // The stored keys are read once, before the loop. Two new entries that share an Id and
            // Uid in the same batch are therefore both inserted, instead of the second updating
            // the first.
            List<Map<String, String>> local_data = queryAll();
            boolean bIsExist = false;
            String aId = "";
            String aUid = "";
            for (ContentValues val : datas) {
                bIsExist = false;
                aId = val.get("Id").toString();
                aUid = val.get("Uid").toString();
                for (Map<String, String> local_val : local_data) {
                    // 根据表主键判断是否存在相同数据
                    if (aId.equals(local_val.get("Id"))
                            && aUid.equals(local_val.get("Uid"))) {
                        bIsExist = true;
                        break;
                    }
                }
                // The results of update and insert are not checked, so true only reports that no
                // exception was thrown.
                if (bIsExist) {
                    db.update(mainTable, val, "Id=? and Uid=? ", new String[]{
                            aId, aUid});
                } else {
                    db.insert(mainTable, null, val);
                }
            }
            db.setTransactionSuccessful();// 设置事务成功
            bResult = true;
        } catch (Exception e) {
            bResult = false;
        } finally {
            // This runs on every path: without setTransactionSuccessful the batch rolls back, and
            // with it the batch is committed.
            db.endTransaction();// 设置事务结束
        }

        return bResult;
    }

    /**
     * Returns every Uid in the user table, in cursor order. An unopened connection or an empty
     * table gives a zero-length array, never null; three stored users give an array of length 3.
     */
    public String[] queryAllUser() {
        String[] result;
        if (db != null) {
            Cursor cursor = db.query(userTable, new String[]{"Uid"}, null,
                    null, null, null, null);
            int count = cursor.getCount();
            result = new String[count];
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    result[i] = cursor.getString(cursor.getColumnIndex("Uid"));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } else {
            result = new String[0];
        }
        return result;
    }

    /**
     * Returns only the Id and Uid of every main record, one two-entry map per row, and
     * SaveSgzlJyOffline uses this as its set of stored keys. The list is empty when db is null or
     * the table is empty.
     */
    public List<Map<String, String>> queryAll() {
        List<Map<String, String>> result;
        if (db != null) {
            Cursor cursor = db.query(mainTable, new String[]{"Id", "Uid"},
                    null, null, null, null, null);
            int count = cursor.getCount();
            result = new ArrayList<Map<String, String>>();
            if (count > 0) {
                cursor.moveToFirst();
                for (int i = 0; i < count; i++) {
                    String aId = cursor.getString(cursor.getColumnIndex("Id"));
                    String aUid = cursor.getString(cursor.getColumnIndex("Uid"));
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("Id", aId);
                    item.put("Uid", aUid);
                    result.add(item);
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } else {
            result = new ArrayList<Map<String, String>>();
        }
        return result;
    }

    /**
     * Reads the main records matching sCondition, a raw WHERE clause with no bound arguments in
     * which null selects every row. It builds one map per row from the selected columns plus
     * derived entries: ImageInfo comes from an attachment count, BarcodeInfo replaces an empty
     * Barcode with a label, and LocateInfo depends on sType. sType must not be null because
     * isEmpty is called on it; an empty sType leaves LocateInfo out of the map.
     */
    public List<Map<String, String>> QueryByCondition(String sCondition,
                                                      String sType) {

        Cursor cursor = db.query(
                mainTable,
                new String[]{"Id", "Code", "ProName", "ThingSubName",
                        "WtYpInfo", "DetectCaseName", "ProSgBw", "JyData",
                        "Barcode", "Uid", "ProDivName", "QyRen", "QyLocate",
                        "QyLocateDateTime", "CmLocate", "CmRen",
                        "CmLocateDateTime", "StRen", "StLocate",
                        "StLocateDateTime", "JzLocate", "JzRen",
                        "JzLocateDateTime", "IsNeedCm"}, sCondition, null,
                null, null, null);
        int count = cursor.getCount();

        List<Map<String, String>> AllData = new ArrayList<Map<String, String>>();

        if (count > 0) {

            cursor.moveToFirst();
            for (int i = 0; i < count; i++) {

                int index1 = cursor.getColumnIndex("Id");
                String aId = cursor.getString(index1);

                index1 = cursor.getColumnIndex("Uid");
                String aUid = cursor.getString(index1);

                // 统计该记录的附件数量
                Cursor attCursor = db.query(attrTable,
                        new String[]{"count(*) as attCount"},
                        "SampleLedgerId=? and Uid=? ", new String[]{aId, aUid},
                        null, null, null);
                // The attachment query matches SampleLedgerId to this record's Id and the same
                // Uid. count(*) always returns exactly one row, so moveToFirst succeeds even with
                // no attachments, and getString reads the count as text, for example "0".
                attCursor.moveToFirst();
                int attIndex = attCursor.getColumnIndex("attCount");
                String attCount = attCursor.getString(attIndex);
                attCursor.close();

                // The collected label is the default; the not-collected label replaces it only
                // when the count text is exactly "0".
                String sImageInfo = "已采集";

                if (attCount.equals("0")) {
                    sImageInfo = "未采集";
                }

                int index = cursor.getColumnIndex("Code");
                String aCode = cursor.getString(index);

                index = cursor.getColumnIndex("ProName");
                String aProName = cursor.getString(index);

                index = cursor.getColumnIndex("ThingSubName");
                String aThingSubName = cursor.getString(index);

                index = cursor.getColumnIndex("WtYpInfo");
                String aWtYpInfo = cursor.getString(index);

                index = cursor.getColumnIndex("DetectCaseName");
                String aDetectCaseName = cursor.getString(index);

                index = cursor.getColumnIndex("ProSgBw");
                String aProSgBw = cursor.getString(index);

                index = cursor.getColumnIndex("JyData");
                String aJyData = cursor.getString(index);

                index = cursor.getColumnIndex("Barcode");
                String aBarcode = cursor.getString(index);

                index = cursor.getColumnIndex("QyLocate");
                String aQyLocate = cursor.getString(index);

                index = cursor.getColumnIndex("QyRen");
                String aQyRen = cursor.getString(index);

                index = cursor.getColumnIndex("QyLocateDateTime");
                String aQyLocateDateTime = cursor.getString(index);

                index = cursor.getColumnIndex("JzLocate");
                String aJzLocate = cursor.getString(index);

                index = cursor.getColumnIndex("JzRen");
                String aJzRen = cursor.getString(index);

                index = cursor.getColumnIndex("JzLocateDateTime");
                String aJzLocateDateTime = cursor.getString(index);

                index = cursor.getColumnIndex("CmLocate");
                String aCmLocate = cursor.getString(index);

                index = cursor.getColumnIndex("CmRen");
                String aCmRen = cursor.getString(index);

                index = cursor.getColumnIndex("CmLocateDateTime");
                String aCmLocateDateTime = cursor.getString(index);

                index = cursor.getColumnIndex("StLocate");
                String aStLocate = cursor.getString(index);

                index = cursor.getColumnIndex("StRen");
                String aStRen = cursor.getString(index);

                index = cursor.getColumnIndex("StLocateDateTime");
                String aStLocateDateTime = cursor.getString(index);

                index = cursor.getColumnIndex("IsNeedCm");
                String aIsNeedCm = cursor.getString(index);

                Map<String, String> item = new HashMap<String, String>();
                item.put("Id", aId);
                item.put("Uid", aUid);
                item.put("Code", aCode);
                item.put("IsNeedCm", aIsNeedCm);
                item.put("ImageInfo", sImageInfo);
                item.put("ProName", aProName);
                item.put("ThingSubName", aThingSubName);
                item.put("WtYpInfo", aWtYpInfo);
                item.put("DetectCaseName", aDetectCaseName);
                item.put("ProSgBw", aProSgBw);
                item.put("JyData", aJyData);
                item.put("Barcode", aBarcode);
                // Only an empty string gets the unbound label. A null Barcode passes the
                // not-equals test, so BarcodeInfo is then null.
                item.put("BarcodeInfo", !"".equals(aBarcode) ? aBarcode : "未绑定");
                item.put("QyRen", aQyRen);
                item.put("QyLocate", aQyLocate);
                item.put("QyLocateDateTime", aQyLocateDateTime);
                item.put("JzLocate", aJzLocate);
                item.put("JzRen", aJzRen);
                item.put("JzLocateDateTime", aJzLocateDateTime);
                item.put("CmLocate", aCmLocate);
                item.put("CmRen", aCmRen);
                item.put("CmLocateDateTime", aCmLocateDateTime);
                item.put("StLocate", aStLocate);
                item.put("StRen", aStRen);
                item.put("StLocateDateTime", aStLocateDateTime);

                // Each sType picks one locate column: "1" picks QyLocate, "2" JzLocate, "3"
                // StLocate and "4" CmLocate. An empty column gives the not-done label and any text
                // gives the done label; for example, sType "2" with an empty JzLocate yields the
                // not-witnessed label. Any other non-empty sType keeps the default not-sampled
                // label. The chosen column must not be null, because isEmpty is called on it.
                if (!sType.isEmpty()) {
                    String statusInfo = "未取样";
                    if (sType.equals("1")) {
                        statusInfo = aQyLocate.isEmpty() ? "未取样" : "已取样";
                    } else if (sType.equals("2")) {
                        statusInfo = aJzLocate.isEmpty() ? "未见证" : "已见证";
                    } else if (sType.equals("3")) {
                        statusInfo = aStLocate.isEmpty() ? "未见证" : "已见证";
                    } else if (sType.equals("4")) {
                        statusInfo = aCmLocate.isEmpty() ? "未见证" : "已见证";
                    } else if (sType.equals("1,4")) {
                        // For "1,4", a sampled record shows its Barcode instead of a label: a
                        // non-empty QyLocate with Barcode B01 gives LocateInfo B01.
                        statusInfo = aQyLocate.isEmpty() ? "未取样" : aBarcode;
                    }

                    item.put("LocateInfo", statusInfo);
                }

                AllData.add(item);
                cursor.moveToNext();
            }
        }
        cursor.close();

        return AllData;
    }

    /**
     * Inserts one attachment row. insert reports a failed write by returning -1 rather than
     * throwing, and that value is not checked, so true only means no exception occurred.
     */
    public boolean InsertAttFile(ContentValues val) {
        // 开启事务
        db.beginTransaction();
        try {

            db.insert(attrTable, null, val);
            db.setTransactionSuccessful();// 设置事务成功
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();// 设置事务结束

        }
    }

    /**
     * Updates the attachment row whose Id equals the Id in val, without checking Uid, so val must
     * contain Id. When no row matches, nothing changes and the method still returns true.
     */
    public boolean UpdateAttFile(ContentValues val) {
        // 开启事务
        db.beginTransaction();
        try {

            db.update(attrTable, val, "Id=?", new String[]{val.get("Id")
                    .toString()});
            db.setTransactionSuccessful();// 设置事务成功
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();// 设置事务结束

        }
    }

    /**
     * Deletes uploaded rows, those whose UpState equals the string "1", from both the main and the
     * attachment tables. Both deletes share one transaction, so either both tables are purged or,
     * on an exception, neither is.
     */
    public boolean DeleteUploadData() {
        // 开启事务
        db.beginTransaction();
        try {
            String sUpState = "UpState=?";

            // 删除主表
            db.delete(mainTable, sUpState, new String[]{"1"});
            // 删除附件表
            db.delete(attrTable, sUpState, new String[]{"1"});
            db.setTransactionSuccessful();// 设置事务成功
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();// 设置事务结束

        }
    }

    /**
     * Returns the attachment rows matching strCondition, a raw WHERE clause in which null selects
     * all rows. Eight columns are selected, but each map holds only FilePath, Source, Id and
     * SampleLedgerId. On an exception, the rows read so far are returned.
     */
    public List<Map<String, String>> QueryAttFile(String strCondition) {
        List<Map<String, String>> attInfo = new ArrayList<Map<String, String>>();
        db.beginTransaction();
        try {
            Cursor cursor = db
                    .query(attrTable,
                            new String[]{"Id", "SampleLedgerId", "Source",
                                    "FileNote", "FileName", "FileType",
                                    "FilePath", "Uid"}, strCondition, null,
                            null, null, null);

            // The cursor starts before the first row, so moveToNext alone walks every row, and an
            // empty result skips the loop.
            while (cursor.moveToNext()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("FilePath", cursor.getString(cursor
                        .getColumnIndex("FilePath")));
                map.put("Source", cursor.getString(cursor
                        .getColumnIndex("Source")));
                map.put("Id", cursor.getString(cursor.getColumnIndex("Id")));
                map.put("SampleLedgerId", cursor.getString(cursor
                        .getColumnIndex("SampleLedgerId")));

                attInfo.add(map);
            }
            cursor.close();

            db.setTransactionSuccessful();// 设置事务成功

        } catch (Exception e) {
            e.getMessage();
        } finally {
            db.endTransaction();// 设置事务结束
        }

        return attInfo;

    }

    /**
     * Updates the main record that matches the Id and Uid in val and never inserts. A record that
     * is not stored yet stays absent while the method still returns true. val must contain both
     * keys.
     */
    public boolean SaveMainInfo(ContentValues val) {
        // 开启事务
        db.beginTransaction();
        try {
            db.update(mainTable, val, "Id=? and Uid=? ", new String[]{
                    val.get("Id").toString(), val.get("Uid").toString()});
            db.setTransactionSuccessful();// 设置事务成功
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            db.endTransaction();// 设置事务结束

        }
    }
}
