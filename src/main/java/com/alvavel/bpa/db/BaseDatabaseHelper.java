/*
 * Opens the app's SQLite database through ORMLite and hands out cached DAOs for the mail,
 * attachment and skin beans. The constructor passes a fixed file name, version 1 and a
 * table-config resource. onCreate builds the three tables and fills the DAO caches; onUpgrade
 * drops all three tables and calls onCreate, so stored rows are discarded. Each getter creates its
 * DAO on first call and returns the cached one afterwards, and close clears the runtime-exception
 * DAO fields before closing the helper.
 */
package com.alvavel.bpa.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.alvavel.bpa.system.logs.MyLogger;
import com.alvavel.oaclient.R;
import com.alvavel.oaclient.bean.Attach;
import com.alvavel.oaclient.bean.MailDb;
import com.alvavel.oaclient.bean.SkinDb;

import java.sql.SQLException;

public class BaseDatabaseHelper extends OrmLiteSqliteOpenHelper {

	private final static String DATABASE_NAME = "yimioa.db";
	/**
	 * Raising this value makes the next open run onUpgrade, which wipes all three tables.
	 */
	private final static int DATABASE_VERSION = 1;
	private Dao<MailDb, Long> mailDao = null;
	private Dao<Attach, Long> mailAttachDao = null;
	private Dao<SkinDb, String> skinDao = null;
	private RuntimeExceptionDao<SkinDb, String> skinRuntimeDao = null;
	private RuntimeExceptionDao<MailDb, Long> userRuntimeDao = null;
	private RuntimeExceptionDao<Attach, Long> mailAttachRuntimeDao = null;
	/**
	 * 数据库构造方法
	 */
	public BaseDatabaseHelper(Context context) {
		// The raw resource supplies ORMLite's precomputed table configuration for the bean
		// classes.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}
	@Override
	public void onCreate(SQLiteDatabase database,
			ConnectionSource connectionSource) {
		try {
			// Runs only when the database has no schema yet; any SQLException is logged and
			// rethrown unchecked, which aborts opening the database.
			TableUtils.createTable(connectionSource, MailDb.class);
			TableUtils.createTable(connectionSource, Attach.class);
			TableUtils.createTable(connectionSource, SkinDb.class);
			// Fills every DAO cache right after the tables exist, so later getter calls return
			// these instances.
			mailDao = getMailDao();
			mailAttachDao = getMailAttachDao();
			userRuntimeDao =getMailDataDao();
			mailAttachRuntimeDao = getMailAttachRuntimeDao();
			skinDao = getSkinDao();
			skinRuntimeDao = getSkinRuntimeDao();
		} catch (SQLException e) {
			MyLogger.getLogger(BaseDatabaseHelper.class.getName()).e(
					"Can't create database", e);
			throw new RuntimeException(e);
		}
	}
	@Override
	public ConnectionSource getConnectionSource() {
		return super.getConnectionSource();
	}
	@Override
	public void onUpgrade(SQLiteDatabase database,
			ConnectionSource connectionSource, int i, int i2) {
		try {
			Log.i(BaseDatabaseHelper.class.getName(), "onUpgrade");
			// The true argument ignores errors, so a table that is already missing does not stop
			// the drop.
			TableUtils.dropTable(connectionSource, MailDb.class, true);
			TableUtils.dropTable(connectionSource, SkinDb.class, true);
			TableUtils.dropTable(connectionSource, Attach.class, true);
			// Rebuilds the schema by calling onCreate directly; no rows are migrated.
			onCreate(database, connectionSource);
		} catch (SQLException e) {
			Log.e(BaseDatabaseHelper.class.getName(), "Can't drop databases", e);
			throw new RuntimeException(e);
		}
	}
	/**
	 * The public getters follow the same pattern: create the DAO from the helper on the first
	 * call, then return the cached field.
	 */
	public Dao<Attach, Long> getMailAttachDao() throws SQLException {
		if (mailAttachDao == null) {
			mailAttachDao = getDao(Attach.class);
		}
		return mailAttachDao;
	}
	public RuntimeExceptionDao<Attach, Long> getMailAttachRuntimeDao() {
		if (mailAttachRuntimeDao == null) {
			mailAttachRuntimeDao = getRuntimeExceptionDao(Attach.class);
		}
		return mailAttachRuntimeDao;
	}
	/**
	 * Private, so outside code reaches MailDb only through the runtime-exception DAO from
	 * getMailDataDao.
	 */
	private Dao<MailDb, Long> getMailDao() throws SQLException {
		if (mailDao == null) {
			mailDao = getDao(MailDb.class);
		}
		return mailDao;
	}
	/**
	 * Returns the MailDb runtime DAO, cached in the field named userRuntimeDao.
	 */
	public RuntimeExceptionDao<MailDb, Long> getMailDataDao() {
		if (userRuntimeDao == null) {
			userRuntimeDao = getRuntimeExceptionDao(MailDb.class);
		}
		return userRuntimeDao;
	}
	public RuntimeExceptionDao<SkinDb, String> getSkinRuntimeDao() {
		if (skinRuntimeDao == null) {
			skinRuntimeDao = getRuntimeExceptionDao(SkinDb.class);
		}
		return skinRuntimeDao;
	}
	public Dao<SkinDb, String> getSkinDao() throws SQLException {
		if (skinDao == null) {
			skinDao = getDao(SkinDb.class);
		}
		return skinDao;
	}
	/**
	 * 关闭dao
	 */
	@Override
	public void close() {
		// Only the three runtime-exception DAOs are cleared; the checked Dao fields stay cached
		// after close.
		userRuntimeDao = null;
		skinRuntimeDao = null;
		mailAttachRuntimeDao=null;
		super.close();
	}

}
