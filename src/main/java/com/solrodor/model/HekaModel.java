/*
 * Opens and versions the app's SQLite database through ORMLite and hands out one lazily built DAO
 * per entity. A fresh install creates all eight tables in onCreate. An existing database goes
 * through onUpgrade, where each block applies one schema step, so a version 1 database passes
 * through every step in order. Failures in table creation, in upgrade steps or in DAO creation are
 * logged, not thrown, so a caller can get a null DAO back.
 */
package com.solrodor.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class HekaModel extends OrmLiteSqliteOpenHelper {

    private static final String TAG = HekaModel.class.getSimpleName();

    private static final String DATABASE_NAME = "HekaModel.sqlite";
    /**
     * Raising this number makes the helper call onUpgrade with the stored old version, so each new
     * schema change needs a matching if block in onUpgrade.
     */
    private static final int DATABASE_VERSION = 6;

    /**
     * DAO caches, null until their getter first builds them; a failed build leaves the field null,
     * so the next call tries again.
     */
    private Dao<User, Integer> userDao = null;
    private Dao<Attendance, Integer> attendanceDao = null;

    private Dao<Device, Integer> deviceDao = null;
    private Dao<StepsBlock, Integer> stepsBlockDao = null;

    private Dao<Event, Integer> eventDao = null;

    private Dao<Stat, Integer> statDao = null;
    private Dao<Ranking, Integer> rankingDao = null;
    private Dao<PersonalRanking, Integer> personalRankingDao = null;

    public HekaModel(Context context) {
        // The null argument selects SQLite's default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.i(TAG, "Model initialized");
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        // All tables share one try block, so one failure skips the tables after it and only the
        // error is logged.
        try {
            TableUtils.createTable(connectionSource, User.class);
            TableUtils.createTable(connectionSource, Attendance.class);
            TableUtils.createTable(connectionSource, Device.class);
            TableUtils.createTable(connectionSource, StepsBlock.class);
            TableUtils.createTable(connectionSource, Event.class);
            TableUtils.createTable(connectionSource, Stat.class);
            TableUtils.createTable(connectionSource, Ranking.class);
            TableUtils.createTable(connectionSource, PersonalRanking.class);

            Log.i(TAG, "Tables created");
        } catch(SQLException e) {
            Log.e(TAG, "Error creating database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // These are separate ifs, not else-ifs. For example, oldVersion 3 skips the first two
        // blocks and runs the v4, v5 and v6 steps in that order.
        if(oldVersion < 2) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 2");
                // The column name group is quoted because GROUP is an SQL keyword.
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'group' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v2", e);
            }
        }

        if(oldVersion < 3) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 3");
                getDeviceDao().executeRaw("ALTER TABLE 'device' ADD COLUMN 'address' VARCHAR;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v3", e);
            }
        }

        if (oldVersion < 4) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 4");
                // The event table is created before attendance gains event_id, the column that
                // ORMLite uses for the Attendance.event foreign field.
                TableUtils.createTable(connectionSource, Event.class);
                getAttendanceDao().executeRaw("ALTER TABLE 'attendance' ADD COLUMN 'event_id' INTEGER;");
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v4", e);
            }
        }

        if (oldVersion < 5) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 5");
                // These three tables did not exist before v5, so they are created whole rather
                // than altered.
                TableUtils.createTable(connectionSource, Stat.class);
                TableUtils.createTable(connectionSource, Ranking.class);
                TableUtils.createTable(connectionSource, PersonalRanking.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error upgrading the database to v5", e);
            }
        }

        if(oldVersion < 6) {
            try {
                Log.v(TAG, "Upgrading database from version " + oldVersion + " to version 6");
                // Both ALTERs share one try block, so if the first fails the second is skipped.
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'companyName' VARCHAR;");
                getUserDao().executeRaw("ALTER TABLE 'user' ADD COLUMN 'jobTitle' VARCHAR;");
            } catch(SQLException e) {
                Log.e(TAG, "Error upgrading the database to v6", e);
            }
        }
    }

    /**
     * Builds the DAO with getDao on first use and reuses it afterward; every getter below follows
     * this same pattern.
     */
    public Dao<User, Integer> getUserDao() {
        if(userDao == null) {
            try {
                userDao = getDao(User.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        // Null when getDao threw.
        return userDao;
    }

    public Dao<Attendance, Integer> getAttendanceDao() {
        if(attendanceDao == null) {
            try {
                attendanceDao = getDao(Attendance.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return attendanceDao;
    }

    public Dao<Event, Integer> getEventDao() {
        if(eventDao == null) {
            try {
                eventDao = getDao(Event.class);
            } catch(SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return eventDao;
    }

    public Dao<Device, Integer> getDeviceDao() {
        if(deviceDao == null) {
            try {
                deviceDao = getDao(Device.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return deviceDao;
    }

    public Dao<StepsBlock, Integer> getStepsBlockDao() {
        if(stepsBlockDao == null) {
            try {
                stepsBlockDao = getDao(StepsBlock.class);
            } catch (SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return stepsBlockDao;
    }

    public Dao<Stat, Integer> getStatDao() {
        if(statDao == null) {
            try {
                statDao = getDao(Stat.class);
            } catch(SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return statDao;
    }

    public Dao<Ranking, Integer> getRankingDao() {
        if(rankingDao == null) {
            try {
                rankingDao = getDao(Ranking.class);
            } catch(SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return rankingDao;
    }

    public Dao<PersonalRanking, Integer> getPersonalRankingDao() {
        if(personalRankingDao == null) {
            try {
                personalRankingDao = getDao(PersonalRanking.class);
            } catch(SQLException e) {
                Log.e(TAG, "Error creating dao", e);
            }
        }
        return personalRankingDao;
    }
}
