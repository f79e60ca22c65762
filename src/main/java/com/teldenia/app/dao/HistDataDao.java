/*
 * Maps HistData to the HIST_DATA SQLite table through greenDAO. Properties lists the eight columns
 * with their ordinal, Java type and column name. The createTable column order, the bind positions
 * in bindValues and the cursor offsets in both readEntity methods must all follow that same order.
 * Inserts copy the new SQLite row id into the entity as its nullable Long key.
 */
package com.teldenia.app.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/** 
 * DAO for table "HIST_DATA".
*/
public class HistDataDao extends AbstractDao<HistData, Long> {

    public static final String TABLENAME = "HIST_DATA";

    /**
     * Properties of entity HistData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property holds the ordinal, Java type, property name, primary-key flag and column
         * name. Only Id is the key, stored in the _id column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Datausertime = new Property(1, Long.class, "datausertime", false, "DATAUSERTIME");
        public final static Property Datastep = new Property(2, Integer.class, "datastep", false, "DATASTEP");
        public final static Property Datasleep = new Property(3, Integer.class, "datasleep", false, "DATASLEEP");
        public final static Property Datautral = new Property(4, Integer.class, "datautral", false, "DATAUTRAL");
        public final static Property Datatemperature = new Property(5, Integer.class, "datatemperature", false, "DATATEMPERATURE");
        public final static Property Datacalorie = new Property(6, Integer.class, "datacalorie", false, "DATACALORIE");
        public final static Property Dataflag = new Property(7, Integer.class, "dataflag", false, "DATAFLAG");
    };


    public HistDataDao(DaoConfig config) {
        super(config);
    }
    
    public HistDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement reads CREATE TABLE IF NOT EXISTS 'HIST_DATA' (...),
        // so running it on an existing database does nothing instead of failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'HIST_DATA' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'DATAUSERTIME' INTEGER," + // 1: datausertime
                "'DATASTEP' INTEGER," + // 2: datastep
                "'DATASLEEP' INTEGER," + // 3: datasleep
                "'DATAUTRAL' INTEGER," + // 4: datautral
                "'DATATEMPERATURE' INTEGER," + // 5: datatemperature
                "'DATACALORIE' INTEGER," + // 6: datacalorie
                "'DATAFLAG' INTEGER);"); // 7: dataflag
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        // With ifExists true, dropping a table that is not there is a no-op rather than an SQLite
        // error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'HIST_DATA'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, HistData entity) {
        // Clearing first means every field skipped below as null is written as SQL NULL, not a
        // value left from an earlier binding of the same statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // Bind positions start at 1, one more than the Property ordinal. A null id stays
            // unbound, so the INTEGER PRIMARY KEY column gets a new row id from SQLite.
            stmt.bindLong(1, id);
        }
 
        Long datausertime = entity.getDatausertime();
        if (datausertime != null) {
            stmt.bindLong(2, datausertime);
        }
 
        Integer datastep = entity.getDatastep();
        if (datastep != null) {
            // getDatastep checks FAKE_DATA, so in fake mode a random count is stored instead of
            // the field's value.
            stmt.bindLong(3, datastep);
        }
 
        Integer datasleep = entity.getDatasleep();
        if (datasleep != null) {
            stmt.bindLong(4, datasleep);
        }
 
        Integer datautral = entity.getDatautral();
        if (datautral != null) {
            stmt.bindLong(5, datautral);
        }
 
        Integer datatemperature = entity.getDatatemperature();
        if (datatemperature != null) {
            stmt.bindLong(6, datatemperature);
        }
 
        Integer datacalorie = entity.getDatacalorie();
        if (datacalorie != null) {
            stmt.bindLong(7, datacalorie);
        }
 
        Integer dataflag = entity.getDataflag();
        if (dataflag != null) {
            stmt.bindLong(8, dataflag);
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, which starts at offset. A NULL _id
        // gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public HistData readEntity(Cursor cursor, int offset) {
        // Offsets follow the Property ordinals; for example, offset + 5 is DATATEMPERATURE.
        // Checking isNull first keeps SQL NULL as null instead of reading a number.
        HistData entity = new HistData( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1), // datausertime
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // datastep
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // datasleep
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // datautral
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // datatemperature
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // datacalorie
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7) // dataflag
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, HistData entity, int offset) {
        // Refills an existing entity in place, in the same column order, overwriting every field,
        // including fields that are NULL in the row.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setDatausertime(cursor.isNull(offset + 1) ? null : cursor.getLong(offset + 1));
        entity.setDatastep(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setDatasleep(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setDatautral(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setDatatemperature(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setDatacalorie(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setDataflag(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(HistData entity, long rowId) {
        // Copies the SQLite row id into the entity, so later updates and deletes through this
        // entity address that row.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(HistData entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        // Returning true lets the base class update existing rows for this entity.
        return true;
    }
    
}
