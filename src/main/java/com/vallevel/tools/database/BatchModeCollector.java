package com.vallevel.tools.database;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.vallevel.app.CoreConfig;
import com.vallevel.sync.client.engine.engineclient.IBatchModeCollector;
import com.vallevel.tools.systrace.SqlTools;
import com.vallevel.tools.systrace.StackTools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gathers provider operations grouped into sets and applies them in chunks of just over
 * BATCH_MODE_MAX_OPS. Inserted sets receive negative virtual ids, which are mapped to the
 * provider's ids after a flush. Not usable after commit().
 */
public class BatchModeCollector implements IBatchModeCollector {
  
  private static final String TAG = "BatchModeCollector - ";
  private static final boolean LOCAL_DEBUG = CoreConfig.DEBUG && false;
  
  private static final int INVALID_INDEX = -1;
  /**
   * Placeholder for a virtual id whose real id is not known yet.
   */
  private static final String EMPTY_ID = "empty";
  private static final int INVALID_VIRTUAL_ID = -1;
  /**
   * A flush happens only once the list holds more than this many ops, so one batch can hold 401
   * ops plus whatever the last set added.
   */
  private static final int BATCH_MODE_MAX_OPS = 400;
  private static final int COMMAND_FAILED = 500;
  
  private enum OpType {TYPE_INSERT, TYPE_UPDATE, TYPE_DELETE}
  
  private Context _context;
  private String _authority;
  
  /** list of ops for applyBatch */
  private ArrayList<ContentProviderOperation> _ops;
  /** map Uri -> list of ContentValues for bulk operations. */
  private Map<Uri, List<ContentValues>> _bulkValues;
  private BatchModeResult _results;
  private int _startSetIndex;
  /** decreasing id for inserted set (no server id) */
  private int _virtualId;
  /** map op index -> setId */
  private SparseArray<String> _setIds;
  
