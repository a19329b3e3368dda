/*
 * Opens the target-side file collection.db, the same file DBHelper's default constructor uses. It
 * stores the context, helper and opened database in fields inherited from DB, writable unless
 * false is passed.
 */
package com.minonia.mct.sdk.content.transfer.db;

import android.content.Context;

import com.minonia.mct.sdk.Mct;

/**
 * 
 * Database operations for TARGET side
 *
 */

public class DB_TARGET_SIDE extends DB {

    private static final String TAG = "MctDB-TargetSide";

    public DB_TARGET_SIDE(Context ctx) {
        this(ctx,true);
    }
    
    public DB_TARGET_SIDE(Context ctx, boolean write) {
        super();

        this.context = ctx;
        helper = new DBHelper(context, DBHelper.DB_NAME_TARGET); 
        // Opening here is what makes DBHelper run onCreate or onUpgrade when needed.
        db = write ? helper.getWritableDatabase() :
                     helper.getReadableDatabase() ;
        Mct.getInstance().getLog().d(TAG, "DBHelper() TARGET created helper object="+helper+", dbname="+helper.getDatabaseName());

    }

}
