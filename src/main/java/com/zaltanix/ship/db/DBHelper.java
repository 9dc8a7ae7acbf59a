/*
 * Keeps one process-wide xUtils DbManager whose database name is built from a caller-supplied tag.
 * setTag or resetTag turns the tag into a name of the form loong_db_ship_ followed by the string
 * from generateTag, and closes the open manager when that name changes. getDbManager then opens
 * the database lazily on first use. The name and the manager are static state shared by every
 * caller, so setTag must run before getDbManager for the intended database to open.
 */
package com.zaltanix.ship.db;

import android.util.Log;

import com.zaltanix.ship.BuildConfig;
import com.zaltanix.ship.util.MD5Util;

import java.io.IOException;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.db.table.TableEntity;
import org.xutils.x;

public class DBHelper {
    private static final String DB_NAME_TEMP = "loong_db_ship_%1$s";
    /**
     * Raising this build-config value triggers the upgrade listener in initDb, which drops the
     * database.
     */
    private static final int DB_VERSION = BuildConfig.DB_VERSION;
    private static final String TAG = "DBHelper";
    private DbManager dbManager = null;
    private static String dbName = null;
    private static DBHelper dbHelper = new DBHelper();

    /**
     * A database is opened only when no manager exists, so repeated calls share one instance. If
     * initDb caught a DbException, the manager stays null and null is returned.
     */
    public static DbManager getDbManager() {
        Log.i(TAG, "getDbManager: ");
        if (dbName == null) {
            Log.d(TAG, "getDbManager: 请初始化数据库标识符");
        }
        if (dbHelper.dbManager == null) {
            dbHelper.initDb(dbName);
        }
        return dbHelper.dbManager;
    }

    /**
     * Only records the new name, and getDbManager opens it later. Passing the same tag again keeps
     * the current manager open.
     */
    public static DBHelper setTag(String tag) {
        Log.i(TAG, "setTag: ");
        Log.i("初始化数据库时间-log", System.currentTimeMillis() + "");
        String name = String.format(DB_NAME_TEMP, generateTag(tag));
        if (!name.equals(dbName)) {
            closeDb();
            dbName = name;
        }
        return dbHelper;
    }

    /**
     * Unlike setTag, opens the new database at once when the name changes.
     */
    public static DBHelper resetTag(String tag) {
        String name = String.format(DB_NAME_TEMP, generateTag(tag));
        if (!name.equals(dbName)) {
            closeDb();
            dbName = name;
            dbHelper.initDb(dbName);
        }
        return dbHelper;
    }

    private void initDb(String name) {
        try {
        dbManager = x.getDb(new DbManager.DaoConfig().setDbName(name).setDbVersion(DB_VERSION).setAllowTransaction(true).setTableCreateListener(new DbManager.TableCreateListener() {
            @Override
            public void onTableCreated(DbManager db, TableEntity<?> table) {

            }
        }).setDbUpgradeListener(new DbManager.DbUpgradeListener() {
            @Override
            public void onUpgrade(DbManager db, int oldVersion, int newVersion) {
                // Version changes are handled by discarding the database instead of migrating its
                // tables.
                try {
                    db.dropDb();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }));
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * dbName is cleared only after a successful close; both callers assign the new name right
     * afterwards.
     */
    private static void closeDb() {
        if (dbHelper.dbManager != null) {
            try {
                dbHelper.dbManager.close();
                dbHelper.dbManager = null;
                dbName = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static String generateTag(String tag) {
        return MD5Util.getInstance().getMD5(tag.getBytes());
    }
}
