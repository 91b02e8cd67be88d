/*
 * Stores and reads campaign rows in the CampaignPayload SQLite table through Room, implementing
 * CampaignDao. Writes go through one insertion adapter and two reusable delete statements, each
 * wrapped in an explicit transaction. Reads take a pooled query, map each cursor row column by
 * column into a CampaignPayload, and close the cursor and return the query to its pool in a
 * finally block. Map-valued columns pass through a ThemeConverter fetched lazily from the
 * database, while the image column passes through an EncryptionConverter owned by this object.
 * Each of the six CampaignDao methods hands its work to CoroutinesRoom.execute and completes
 * through the supplied Continuation.
 */
package com.telverix.hydra.inapp.database.dao;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.telverix.hydra.android.sdk.database.db.EncryptedData;
import com.telverix.hydra.android.sdk.database.db.EncryptionConverter;
import com.telverix.hydra.inapp.database.entity.CampaignPayload;
import com.telverix.hydra.inapp.database.entity.ThemeConverter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Holds one database handle and the statement objects built from it. The statements are created
 * once in the constructor and reused by every call, so an instance is bound to the single
 * RoomDatabase passed to its constructor.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class CampaignDao_Impl implements CampaignDao {
  // Database that every statement, query and transaction in this class runs against. It is also
  // where the ThemeConverter instance comes from.
  private final RoomDatabase __db;

  // Supplies the INSERT text and binds one CampaignPayload into it. Only insertCampaign uses it.
  private final EntityInsertionAdapter<CampaignPayload> __insertionAdapterOfCampaignPayload;

  // Created here, one per DAO instance, unlike the theme converter. It converts the image field
  // between EncryptedData and its stored string in both directions.
  private final EncryptionConverter __encryptionConverter = new EncryptionConverter();

  // Stays null until first use and is read only through __themeConverter(), which fills it from
  // the database. Code that read the field directly before that call would see null.
  private ThemeConverter __themeConverter;

  // Reusable DELETE with one scope parameter. Each acquire() must be paired with a release() so
  // that later calls can reuse the same compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteCampaignWithScope;

  // Reusable DELETE with no WHERE clause and no parameters, so running it empties the whole table.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllCampaigns;

  // Only builds statement wrappers; no SQL is compiled or run here. Each wrapper asks its
  // createQuery() for the SQL text later, when a statement is first acquired.
  public CampaignDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Anonymous adapter whose createQuery and bind must agree on column order, because
    // placeholders are filled by position, not by name.
    this.__insertionAdapterOfCampaignPayload = new EntityInsertionAdapter<CampaignPayload>(__db) {
      @Override
      public String createQuery() {
        // Nineteen columns and nineteen placeholders, in the same order that bind() fills them:
        // placeholder 1 is scope, 5 is title, 7 is image and 19 is created_at. OR IGNORE means a
        // row that breaks a unique or primary-key constraint declared on the table is skipped
        // without an error, so the row already stored stays unchanged rather than being replaced.
        return "INSERT OR IGNORE INTO `CampaignPayload` (`scope`,`campaign_id`,`cuid`,`sender_id`,`title`,`message`,`image`,`campaign_type`,`event_attributes`,`action_button`,`negative_action_button`,`template_type`,`phone_background_color`,`layout_background_color`,`feedback_type`,`feedback_options`,`selected_color`,`unselected_color`,`created_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Fills placeholders 1 to 19 from the entity. Every plain string field is checked first and
      // bound as SQL NULL when null, because bindString rejects a null value.
      @Override
      public void bind(SupportSQLiteStatement stmt, CampaignPayload value) {
        if (value.getScope() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getScope());
        }
        if (value.getCampaignId() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCampaignId());
        }
        if (value.getCuid() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCuid());
        }
        if (value.getSenderId() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getSenderId());
        }
        final String _tmp;
        // title is a Map<String, String>. fromStringMap flattens it into one string for column 5,
        // and a null result from the converter is stored as SQL NULL. The converter is reached
        // through the accessor so that it is loaded on first use.
        _tmp = __themeConverter().fromStringMap(value.getTitle());
        if (_tmp == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __themeConverter().fromStringMap(value.getMessage());
        if (_tmp_1 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_1);
        }
        final String _tmp_2;
        // image goes through the encryption converter instead of the theme converter. Whatever
        // string it returns is stored as text in column 7.
        _tmp_2 = __encryptionConverter.fromEncryptedData(value.getImage());
        if (_tmp_2 == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, _tmp_2);
        }
        // campaign_type is stored as given. The two single-row reads later filter on this column
        // with LIKE.
        if (value.getCampaignType() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getCampaignType());
        }
        final String _tmp_3;
        // event_attributes at placeholder 9 uses the same map-to-string conversion as title.
        _tmp_3 = __themeConverter().fromStringMap(value.getEventAttribiutes());
        if (_tmp_3 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp_3);
        }
        final String _tmp_4;
        // Positive and negative action buttons, at placeholders 10 and 11, are both maps and take
        // the theme converter path.
        _tmp_4 = __themeConverter().fromStringMap(value.getActionButton());
        if (_tmp_4 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp_4);
        }
        final String _tmp_5;
        _tmp_5 = __themeConverter().fromStringMap(value.getNegativeActionButton());
        if (_tmp_5 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_5);
        }
        if (value.getTemplateType() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getTemplateType());
        }
        // Colour fields at placeholders 13, 14, 17 and 18 are stored as the raw strings given,
        // with no conversion or format check.
        if (value.getPhoneBackgroundColor() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getPhoneBackgroundColor());
        }
        if (value.getLayoutBackgroundColor() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getLayoutBackgroundColor());
        }
        if (value.getFeedbackType() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getFeedbackType());
        }
        final String _tmp_6;
        // feedback_options at placeholder 16 is the last map-valued column. The remaining fields
        // are plain strings.
        _tmp_6 = __themeConverter().fromStringMap(value.getFeedbackOptions());
        if (_tmp_6 == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, _tmp_6);
        }
        if (value.getSelectedColor() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getSelectedColor());
        }
        if (value.getUnselectedColor() == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.getUnselectedColor());
        }
        // created_at is bound as a string and is the sort key for all three reads, so its text
        // ordering decides which rows come first.
        if (value.getCreatedAt() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getCreatedAt());
        }
      }
    };
    // Statement for deleteCampaignWithScope. It is created once here and compiled when first
    // acquired.
    this.__preparedStmtOfDeleteCampaignWithScope = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose scope equals the bound value. Under SQL comparison rules, scope
        // = ? is never true when either side is NULL.
        final String _query = "DELETE FROM CampaignPayload WHERE scope = ?";
        return _query;
      }
    };
    // Statement for deleteAllCampaigns, built the same way as the scoped delete.
    this.__preparedStmtOfDeleteAllCampaigns = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM CampaignPayload";
        return _query;
      }
    };
  }

  // Runs the insert through Room's transaction path (second argument true) and resumes the caller
  // with Unit once the write commits.
  @Override
  public Object insertCampaign(final CampaignPayload campaign,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The explicit begin/succeed/end makes the write all-or-nothing. If bind or insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back.
        __db.beginTransaction();
        try {
          // insert() acquires the adapter's shared statement, binds the campaign and executes it.
          // A row skipped by OR IGNORE still counts as success here.
          __insertionAdapterOfCampaignPayload.insert(campaign);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // Runs on both paths. Without it, a failed insert would leave the transaction open on
          // this connection.
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  // Deletes all rows in one scope as a single transaction and resumes with Unit. The caller gets
  // no count of removed rows.
  @Override
  public Object deleteCampaignWithScope(final String scope,
      final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The statement is shared, so it is acquired and bound fresh on every call rather than
        // kept bound between calls.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCampaignWithScope.acquire();
        int _argIndex = 1;
        // Null is bound rather than rejected, so the call completes normally. Because scope = NULL
        // is never true, it removes no rows.
        if (scope == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, scope);
        }
        // Binding happens before the transaction begins. Only the execution itself sits inside the
        // try block.
        __db.beginTransaction();
        try {
          // The returned number of deleted rows is discarded.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction commits or rolls back first. Only then is the statement handed back.
          __db.endTransaction();
          // Runs even when the delete throws. Otherwise the shared statement would stay marked in
          // use, and each later call would compile a fresh one instead of reusing it.
          __preparedStmtOfDeleteCampaignWithScope.release(_stmt);
        }
      }
    }, continuation);
  }

  // Clears the table in one statement inside its own transaction and resumes with Unit.
  @Override
  public Object deleteAllCampaigns(final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // There are no parameters to bind, so the acquired statement is executed as is.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllCampaigns.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released in finally for the same reason as in the scoped delete: the shared statement
          // must be returned even on failure.
          __preparedStmtOfDeleteAllCampaigns.release(_stmt);
        }
      }
    }, continuation);
  }

  // Returns up to limit rows, earliest created_at first, as a new list. An empty table gives an
  // empty list, not null. The query runs outside a transaction (second argument false).
  @Override
  public Object getAllCampaigns(final int limit,
      final Continuation<? super List<CampaignPayload>> continuation) {
    // ORDER BY with LIMIT keeps the earliest rows. Example: stored created_at values "a", "c", "b"
    // with limit 2 give "a" then "b". In SQLite a LIMIT of 0 returns nothing, and a negative LIMIT
    // means no limit.
    final String _sql = "SELECT * FROM  CampaignPayload ORDER BY created_at ASC LIMIT ?";
    // Taken from a shared pool of query objects sized for one argument. It is released only in the
    // finally block inside call(), after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The int limit is widened to long for binding. The argument index is 1-based, matching the
    // single ? in the SQL.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<CampaignPayload>>() {
      @Override
      public List<CampaignPayload> call() throws Exception {
        // Runs the query on the database. The false flag tells DBUtil not to copy the cursor into
        // memory before returning it.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once, before the loop, rather than once per
          // row. getColumnIndexOrThrow throws if the result lacks any of these nineteen columns.
          final int _cursorIndexOfScope = CursorUtil.getColumnIndexOrThrow(_cursor, "scope");
          final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaign_id");
          final int _cursorIndexOfCuid = CursorUtil.getColumnIndexOrThrow(_cursor, "cuid");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfCampaignType = CursorUtil.getColumnIndexOrThrow(_cursor, "campaign_type");
          final int _cursorIndexOfEventAttribiutes = CursorUtil.getColumnIndexOrThrow(_cursor, "event_attributes");
          final int _cursorIndexOfActionButton = CursorUtil.getColumnIndexOrThrow(_cursor, "action_button");
          final int _cursorIndexOfNegativeActionButton = CursorUtil.getColumnIndexOrThrow(_cursor, "negative_action_button");
          final int _cursorIndexOfTemplateType = CursorUtil.getColumnIndexOrThrow(_cursor, "template_type");
          final int _cursorIndexOfPhoneBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_background_color");
          final int _cursorIndexOfLayoutBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "layout_background_color");
          final int _cursorIndexOfFeedbackType = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback_type");
          final int _cursorIndexOfFeedbackOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback_options");
          final int _cursorIndexOfSelectedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "selected_color");
          final int _cursorIndexOfUnselectedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "unselected_color");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          // The list is sized from the row count so it does not grow while filling. moveToNext
          // from the starting position visits each row exactly once.
          final List<CampaignPayload> _result = new ArrayList<CampaignPayload>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final CampaignPayload _item;
            final String _tmpScope;
            // Each string column is checked with isNull first, so SQL NULL becomes a Java null
            // instead of being passed through getString.
            if (_cursor.isNull(_cursorIndexOfScope)) {
              _tmpScope = null;
            } else {
              _tmpScope = _cursor.getString(_cursorIndexOfScope);
            }
            final String _tmpCampaignId;
            if (_cursor.isNull(_cursorIndexOfCampaignId)) {
              _tmpCampaignId = null;
            } else {
              _tmpCampaignId = _cursor.getString(_cursorIndexOfCampaignId);
            }
            final String _tmpCuid;
            if (_cursor.isNull(_cursorIndexOfCuid)) {
              _tmpCuid = null;
            } else {
              _tmpCuid = _cursor.getString(_cursorIndexOfCuid);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final Map<String, String> _tmpTitle;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfTitle);
            }
            // The stored string, or null, goes back through the theme converter to rebuild the
            // map. What a null column turns into is decided by the converter.
            _tmpTitle = __themeConverter().fromString(_tmp);
            final Map<String, String> _tmpMessage;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfMessage);
            }
            _tmpMessage = __themeConverter().fromString(_tmp_1);
            final EncryptedData _tmpImage;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfImage)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfImage);
            }
            // The image text goes through the same encryption converter that wrote it, giving back
            // an EncryptedData value.
            _tmpImage = __encryptionConverter.toEncryptedData(_tmp_2);
            final String _tmpCampaignType;
            if (_cursor.isNull(_cursorIndexOfCampaignType)) {
              _tmpCampaignType = null;
            } else {
              _tmpCampaignType = _cursor.getString(_cursorIndexOfCampaignType);
            }
            final Map<String, String> _tmpEventAttribiutes;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfEventAttribiutes)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfEventAttribiutes);
            }
            _tmpEventAttribiutes = __themeConverter().fromString(_tmp_3);
            final Map<String, String> _tmpActionButton;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfActionButton)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfActionButton);
            }
            _tmpActionButton = __themeConverter().fromString(_tmp_4);
            final Map<String, String> _tmpNegativeActionButton;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfNegativeActionButton)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfNegativeActionButton);
            }
            _tmpNegativeActionButton = __themeConverter().fromString(_tmp_5);
            final String _tmpTemplateType;
            if (_cursor.isNull(_cursorIndexOfTemplateType)) {
              _tmpTemplateType = null;
            } else {
              _tmpTemplateType = _cursor.getString(_cursorIndexOfTemplateType);
            }
            final String _tmpPhoneBackgroundColor;
            if (_cursor.isNull(_cursorIndexOfPhoneBackgroundColor)) {
              _tmpPhoneBackgroundColor = null;
            } else {
              _tmpPhoneBackgroundColor = _cursor.getString(_cursorIndexOfPhoneBackgroundColor);
            }
            final String _tmpLayoutBackgroundColor;
            if (_cursor.isNull(_cursorIndexOfLayoutBackgroundColor)) {
              _tmpLayoutBackgroundColor = null;
            } else {
              _tmpLayoutBackgroundColor = _cursor.getString(_cursorIndexOfLayoutBackgroundColor);
            }
            final String _tmpFeedbackType;
            if (_cursor.isNull(_cursorIndexOfFeedbackType)) {
              _tmpFeedbackType = null;
            } else {
              _tmpFeedbackType = _cursor.getString(_cursorIndexOfFeedbackType);
            }
            final Map<String, String> _tmpFeedbackOptions;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfFeedbackOptions)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfFeedbackOptions);
            }
            _tmpFeedbackOptions = __themeConverter().fromString(_tmp_6);
            final String _tmpSelectedColor;
            if (_cursor.isNull(_cursorIndexOfSelectedColor)) {
              _tmpSelectedColor = null;
            } else {
              _tmpSelectedColor = _cursor.getString(_cursorIndexOfSelectedColor);
            }
            final String _tmpUnselectedColor;
            if (_cursor.isNull(_cursorIndexOfUnselectedColor)) {
              _tmpUnselectedColor = null;
            } else {
              _tmpUnselectedColor = _cursor.getString(_cursorIndexOfUnselectedColor);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            // Constructor arguments follow the same nineteen-column order as the insert, so each
            // value returns to the field it was written from.
            _item = new CampaignPayload(_tmpScope,_tmpCampaignId,_tmpCuid,_tmpSenderId,_tmpTitle,_tmpMessage,_tmpImage,_tmpCampaignType,_tmpEventAttribiutes,_tmpActionButton,_tmpNegativeActionButton,_tmpTemplateType,_tmpPhoneBackgroundColor,_tmpLayoutBackgroundColor,_tmpFeedbackType,_tmpFeedbackOptions,_tmpSelectedColor,_tmpUnselectedColor,_tmpCreatedAt);
            _result.add(_item);
          }
          // The list is complete at this point; the cursor and pooled query are released by the
          // finally block.
          return _result;
        } finally {
          // Cursor close comes before release, so the pooled query object returns to the pool only
          // after nothing reads through it.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Returns the earliest row whose campaign_type matches INSTANT, or null when none does. limit
  // caps how many rows the query fetches, but only the first row is ever read.
  @Override
  public Object getInstantCampaignToDisplay(final int limit,
      final Continuation<? super CampaignPayload> continuation) {
    // LIKE with no wildcard characters matches the whole value, except that SQLite compares ASCII
    // letters case-insensitively, so a stored "instant" matches as well.
    final String _sql = "SELECT * FROM CampaignPayload WHERE campaign_type like 'INSTANT' ORDER BY created_at ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // With limit 0 the cursor is empty, and the method returns null just as when no row matches.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CampaignPayload>() {
      @Override
      public CampaignPayload call() throws Exception {
        // Same query path as getAllCampaigns: uncopied cursor, no transaction.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Same nineteen name lookups as the list read, so a schema change must be reflected in
          // all three readers.
          final int _cursorIndexOfScope = CursorUtil.getColumnIndexOrThrow(_cursor, "scope");
          final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaign_id");
          final int _cursorIndexOfCuid = CursorUtil.getColumnIndexOrThrow(_cursor, "cuid");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfCampaignType = CursorUtil.getColumnIndexOrThrow(_cursor, "campaign_type");
          final int _cursorIndexOfEventAttribiutes = CursorUtil.getColumnIndexOrThrow(_cursor, "event_attributes");
          final int _cursorIndexOfActionButton = CursorUtil.getColumnIndexOrThrow(_cursor, "action_button");
          final int _cursorIndexOfNegativeActionButton = CursorUtil.getColumnIndexOrThrow(_cursor, "negative_action_button");
          final int _cursorIndexOfTemplateType = CursorUtil.getColumnIndexOrThrow(_cursor, "template_type");
          final int _cursorIndexOfPhoneBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_background_color");
          final int _cursorIndexOfLayoutBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "layout_background_color");
          final int _cursorIndexOfFeedbackType = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback_type");
          final int _cursorIndexOfFeedbackOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback_options");
          final int _cursorIndexOfSelectedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "selected_color");
          final int _cursorIndexOfUnselectedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "unselected_color");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final CampaignPayload _result;
          // moveToFirst returns false on an empty cursor. That is the only way the result becomes
          // null.
          if (_cursor.moveToFirst()) {
            final String _tmpScope;
            if (_cursor.isNull(_cursorIndexOfScope)) {
              _tmpScope = null;
            } else {
              _tmpScope = _cursor.getString(_cursorIndexOfScope);
            }
            final String _tmpCampaignId;
            if (_cursor.isNull(_cursorIndexOfCampaignId)) {
              _tmpCampaignId = null;
            } else {
              _tmpCampaignId = _cursor.getString(_cursorIndexOfCampaignId);
            }
            final String _tmpCuid;
            if (_cursor.isNull(_cursorIndexOfCuid)) {
              _tmpCuid = null;
            } else {
              _tmpCuid = _cursor.getString(_cursorIndexOfCuid);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final Map<String, String> _tmpTitle;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfTitle);
            }
            // Map columns are rebuilt through the theme converter exactly as in getAllCampaigns.
            _tmpTitle = __themeConverter().fromString(_tmp);
            final Map<String, String> _tmpMessage;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfMessage);
            }
            _tmpMessage = __themeConverter().fromString(_tmp_1);
            final EncryptedData _tmpImage;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfImage)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfImage);
            }
            // The image text becomes EncryptedData through the DAO's own converter.
            _tmpImage = __encryptionConverter.toEncryptedData(_tmp_2);
            final String _tmpCampaignType;
            if (_cursor.isNull(_cursorIndexOfCampaignType)) {
              _tmpCampaignType = null;
            } else {
              _tmpCampaignType = _cursor.getString(_cursorIndexOfCampaignType);
            }
            final Map<String, String> _tmpEventAttribiutes;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfEventAttribiutes)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfEventAttribiutes);
            }
            _tmpEventAttribiutes = __themeConverter().fromString(_tmp_3);
            final Map<String, String> _tmpActionButton;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfActionButton)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfActionButton);
            }
            _tmpActionButton = __themeConverter().fromString(_tmp_4);
            final Map<String, String> _tmpNegativeActionButton;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfNegativeActionButton)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfNegativeActionButton);
            }
            _tmpNegativeActionButton = __themeConverter().fromString(_tmp_5);
            final String _tmpTemplateType;
            if (_cursor.isNull(_cursorIndexOfTemplateType)) {
              _tmpTemplateType = null;
            } else {
              _tmpTemplateType = _cursor.getString(_cursorIndexOfTemplateType);
            }
            final String _tmpPhoneBackgroundColor;
            if (_cursor.isNull(_cursorIndexOfPhoneBackgroundColor)) {
              _tmpPhoneBackgroundColor = null;
            } else {
              _tmpPhoneBackgroundColor = _cursor.getString(_cursorIndexOfPhoneBackgroundColor);
            }
            final String _tmpLayoutBackgroundColor;
            if (_cursor.isNull(_cursorIndexOfLayoutBackgroundColor)) {
              _tmpLayoutBackgroundColor = null;
            } else {
              _tmpLayoutBackgroundColor = _cursor.getString(_cursorIndexOfLayoutBackgroundColor);
            }
            final String _tmpFeedbackType;
            if (_cursor.isNull(_cursorIndexOfFeedbackType)) {
              _tmpFeedbackType = null;
            } else {
              _tmpFeedbackType = _cursor.getString(_cursorIndexOfFeedbackType);
            }
            final Map<String, String> _tmpFeedbackOptions;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfFeedbackOptions)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfFeedbackOptions);
            }
            _tmpFeedbackOptions = __themeConverter().fromString(_tmp_6);
            final String _tmpSelectedColor;
            if (_cursor.isNull(_cursorIndexOfSelectedColor)) {
              _tmpSelectedColor = null;
            } else {
              _tmpSelectedColor = _cursor.getString(_cursorIndexOfSelectedColor);
            }
            final String _tmpUnselectedColor;
            if (_cursor.isNull(_cursorIndexOfUnselectedColor)) {
              _tmpUnselectedColor = null;
            } else {
              _tmpUnselectedColor = _cursor.getString(_cursorIndexOfUnselectedColor);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            // A single object is built from the first row. Any further rows allowed by the limit
            // are left unread.
            _result = new CampaignPayload(_tmpScope,_tmpCampaignId,_tmpCuid,_tmpSenderId,_tmpTitle,_tmpMessage,_tmpImage,_tmpCampaignType,_tmpEventAttribiutes,_tmpActionButton,_tmpNegativeActionButton,_tmpTemplateType,_tmpPhoneBackgroundColor,_tmpLayoutBackgroundColor,_tmpFeedbackType,_tmpFeedbackOptions,_tmpSelectedColor,_tmpUnselectedColor,_tmpCreatedAt);
          } else {
            // No match gives null rather than an exception, so callers must check for it.
            _result = null;
          }
          return _result;
        } finally {
          // The cursor and statement are released on both the found and not-found paths, and also
          // when mapping throws.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Same shape as getInstantCampaignToDisplay, but filters on APP_LAUNCH. It returns the earliest
  // match or null.
  @Override
  public Object getAppLaunchCampaignToDisplay(final int limit,
      final Continuation<? super CampaignPayload> continuation) {
    // In LIKE, the underscore matches any single character. So, besides APP_LAUNCH in any ASCII
    // letter case, a value such as APP-LAUNCH also matches.
    final String _sql = "SELECT * FROM CampaignPayload WHERE campaign_type like 'APP_LAUNCH' ORDER BY created_at ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The limit is bound the same way as in the other reads. A value of 0 ends in a null result.
    _statement.bindLong(_argIndex, limit);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<CampaignPayload>() {
      @Override
      public CampaignPayload call() throws Exception {
        // Query runs outside a transaction with an uncopied cursor, as in the other two reads.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfScope = CursorUtil.getColumnIndexOrThrow(_cursor, "scope");
          final int _cursorIndexOfCampaignId = CursorUtil.getColumnIndexOrThrow(_cursor, "campaign_id");
          final int _cursorIndexOfCuid = CursorUtil.getColumnIndexOrThrow(_cursor, "cuid");
          final int _cursorIndexOfSenderId = CursorUtil.getColumnIndexOrThrow(_cursor, "sender_id");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfMessage = CursorUtil.getColumnIndexOrThrow(_cursor, "message");
          final int _cursorIndexOfImage = CursorUtil.getColumnIndexOrThrow(_cursor, "image");
          final int _cursorIndexOfCampaignType = CursorUtil.getColumnIndexOrThrow(_cursor, "campaign_type");
          final int _cursorIndexOfEventAttribiutes = CursorUtil.getColumnIndexOrThrow(_cursor, "event_attributes");
          final int _cursorIndexOfActionButton = CursorUtil.getColumnIndexOrThrow(_cursor, "action_button");
          final int _cursorIndexOfNegativeActionButton = CursorUtil.getColumnIndexOrThrow(_cursor, "negative_action_button");
          final int _cursorIndexOfTemplateType = CursorUtil.getColumnIndexOrThrow(_cursor, "template_type");
          final int _cursorIndexOfPhoneBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "phone_background_color");
          final int _cursorIndexOfLayoutBackgroundColor = CursorUtil.getColumnIndexOrThrow(_cursor, "layout_background_color");
          final int _cursorIndexOfFeedbackType = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback_type");
          final int _cursorIndexOfFeedbackOptions = CursorUtil.getColumnIndexOrThrow(_cursor, "feedback_options");
          final int _cursorIndexOfSelectedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "selected_color");
          final int _cursorIndexOfUnselectedColor = CursorUtil.getColumnIndexOrThrow(_cursor, "unselected_color");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final CampaignPayload _result;
          // Only the first row is mapped. An empty cursor leads to the null branch below.
          if (_cursor.moveToFirst()) {
            final String _tmpScope;
            if (_cursor.isNull(_cursorIndexOfScope)) {
              _tmpScope = null;
            } else {
              _tmpScope = _cursor.getString(_cursorIndexOfScope);
            }
            final String _tmpCampaignId;
            if (_cursor.isNull(_cursorIndexOfCampaignId)) {
              _tmpCampaignId = null;
            } else {
              _tmpCampaignId = _cursor.getString(_cursorIndexOfCampaignId);
            }
            final String _tmpCuid;
            if (_cursor.isNull(_cursorIndexOfCuid)) {
              _tmpCuid = null;
            } else {
              _tmpCuid = _cursor.getString(_cursorIndexOfCuid);
            }
            final String _tmpSenderId;
            if (_cursor.isNull(_cursorIndexOfSenderId)) {
              _tmpSenderId = null;
            } else {
              _tmpSenderId = _cursor.getString(_cursorIndexOfSenderId);
            }
            final Map<String, String> _tmpTitle;
            final String _tmp;
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getString(_cursorIndexOfTitle);
            }
            // Title and the later map columns go back through the lazily loaded theme converter.
            _tmpTitle = __themeConverter().fromString(_tmp);
            final Map<String, String> _tmpMessage;
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfMessage)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfMessage);
            }
            _tmpMessage = __themeConverter().fromString(_tmp_1);
            final EncryptedData _tmpImage;
            final String _tmp_2;
            if (_cursor.isNull(_cursorIndexOfImage)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getString(_cursorIndexOfImage);
            }
            // Image text becomes EncryptedData through the per-DAO converter.
            _tmpImage = __encryptionConverter.toEncryptedData(_tmp_2);
            final String _tmpCampaignType;
            if (_cursor.isNull(_cursorIndexOfCampaignType)) {
              _tmpCampaignType = null;
            } else {
              _tmpCampaignType = _cursor.getString(_cursorIndexOfCampaignType);
            }
            final Map<String, String> _tmpEventAttribiutes;
            final String _tmp_3;
            if (_cursor.isNull(_cursorIndexOfEventAttribiutes)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getString(_cursorIndexOfEventAttribiutes);
            }
            _tmpEventAttribiutes = __themeConverter().fromString(_tmp_3);
            final Map<String, String> _tmpActionButton;
            final String _tmp_4;
            if (_cursor.isNull(_cursorIndexOfActionButton)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getString(_cursorIndexOfActionButton);
            }
            _tmpActionButton = __themeConverter().fromString(_tmp_4);
            final Map<String, String> _tmpNegativeActionButton;
            final String _tmp_5;
            if (_cursor.isNull(_cursorIndexOfNegativeActionButton)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getString(_cursorIndexOfNegativeActionButton);
            }
            _tmpNegativeActionButton = __themeConverter().fromString(_tmp_5);
            final String _tmpTemplateType;
            if (_cursor.isNull(_cursorIndexOfTemplateType)) {
              _tmpTemplateType = null;
            } else {
              _tmpTemplateType = _cursor.getString(_cursorIndexOfTemplateType);
            }
            final String _tmpPhoneBackgroundColor;
            if (_cursor.isNull(_cursorIndexOfPhoneBackgroundColor)) {
              _tmpPhoneBackgroundColor = null;
            } else {
              _tmpPhoneBackgroundColor = _cursor.getString(_cursorIndexOfPhoneBackgroundColor);
            }
            final String _tmpLayoutBackgroundColor;
            if (_cursor.isNull(_cursorIndexOfLayoutBackgroundColor)) {
              _tmpLayoutBackgroundColor = null;
            } else {
              _tmpLayoutBackgroundColor = _cursor.getString(_cursorIndexOfLayoutBackgroundColor);
            }
            final String _tmpFeedbackType;
            if (_cursor.isNull(_cursorIndexOfFeedbackType)) {
              _tmpFeedbackType = null;
            } else {
              _tmpFeedbackType = _cursor.getString(_cursorIndexOfFeedbackType);
            }
            final Map<String, String> _tmpFeedbackOptions;
            final String _tmp_6;
            if (_cursor.isNull(_cursorIndexOfFeedbackOptions)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getString(_cursorIndexOfFeedbackOptions);
            }
            _tmpFeedbackOptions = __themeConverter().fromString(_tmp_6);
            final String _tmpSelectedColor;
            if (_cursor.isNull(_cursorIndexOfSelectedColor)) {
              _tmpSelectedColor = null;
            } else {
              _tmpSelectedColor = _cursor.getString(_cursorIndexOfSelectedColor);
            }
            final String _tmpUnselectedColor;
            if (_cursor.isNull(_cursorIndexOfUnselectedColor)) {
              _tmpUnselectedColor = null;
            } else {
              _tmpUnselectedColor = _cursor.getString(_cursorIndexOfUnselectedColor);
            }
            final String _tmpCreatedAt;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmpCreatedAt = null;
            } else {
              _tmpCreatedAt = _cursor.getString(_cursorIndexOfCreatedAt);
            }
            // Argument order must stay aligned with the insert column list and with the other two
            // readers.
            _result = new CampaignPayload(_tmpScope,_tmpCampaignId,_tmpCuid,_tmpSenderId,_tmpTitle,_tmpMessage,_tmpImage,_tmpCampaignType,_tmpEventAttribiutes,_tmpActionButton,_tmpNegativeActionButton,_tmpTemplateType,_tmpPhoneBackgroundColor,_tmpLayoutBackgroundColor,_tmpFeedbackType,_tmpFeedbackOptions,_tmpSelectedColor,_tmpUnselectedColor,_tmpCreatedAt);
          } else {
            // No APP_LAUNCH match gives null.
            _result = null;
          }
          return _result;
        } finally {
          // Closing the cursor and returning the pooled query happen whether mapping succeeded or
          // threw.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  // Lists the converter classes this DAO expects the database to provide. Only ThemeConverter
  // appears, because EncryptionConverter is constructed directly in its field initializer.
  public static List<Class<?>> getRequiredConverters() {
    return Arrays.<Class<?>>asList(ThemeConverter.class);
  }

  // Synchronized so that threads running queries at the same time share one cached instance. The
  // first call asks the database for its ThemeConverter and stores it in the field. If the
  // database returned null, the field would stay null and the lookup would repeat on the next
  // call.
  private synchronized ThemeConverter __themeConverter() {
    if (__themeConverter == null) {
      __themeConverter = __db.getTypeConverter(ThemeConverter.class);
    }
    return __themeConverter;
  }
}
