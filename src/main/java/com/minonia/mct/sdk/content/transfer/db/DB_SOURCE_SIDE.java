/*
 * Opens the source-side file my_inventory.db through DBHelper and stores the context, helper and
 * opened database in fields inherited from DB. The database is writable unless false is passed.
 */
package com.minonia.mct.sdk.content.transfer.db;

import android.content.Context;

import com.minonia.mct.sdk.Mct;

/**
 * 
 * Database operations for SOURCE side
 *
 */

public class DB_SOURCE_SIDE extends DB {

    private static final String TAG = "MctDB-SourceSide";

    public DB_SOURCE_SIDE(Context ctx) {
        this(ctx,true);
    }
    
    public DB_SOURCE_SIDE(Context ctx, boolean write) {
        super();

        this.context = ctx;
        helper = new DBHelper(context, DBHelper.DB_NAME_SOURCE); 
        // Opening here is what makes DBHelper run onCreate or onUpgrade when needed.
        db = write ? helper.getWritableDatabase() :
                     helper.getReadableDatabase() ;
        Mct.getInstance().getLog().d(TAG, "DBHelper() SOURCE created helper object="+helper+", dbname="+helper.getDatabaseName());
    }

}
