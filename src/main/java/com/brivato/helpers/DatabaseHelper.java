/*
 * ORMLite-backed SQLite store for tags, notifications and worlds, reached through one lazily
 * created instance. getInstance builds the helper and fills three static DAO fields, which every
 * save, query and delete method then uses directly, so those methods need getInstance to have run
 * first. Database errors are printed and swallowed: writes just don't happen, and queries return
 * null, false or the default noted on each method. close clears the instance and the DAOs, so the
 * next getInstance opens everything again.
 */
package com.brivato.helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.brivato.model.NotificationData;
import com.brivato.model.TagDetail;
import com.brivato.model.World;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    /**
     * Holds the shared helper; set by getInstance and reset to null by close.
     */
    public static DatabaseHelper instance = null;

    // name of the database file
    private static final String DATABASE_NAME = "app.db";

    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 2;

    // the DAO object we use to access the TagDetail table
    private static Dao<TagDetail, Integer> tagDetailDao = null;

    // the DAO object we use to access the NotificationData table
    private static Dao<NotificationData, Integer> notificationDao = null;

    //the DAO object we use to access the World table
    private static Dao<World, Integer> worldDao = null;

    /**
     * A helper built directly leaves the static DAOs as they are; getInstance is the path that
     * fills them.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {
        // The context from the first call is the one kept, and later calls ignore their argument.
        // If fetching a DAO fails, the helper is still returned, with that DAO left null.
        if (instance == null) {
            instance = new DatabaseHelper(context);
            try {
                tagDetailDao = instance.getTagDetailDao();
                notificationDao = instance.getNotificationDao();
                worldDao = instance.getWorldDao();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        return instance;
    }

    /**
     * This is called when the database is first created. Creates the tables
     * that store the data.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onCreate");
            // createTableIfNotExists lets onUpgrade call this again without failing on tables that
            // already exist.
            TableUtils.createTableIfNotExists(connectionSource, TagDetail.class);
            TableUtils.createTableIfNotExists(connectionSource, NotificationData.class);
            TableUtils.createTableIfNotExists(connectionSource, World.class);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * This is called when your application is upgraded and it has a higher version number. This allows you to adjust
     * the various data to match the new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // Only the TagDetail table is dropped, with true telling ORMLite to ignore errors. The
            // onCreate call then recreates it, while NotificationData and World rows are kept
            // because their tables still exist.
            TableUtils.dropTable(connectionSource, TagDetail.class, true);
            // after we drop the old databases, we create the new ones
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the Database Access Object (DAO) for the TagDetail class. It will
     * create it or just give the cached value.
     */
    public Dao<TagDetail, Integer> getTagDetailDao() throws SQLException {
        // getDao runs only while the static field is null; after that the cached DAO is shared by
        // every caller.
        if (tagDetailDao == null) {
            tagDetailDao = getDao(TagDetail.class);
        }

        return tagDetailDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the NotificationData class. It will
     * create it or just give the cached value.
     */
    public Dao<NotificationData, Integer> getNotificationDao() throws SQLException {
        if (notificationDao == null) {
            notificationDao = getDao(NotificationData.class);
        }

        return notificationDao;
    }

    /**
     * Returns the Database Access Object (DAO) for the World class. It will
     * create it or just give the cached value.
     */
    public Dao<World, Integer> getWorldDao() throws SQLException {
        if (worldDao == null) {
            worldDao = getDao(World.class);
        }

        return worldDao;
    }

    /**
     * Close the helper and reset the DAOs and the instance to null, so getInstance opens it anew
     */
    @Override
    public void close() {
        // Clearing the statics after the superclass closes makes the next getInstance build a new
        // helper and fetch fresh DAOs.
        super.close();
        tagDetailDao = null;
        notificationDao = null;
        worldDao = null;
        instance = null;
    }

    public void saveTagDetail(TagDetail tag) {
        try {
            // createOrUpdate inserts when no row has this tag's id and updates that row otherwise.
            tagDetailDao.createOrUpdate(tag);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void setTagPreferred(TagDetail tag) {
        try {
            UpdateBuilder<TagDetail, Integer> updateBuilder = tagDetailDao.updateBuilder();
            // Only the row with this id changes, and only its preferred column; SelectArg binds
            // the value as a query parameter.
            updateBuilder.where().eq("id", tag.id);
            updateBuilder.updateColumnValue("preferred", new SelectArg(tag.preferred));
            tagDetailDao.update(updateBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearPreferredTags() {
        try {
            UpdateBuilder<TagDetail, Integer> updateBuilder = tagDetailDao.updateBuilder();
            // No where clause, so every tag row gets preferred set to false.
            updateBuilder.updateColumnValue("preferred", new SelectArg(false));
            tagDetailDao.update(updateBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public ArrayList<TagDetail> getAllTags() {
        ArrayList<TagDetail> send = null;
        try {
            // Sorted by name ignoring ASCII case, so "apple" comes before "Banana". Stays null if
            // the query fails.
            send = (ArrayList<TagDetail>) tagDetailDao.queryBuilder().orderByRaw("name COLLATE NOCASE").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return send;
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public ArrayList<TagDetail> getPreferredTags() {
        ArrayList<TagDetail> send = null;
        try {
            // Same order as getAllTags, limited to rows whose preferred column matches true; null
            // on failure.
            send = (ArrayList<TagDetail>) tagDetailDao.queryBuilder().orderByRaw("name COLLATE NOCASE").where().like("preferred", true).query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return send;
    }

    public boolean hasPreferredTags() {
        // Starts true and turns false when no preferred row exists or when the query fails.
        boolean send = true;
        try {
            List<TagDetail> list = tagDetailDao.queryBuilder().where().eq("preferred", true).query();
            if (list.size() <= 0)
                send = false;
        } catch (SQLException e) {
            e.printStackTrace();
            send = false;
        }
        return send;
    }

    public boolean hasTag(String id) {
        try {
            // LIKE with no wildcard acts as an equality test, except that SQLite's LIKE ignores
            // ASCII case and treats % and _ in the id as wildcards.
            List<TagDetail> list = tagDetailDao.queryBuilder().where().like("id", id).query();
            if (list.size() != 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void saveNotification(NotificationData data) {
        try {
            notificationDao.createOrUpdate(data);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void markNotificationRead(NotificationData data) {
        try {
            UpdateBuilder<NotificationData, Integer> updateBuilder = notificationDao.updateBuilder();
            updateBuilder.where().eq("id", data.id);
            // Only the row with this notification's id is marked read.
            updateBuilder.updateColumnValue("isRead", new SelectArg(true));
            notificationDao.update(updateBuilder.prepare());
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings({"unchecked", "ConstantConditions"})
    public ArrayList<NotificationData> getNotifications() {
        ArrayList<NotificationData> send = null;
        try {
            // Every notification, in the order the database returns them, or null on failure.
            send = (ArrayList<NotificationData>) notificationDao.queryBuilder().query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return send;
    }

    public boolean hasNotification(String id) {
        try {
            List<NotificationData> list = notificationDao.queryBuilder().where().like("id", id).query();
            if (list.size() != 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void saveWorlds(ArrayList<World> worldArrayList) {
        // Each world is saved on its own. A failure is printed and the loop moves on to the next
        // world, so some may be saved and others not.
        for (World w : worldArrayList) {
            try {
                worldDao.createOrUpdate(w);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    public void saveWorld(World world) {
        try {
            worldDao.createOrUpdate(world);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public boolean isWorldTableEmpty() {
        // Defaults to false, so a failed query reports the table as not empty.
        boolean send = false;
        try {
            List<World> list = worldDao.queryBuilder().query();
            if (list.size() <= 0)
                send = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return send;
    }

    public boolean hasWorld(String id) {
        try {
            List<World> list = worldDao.queryBuilder().where().like("id", id).query();
            if (list.size() != 0)
                return true;
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    public void deleteAllWorlds() {
        // A delete with no where clause removes every world row.
        DeleteBuilder<World, Integer> deleteBuilder = worldDao.deleteBuilder();
        try {
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void deleteWorld(String id) {
        DeleteBuilder<World, Integer> deleteBuilder = worldDao.deleteBuilder();
        try {
            // Rows are matched by LIKE on id, with the same matching rules as hasTag.
            deleteBuilder.where().like("id", id);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void clearAllTables() {
        try {
            // Only tags and notifications are cleared, and saved worlds stay. The tables
            // themselves remain, just emptied.
            TableUtils.clearTable(connectionSource, TagDetail.class);
            TableUtils.clearTable(connectionSource, NotificationData.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
