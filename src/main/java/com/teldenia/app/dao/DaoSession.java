/*
 * Holds the greenDAO session for the HIST_DATA table. The constructor clones the shared table
 * config, so this session gets its own identity scope of the requested type. It then builds the
 * HistDataDao on that config and registers it for HistData.
 */
package com.teldenia.app.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig histDataDaoConfig;

    private final HistDataDao histDataDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        histDataDaoConfig = daoConfigMap.get(HistDataDao.class).clone();
        histDataDaoConfig.initIdentityScope(type);

        histDataDao = new HistDataDao(histDataDaoConfig, this);

        registerDao(HistData.class, histDataDao);
    }
    
    /**
     * Empties this session's identity scope, so later loads read rows from the database instead of
     * returning entities already held in memory.
     */
    public void clear() {
        histDataDaoConfig.getIdentityScope().clear();
    }

    public HistDataDao getHistDataDao() {
        return histDataDao;
    }

}
