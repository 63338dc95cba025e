/*
 * Reads and writes rows of tbl_transaction through Room's SQLite layer, implementing
 * TransactionDao. Insert and update reuse two shared statements set up in the constructor, bind
 * each string argument (null becomes SQL NULL), and run inside their own write transaction. Delete
 * builds a fresh statement on each call, with one placeholder per id. listAll returns LiveData
 * that Room reruns whenever tbl_transaction changes, while select runs once on the calling thread.
 * Both reads map cursor columns, found by name, into Transaction objects.
 */
package com.nornerio.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class TransactionDao_Impl implements TransactionDao {
    // Room database that supplies the connection, the transactions and the invalidation tracker
    // used by every method below.
    private final RoomDatabase db;

    // Pooled insert statement: acquire hands out a compiled statement and release returns it, so
    // every acquire must be paired with a release, as insert does in its finally block.
    private final SharedSQLiteStatement insertStatement;

    private final SharedSQLiteStatement updateStatement;

    public TransactionDao_Impl(RoomDatabase database) {
        this.db = database;
        this.insertStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // Placeholder order is data, amount, type, tr_time, matching bind indexes 1 to 4
                // in insert; values are bound by position, so changing this column order means
                // changing the bind calls too.
                return "INSERT INTO tbl_transaction(data, amount, type, tr_time) VALUES ( ?, ?, ?, ?) ";
            }
        };
        this.updateStatement = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                // _id is the fifth placeholder, bound last with bindLong in update.
                return "UPDATE tbl_transaction SET data = ?, amount= ?, type = ?, tr_time = ? WHERE _id = ?";
            }
        };
    }

    @Override
    public long insert(String data, String amount, String type, String tr_time) {
        // Room check that rejects calling this blocking method from inside a suspending
        // transaction.
        this.db.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.insertStatement.acquire();
        // bindString does not accept null, so a null argument has to be stored explicitly as SQL
        // NULL; the same pattern repeats for each string parameter.
        if (data == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, data);
        }
        if (amount == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, amount);
        }
        if (type == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, type);
        }
        if (tr_time == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, tr_time);
        }
        // Without setTransactionSuccessful before endTransaction, endTransaction rolls the insert
        // back.
        this.db.beginTransaction();
        try {
            // executeInsert returns the new row id, or -1 if no row was inserted.
            long _result = stmt.executeInsert();
            this.db.setTransactionSuccessful();
            return _result;
        } finally {
            // Runs even when the insert throws, so the transaction is always closed and the shared
            // statement is always returned to its pool.
            this.db.endTransaction();
            this.insertStatement.release(stmt);
        }
    }

    @Override
    public void update(String data, String amount, String type, String tr_time, int _id) {
        this.db.assertNotSuspendingTransaction();
        SupportSQLiteStatement stmt = this.updateStatement.acquire();
        if (data == null) {
            stmt.bindNull(1);
        } else {
            stmt.bindString(1, data);
        }
        if (amount == null) {
            stmt.bindNull(2);
        } else {
            stmt.bindString(2, amount);
        }
        if (type == null) {
            stmt.bindNull(3);
        } else {
            stmt.bindString(3, type);
        }
        if (tr_time == null) {
            stmt.bindNull(4);
        } else {
            stmt.bindString(4, tr_time);
        }
        // Rows are matched by _id; if no row has this id, nothing changes and no error is raised.
        stmt.bindLong(5, _id);
        this.db.beginTransaction();
        try {
            // The count of changed rows is discarded, so callers cannot tell whether a row was
            // found.
            stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
            this.updateStatement.release(stmt);
        }
    }

    @Override
    public LiveData<List<Transaction>> listAll() {
        // acc_id is read here, but insert and update never write it.
        final String _sql = "SELECT `tbl_transaction`.`_id` AS `_id`, `tbl_transaction`.`acc_id` AS `acc_id`, `tbl_transaction`.`data` AS `data`, `tbl_transaction`.`type` AS `type`, `tbl_transaction`.`tr_time` AS `tr_time`, `tbl_transaction`.`amount` AS `amount`  FROM tbl_transaction";
        // Acquired once with zero arguments and kept for the life of the callable, because the
        // LiveData may run call many times.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Registers for changes to tbl_transaction; each time the table changes while the LiveData
        // is observed, call runs again and the fresh list is posted.
        return this.db.getInvalidationTracker().createLiveData(new String[] {"tbl_transaction"}, false, new Callable<List<Transaction>>() {
            @Override
            public List<Transaction> call() throws Exception {
                final Cursor _cursor = DBUtil.query(TransactionDao_Impl.this.db, _statement, false, null);
                try {
                    // getColumnIndexOrThrow throws if a column is absent, so a mismatch between
                    // this SQL and the table surfaces here rather than as wrong data.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
                    final int _cursorIndexOfAccId = CursorUtil.getColumnIndexOrThrow(_cursor, "acc_id");
                    final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
                    final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
                    final int _cursorIndexOfTrTime = CursorUtil.getColumnIndexOrThrow(_cursor, "tr_time");
                    final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
                    // Sized to the row count up front; an empty table yields an empty list, never
                    // null.
                    final List<Transaction> _result = new ArrayList<Transaction>(_cursor.getCount());
                    while (_cursor.moveToNext()) {
                        final Transaction _item;
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        final Integer _tmpAcc_id;
                        // getInt would return 0 for NULL, so the isNull check keeps a missing
                        // acc_id as null rather than 0.
                        if (_cursor.isNull(_cursorIndexOfAccId)) {
                            _tmpAcc_id = null;
                        } else {
                            _tmpAcc_id = _cursor.getInt(_cursorIndexOfAccId);
                        }
                        final String _tmpData;
                        // getString already returns null for NULL values, so the string fields
                        // need no separate check.
                        _tmpData = _cursor.getString(_cursorIndexOfData);
                        final String _tmpType;
                        _tmpType = _cursor.getString(_cursorIndexOfType);
                        final String _tmpTr_time;
                        _tmpTr_time = _cursor.getString(_cursorIndexOfTrTime);
                        final String _tmpAmount;
                        _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
                        // Constructor order is id, acc_id, data, type, tr_time, amount, which
                        // differs from the insert column order.
                        _item = new Transaction(_tmpId,_tmpAcc_id,_tmpData,_tmpType,_tmpTr_time,_tmpAmount);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    _cursor.close();
                }
            }

            // The pooled query is released only when the callable itself is garbage collected.
            @Override
            protected void finalize() {
                _statement.release();
            }
        });
    }

    @Override
    public Transaction select(int _id) {
        final String _sql = "SELECT `tbl_transaction`.`_id` AS `_id`, `tbl_transaction`.`acc_id` AS `acc_id`, `tbl_transaction`.`data` AS `data`, `tbl_transaction`.`type` AS `type`, `tbl_transaction`.`tr_time` AS `tr_time`, `tbl_transaction`.`amount` AS `amount` FROM tbl_transaction WHERE _id = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // The id goes into slot 1, the single argument slot reserved by acquire.
        _statement.bindLong(_argIndex, _id);
        this.db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(this.db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "_id");
            final int _cursorIndexOfAccId = CursorUtil.getColumnIndexOrThrow(_cursor, "acc_id");
            final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfTrTime = CursorUtil.getColumnIndexOrThrow(_cursor, "tr_time");
            final int _cursorIndexOfAmount = CursorUtil.getColumnIndexOrThrow(_cursor, "amount");
            final Transaction _result;
            // Only the first row is mapped; with no matching row the method returns null.
            if(_cursor.moveToFirst()) {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final Integer _tmpAcc_id;
                if (_cursor.isNull(_cursorIndexOfAccId)) {
                    _tmpAcc_id = null;
                } else {
                    _tmpAcc_id = _cursor.getInt(_cursorIndexOfAccId);
                }
                final String _tmpData;
                _tmpData = _cursor.getString(_cursorIndexOfData);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                final String _tmpTr_time;
                _tmpTr_time = _cursor.getString(_cursorIndexOfTrTime);
                final String _tmpAmount;
                _tmpAmount = _cursor.getString(_cursorIndexOfAmount);
                _result = new Transaction(_tmpId,_tmpAcc_id,_tmpData,_tmpType,_tmpTr_time,_tmpAmount);
            } else {
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Unlike listAll, the query is released right away because it runs only once.
            _statement.release();
        }
    }

    @Override
    public void delete(int[] _ids) {
        this.db.assertNotSuspendingTransaction();
        // The placeholder count depends on the array length, so the SQL is built and compiled on
        // each call. For {3, 7} the text ends in "in (?,?)", then 3 is bound at index 1 and 7 at
        // index 2.
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("DELETE FROM tbl_transaction WHERE _id in (");
        // An empty array yields SQL ending in "in ()" with nothing bound.
        final int _inputSize = _ids.length;
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        final String _sql = _stringBuilder.toString();
        final SupportSQLiteStatement _stmt = this.db.compileStatement(_sql);
        int _argIndex = 1;
        for (int _item : _ids) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex ++;
        }
        this.db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.db.setTransactionSuccessful();
        } finally {
            this.db.endTransaction();
        }
    }
}