  public BatchModeCollector(Context androidContext, String authority) {
    _context = androidContext;
    _authority = authority;
    _ops = new ArrayList<ContentProviderOperation>();
    _bulkValues = new HashMap<Uri, List<ContentValues>>();
    _results = new BatchModeResult();
    _virtualId = INVALID_VIRTUAL_ID;
    _setIds = new SparseArray<String>();
    _startSetIndex = INVALID_INDEX;
  }

  
/***************************************************************************************************************
 * IBatchModeCollector
 ***************************************************************************************************************/
  @Override
  public int startSet(String setId) {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "startSet, with setId=" + setId);
    }
    int operationPosition = startSet();
    // The set id is keyed by the index of the set's first op, which is also the index of its
    // result after applyBatch.
    _setIds.put(_startSetIndex, setId);
    return operationPosition;
  }

  @Override
  public int startSet() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "startSet");
    }
    _startSetIndex = _ops.size();
    return _startSetIndex;
  }

  @Override
  public int getNextOperationPosition() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "getNextOperationPosition");
    }
    return _ops.size();
  }
  
  @Override
  public void endSet() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "endSet");
    }
    // No op was added since startSet, so the id is dropped. Otherwise it would map to the next
    // set's first op, or to no result at all.
    if (_startSetIndex == _ops.size()) {
      // empty set detected, remove it from collector so the result won't see it.
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "endSet" + ": empty set detected.");
      }
      _setIds.delete(_startSetIndex);
    }
    _startSetIndex = INVALID_INDEX;
    // Flushing only at set boundaries keeps a set from being split across two batches, so back
    // references inside a set stay valid.
    if (_ops.size() > BATCH_MODE_MAX_OPS) {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "endSet: flush batch list");
      }
      flushOps();
    }
  }
  
  @Override
  public int addInsert(ContentProviderOperation op) {
    return add(op, OpType.TYPE_INSERT);
  }
  
  @Override
  public void addInsert(Uri uri, ContentValues value) {
    // add to the list relative to this uri (bulk insert by uri)
    List<ContentValues> list = _bulkValues.get(uri);
    if (list == null) {
      list = new ArrayList<ContentValues>();
      _bulkValues.put(uri, list);
    }
    list.add(value);
  }
  
  @Override
  public void addUpdate(ContentProviderOperation op) {
    add(op, OpType.TYPE_UPDATE);
  }
  
  @Override
  public void addDelete(ContentProviderOperation op) {
    add(op, OpType.TYPE_DELETE);
  }
  
  /**
   * Outside a set, a full list is flushed before the op is added. Inside a set, flushing waits for
   * endSet.
   */
  private int add(ContentProviderOperation op, OpType type) {
    if (_startSetIndex == INVALID_INDEX && _ops.size() > BATCH_MODE_MAX_OPS) {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "add: flush batch list");
      }
      // not in startSet() > endSet() and max operation reached.
      flushOps();
    }
    
    int virtualId = INVALID_VIRTUAL_ID;
    if (_startSetIndex != INVALID_INDEX) {
      // we are performing grouped op. need to care about the setId.
      String setId = _setIds.get(_startSetIndex);
      if (setId == null) {
        // the setId has not been given in startSet(String).
        // if the set is still empty, try to deduce setId from its first operation.
        if (_startSetIndex == _ops.size()) {
          if (type == OpType.TYPE_INSERT) {
            // we build a "false" server id for the new set.
            virtualId = --_virtualId;
            setId = String.valueOf(virtualId);
            // add this set id to the list of virtual ids.
            if (_results.mapVirtualIds == null) {
              // allocate memory regarding max ops
              _results.mapVirtualIds = new HashMap<String, String>(BATCH_MODE_MAX_OPS);
            }
            _results.mapVirtualIds.put(setId, EMPTY_ID);
          } else {
            // for update/delete assume the set has already been resolved, it is the last segment of the uri.
            setId = op.getUri().getLastPathSegment();
          }
        } else {
          // the set already has operations but no setId. throw exception.
          Log.e(CoreConfig.TAG_APP, TAG + "add: set doesn't have id.");
          throw new IllegalAccessError(TAG + "add: set doesn't have id.");
        }
      }
      _setIds.put(_startSetIndex, setId);
    }
    
    // either not in a set or we just generated the setId for this new empty set.
    _ops.add(op);
    
    return virtualId;
  }
  
  /**
   * Applies the collected operations with a single applyBatch call.
   * On success, the virtual ids of inserted sets are resolved with the ids returned by the provider.
   * On failure, every set of the batch is reported as failed in the results.
   */
  public void flushOps() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "flushOps: # of ops = " + _ops.size() + " for authority " + _authority);
    }
    try {
      if (CoreConfig.CALLS_SQL_DEBUG) {
        SqlTools.logCall(TAG, "flushOps applyBatch", StackTools.caller());
      }
      // The list is handed over as is, so the result index equals the op index, and _setIds keys
      // point at each set's first result.
      ContentProviderResult[] resultsArray = _context.getContentResolver().applyBatch(_authority, _ops);
      if (resultsArray != null && resultsArray.length == _ops.size()) {
        if (LOCAL_DEBUG) {
          Log.d(CoreConfig.TAG_APP, TAG + "flushOps: flush entirely succeeded.");
        }
        if (_results.mapVirtualIds != null) {
          if (_setIds != null) {
            for (int i = 0; i < _setIds.size(); i++) {
              int index = _setIds.keyAt(i);
              String setId = _setIds.valueAt(i);
              if (_results.mapVirtualIds.containsKey(setId)) {
                    // The first op of a virtual set is its insert, so the new row id is the last
                    // segment of that result's URI.
                    Uri uri1 = resultsArray[index].uri;
                    String lastSeg = uri1.getLastPathSegment();
                    _results.mapVirtualIds.put(setId, lastSeg);
              }
            }
          }

        }
      }
    } catch (Exception e) {
      Log.e(CoreConfig.TAG_APP, TAG + "flushOps: Exception while applying batch.", e);
      if (_results.cmdErrors == null) {
        _results.cmdErrors = new HashMap<String, Integer>(_ops.size());
      }
      String setId = null;
      // Walking every op index carries the last set id forward, so each op is assigned to the set
      // it belongs to. Ops before the first set map to null. Each set is recorded once as failed.
      for (int i = 0; i < _ops.size(); i++) {
        setId = _setIds.get(i, setId);
        if (!_results.cmdErrors.containsKey(setId)) {
          _results.cmdErrors.put(setId, COMMAND_FAILED);
        }
      }
    }
    // Set ids and ops are cleared whether the batch succeeded or failed.
    _setIds.clear();
    _ops.clear();
  }
  
  private void flushBulks() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "flushBulks: # of bulks = " + _bulkValues.size());
    }
    if (_bulkValues.size() > 0) {
      for (Map.Entry<Uri, List<ContentValues>> entry : _bulkValues.entrySet()) {
        List<ContentValues> list = entry.getValue();
        ContentValues[] bulkInsertValues = new ContentValues[list.size()];
        list.toArray(bulkInsertValues);
        // The list is emptied before bulkInsert, so values are not sent again if the insert
        // throws.
        list.clear();
        if (LOCAL_DEBUG) {
          Log.d(CoreConfig.TAG_APP, TAG + "flushOps: bulk size = " + bulkInsertValues.length + " for URI " + entry.getKey());
        }
        if (CoreConfig.CALLS_SQL_DEBUG) {
          SqlTools.logCall(TAG, "flushBulks bulkInsert", StackTools.caller());
        }
        int nbInserted = _context.getContentResolver().bulkInsert(entry.getKey(), bulkInsertValues);
        if (LOCAL_DEBUG) {
          Log.d(CoreConfig.TAG_APP, TAG + "flushOps: # of successfully inserted = " + nbInserted);
        }
      }
     // clear bulk values
      _bulkValues.clear();
    }
  }
  
  @Override
  public BatchModeResult commit() {
    if (LOCAL_DEBUG) {
      Log.d(CoreConfig.TAG_APP, TAG + "commit.");
    }
    _startSetIndex = INVALID_INDEX;
    if (_bulkValues.size() > 0) {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "commit: flush bulks.");
      }
      flushBulks();
    }
    if (_ops.size() > 0) {
      if (LOCAL_DEBUG) {
        Log.d(CoreConfig.TAG_APP, TAG + "commit: flush ops.");
      }
      flushOps();
    }
    _bulkValues = null;
    _ops = null;
    return _results;
  }

}
