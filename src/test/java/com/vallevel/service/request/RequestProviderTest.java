package com.vallevel.service.request;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.vallevel.service.userdirectory.request.helper.UserDirectoryRequestFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The request provider's upgrade brings an older request database to the current columns; the
 * request manager lets go of a request that its pool cannot take.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RequestProviderTest {

    @Test
    public void upgradesVersion3And4DatabasesToTheCurrentColumns() {
        for (int version : new int[] {3, 4}) {
            SQLiteDatabase db = SQLiteDatabase.create(null);
            // the request table as version 3 left it, and a filecache as version 4 rebuilt it
            db.execSQL("create table request (_id INTEGER PRIMARY KEY AUTOINCREMENT, _operation_id INTEGER, _request_type INTEGER, _request_mode INTEGER, _string_param1 TEXT, _string_param2 TEXT, _string_param3 TEXT, _string_param4 TEXT, _string_param5 TEXT, _integer_param1 INTEGER, _integer_param2 INTEGER, _integer_param3 INTEGER, _long_param1 INTEGER, _long_param2 INTEGER, _bundle_param BLOB, _status INTEGER, _response_value TEXT, _error_type INTEGER, _created INTEGER, _uploaded_size INTEGER);");
            db.execSQL("create table filecache (_id INTEGER PRIMARY KEY, _url TEXT, _guid TEXT, _status INTEGER, _type INTEGER default '-1', _typeSize INTEGER, _data TEXT, _last_access_date INTEGER);");

            new RequestProvider().onUpgrade(db, version, RequestProvider.PROVIDER_VERSION);

            Cursor cursor = db.rawQuery("SELECT * FROM request", null);
            assertTrue("from version " + version, Arrays.asList(cursor.getColumnNames()).contains("_request_factory"));
            cursor.close();
            db.close();
        }
    }

    @Test
    public void aRequestThePoolCannotTakeLeavesItsOperationFree() throws Exception {
        RequestManager manager = new RequestManager();
        manager._context = RuntimeEnvironment.getApplication();
        // a pool of one busy worker whose 50-slot queue is full
        CountDownLatch busy = new CountDownLatch(1);
        manager._defaultRequestPool = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, manager._worksDefaultQueue, manager._executionHandler);
        for (int i = 0; i <= 50; i++) {
            manager._defaultRequestPool.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                }
            });
        }
        // a stored request handed back, as the retry controller does
        TRequestData data = new TRequestData();
        data.DatabaseId = 1;
        data.OperationId = 7;
        data.RequestFactory = UserDirectoryRequestFactory.class.getName();
        data.RequestType = UserDirectoryRequestFactory.REQUEST_TYPE_GET_SUMMARY;
        manager.new RequestManagerShareObject(RequestManager.REQUEST_SHARE_OBJECT, manager)
                .addRequest(new Intent().putExtra("_request_data", data));

        assertTrue("the rejected operation stays ongoing", manager._ongoingOperations.indexOfKey(7) < 0);
        busy.countDown();
        manager._defaultRequestPool.shutdown();
    }
}
