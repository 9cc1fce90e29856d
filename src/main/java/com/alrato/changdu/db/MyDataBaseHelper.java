/*
 * Opens one local SQLite database through an ORMLite-based helper and hands out a single shared
 * instance of it. The base class is given the database name, the schema version and the entity
 * classes listed in addTables, which become the tables. init must be called with a Context before
 * the first getSingleton call, because that first call builds the instance from the stored
 * Context.
 */
package com.alrato.changdu.db;

import android.content.Context;

import com.alrato.changdu.core.model.record.BusInfoDownload;
import com.alrato.changdu.core.model.record.BusLineInfo;
import com.alrato.changdu.core.model.record.BuyTicketRecord;
import com.alrato.changdu.core.model.record.MsgErrorCode;
import com.alrato.changdu.core.model.record.RechargeRecord;
import com.alrato.changdu.core.model.record.StationInfo;

import java.util.ArrayList;
import java.util.List;

import person.hbl.ormlitelibrary.helper.BaseDatabaseHelper;

/**
 * 本地数据库映射
 */

public class MyDataBaseHelper extends BaseDatabaseHelper {

    private static final String DATABASE_NAME = "bjgjqrcode.db";

    private static final int DATABASE_VERSION = 15;

    /**
     * Set by init and read only when the singleton is first built; calling init again after that
     * has no effect on the existing instance.
     */
    private static Context context;
    /**
     * volatile makes a fully constructed instance visible to other threads in the double-checked
     * locking below, without each caller having to take the lock.
     */
    private volatile static MyDataBaseHelper singleton = null;

    /**
     * 使用时需要预先初始化
     * @param c context
     */
    public static void init(Context c){
        context = c;
    }

    /**
     * 需先调用init初始化
     * @return db singleton
     */
    public static MyDataBaseHelper getSingleton() {
        if (singleton == null) {
            synchronized (MyDataBaseHelper.class) {
                if (singleton == null) {
                    // Only the first creation checks for a missing context; once the singleton
                    // exists, the context is never checked again.
                    if(context == null)throw new IllegalStateException("请先初始化");
                    singleton = new MyDataBaseHelper(context);
                }
            }
        }
        return singleton;
    }

    /**
     * 构造函数私有化
     */
    private MyDataBaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public List<Class> addTables() {
        // Six entity classes are registered; an entity class that is not added here gets no table.
        ArrayList<Class> classes = new ArrayList<>();
        //add class here
        classes.add(RechargeRecord.class);
        classes.add(MsgErrorCode.class);
        classes.add(BusLineInfo.class);
        classes.add(StationInfo.class);
        classes.add(BuyTicketRecord.class);
        classes.add(BusInfoDownload.class);
        return classes;
    }
}
