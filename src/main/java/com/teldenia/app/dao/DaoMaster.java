/*
 * Ties greenDAO's schema version to HistDataDao. The helper creates the table, or recreates it, on
 * the SQLite database. A DaoMaster built on that open database registers the DAO, so every session
 * takes its config from daoConfigMap.
 */
package com.teldenia.app.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * greenDAO's master of the HIST_DATA schema: it opens the database and hands out sessions.
 */
public class DaoMaster extends AbstractDaoMaster {
	/**
	 * Passed to both SQLiteOpenHelper and AbstractDaoMaster. Raising it makes onUpgrade run on
	 * existing databases, which drops every stored row.
	 */
	public static final int SCHEMA_VERSION = 1;

	/** Creates HistDataDao's table; an upgrade drops and creates it again. */
	public static class DevOpenHelper extends SQLiteOpenHelper {
		public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
			super(context, name, factory, SCHEMA_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// false issues the CREATE without IF NOT EXISTS.
			HistDataDao.createTable(db, false);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// true adds IF EXISTS, so the drop does not fail when the table is missing.
			HistDataDao.dropTable(db, true);
			onCreate(db);
		}
	}

	public DaoMaster(SQLiteDatabase db) {
		super(db, SCHEMA_VERSION);
		registerDaoClass(HistDataDao.class);
	}

	public DaoSession newSession() {
		// With session scope, entities loaded through this session are cached by key within it.
		return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
	}

	@Override
	public DaoSession newSession(IdentityScopeType type) {
		return new DaoSession(db, type, daoConfigMap);
	}
}
