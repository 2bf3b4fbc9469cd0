/*
 * Stores and reads metered events in the Room-managed `events` table of the RoomDatabase passed
 * in. setListener writes one MeteredEvent through an insertion adapter built in init, getItems
 * reads every row back into MeteredEvent objects, and setTags deletes the rows whose eventId is in
 * a given list. On write the type column gets a fixed string, and on read getItems maps that
 * string back to MeteredUsageType, so the two must stay in step. Each public method first asserts
 * it is not inside a suspending transaction. The write methods commit only if their statement
 * returns without throwing.
 */
package app.scheduling

import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.SharedSQLiteStatement
import androidx.room.util.CursorUtil
import androidx.room.util.StringUtil
import androidx.sqlite.db.SupportSQLiteStatement
import com.urbanairship.json.JsonValue
import converters.JsonConverter

class EventDaoImpl(private val __db: RoomDatabase) : ScheduleCallbacks {

    /**
     * Built once in init and reused by setListener, so the insert SQL is not rebuilt for each
     * event.
     */
    private val __insertionAdapterOfMeteredEventEntity: EntityInsertionAdapter<MeteredEvent>
    private val typeConverter = MeteredUsageTypeConverter()
    private val jsonConverter = JsonConverter()

    init {
        __insertionAdapterOfMeteredEventEntity = object : EntityInsertionAdapter<MeteredEvent>(__db) {
            override fun createQuery(): String {
                // Placeholder positions 1 to 7 follow this column order, and bind must use the
                // same indexes.
                return "INSERT OR ABORT INTO `events` (`eventId`,`entityId`,`type`,`product`,`reportingContext`,`timestamp`,`contactId`) VALUES (?,?,?,?,?,?,?)"
            }

            // Each nullable field gets NULL or its value at the index of its column in the insert
            // statement.
            override fun bind(statement: SupportSQLiteStatement, value: MeteredEvent) {
                val f = value
                if (f.eventId == null) {
                    statement.bindNull(1)
                } else {
                    statement.bindString(1, f.eventId)
                }
                if (f.entityId == null) {
                    statement.bindNull(2)
                } else {
                    statement.bindString(2, f.entityId)
                }
                // Impressions are the only metered usage type
                val _tmp : String = "iax_impression"
                // Whatever the event's own type, the row gets this string, which is the one value
                // getItems can map back without throwing.
                statement.bindString(3, _tmp)
                if (f.product == null) {
                    statement.bindNull(4)
                } else {
                    statement.bindString(4, f.product)
                }
                val reportingContext  = f.reportingContext
                // The JSON text from JsonConverter goes into the reportingContext column, and a
                // null result is stored as NULL.
                val reportingContextJson  = JsonConverter.toJsonString(reportingContext)
                if (reportingContextJson == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindString(5, reportingContextJson)
                }
                if (f.timestamp == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindLong(6, f.timestamp)
                }
                if (f.contactId == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindString(7, f.contactId)
                }
            }
        }
        // The shared delete statements are created but not kept
        object : SharedSQLiteStatement(__db) {
            override fun createQuery(): String {
                val _query: String = "DELETE FROM events WHERE eventId = ?"
                return _query
            }
        }
        object : SharedSQLiteStatement(__db) {
            override fun createQuery(): String {
                val _query: String = "DELETE FROM events"
                return _query
            }
        }
    }

    override fun getItems(): ArrayList<MeteredEvent> {
        val _sql: String = "SELECT * FROM events"
        val _statement: RoomSQLiteQuery =
            RoomSQLiteQuery.acquire(_sql, 0)
        // Room throws here if called from inside a suspending transaction.
        __db.assertNotSuspendingTransaction()
        val _cursor =
            JsonConverter.query(__db, _statement, false)
        try {
            // Column indexes are looked up once before the loop, and a missing column throws
            // before any row is read.
            val _cursorIndexOfEventId: Int =
                CursorUtil.getColumnIndexOrThrow(_cursor, "eventId")
            val _cursorIndexOfEntityId: Int =
                CursorUtil.getColumnIndexOrThrow(_cursor, "entityId")
            val _cursorIndexOfType: Int = CursorUtil.getColumnIndexOrThrow(_cursor, "type")
            val _cursorIndexOfProduct: Int =
                CursorUtil.getColumnIndexOrThrow(_cursor, "product")
            val _cursorIndexOfReportingContext: Int =
                CursorUtil.getColumnIndexOrThrow(_cursor, "reportingContext")
            val _cursorIndexOfTimestamp: Int =
                CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp")
            val _cursorIndexOfContactId: Int =
                CursorUtil.getColumnIndexOrThrow(_cursor, "contactId")
            // The list is sized to the row count up front, so a table with no rows gives an empty
            // list.
            val _result: ArrayList<MeteredEvent> = ArrayList<MeteredEvent>(_cursor.getCount())
            while (_cursor.moveToNext()) {
                val _tmpEventId: String?
                if (_cursor.isNull(_cursorIndexOfEventId)) {
                    _tmpEventId = null
                } else {
                    _tmpEventId = _cursor.getString(_cursorIndexOfEventId)
                }
                val _tmpEntityId: String?
                if (_cursor.isNull(_cursorIndexOfEntityId)) {
                    _tmpEntityId = null
                } else {
                    _tmpEntityId = _cursor.getString(_cursorIndexOfEntityId)
                }
                val _tmpType: String?
                if (_cursor.isNull(_cursorIndexOfType)) {
                    _tmpType = null
                } else {
                    _tmpType = _cursor.getString(_cursorIndexOfType)
                }
                // Any stored type other than "iax_impression", NULL included, throws
                // IllegalStateException and ends the whole read, and no partial list is returned.
                val _tmpUsageType = when (_tmpType) {
                    "iax_impression" -> MeteredUsageType.IN_APP_EXPERIENCE_IMPRESSION
                    else -> throw IllegalStateException("Invalid metered usage type")
                }
                val _tmpProduct: String?
                if (_cursor.isNull(_cursorIndexOfProduct)) {
                    _tmpProduct = null
                } else {
                    _tmpProduct = _cursor.getString(_cursorIndexOfProduct)
                }
                val _tmpReportingContext: JsonValue?
                val _tmp: String?
                if (_cursor.isNull(_cursorIndexOfReportingContext)) {
                    _tmp = null
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfReportingContext)
                }
                // The text, or null, is passed to JsonConverter.fromString, whose result becomes
                // the event's JsonValue.
                _tmpReportingContext = JsonConverter.fromString(_tmp)
                val _tmpTimestamp: Long?
                if (_cursor.isNull(_cursorIndexOfTimestamp)) {
                    _tmpTimestamp = null
                } else {
                    _tmpTimestamp = _cursor.getLong(_cursorIndexOfTimestamp)
                }
                val _tmpContactId: String?
                if (_cursor.isNull(_cursorIndexOfContactId)) {
                    _tmpContactId = null
                } else {
                    _tmpContactId = _cursor.getString(_cursorIndexOfContactId)
                }
                _result.add(
                    MeteredEvent(
                        _tmpEventId,
                        _tmpEntityId,
                        _tmpUsageType,
                        _tmpProduct,
                        _tmpReportingContext,
                        _tmpTimestamp,
                        _tmpContactId
                    )
                )
            }
            return _result
        } finally {
            // This runs on success and on any throw, such as the type check above, so the cursor
            // is closed and the pooled query is released either way.
            _cursor.close()
            _statement.release()
        }
    }

    /**
     * Builds one DELETE with a placeholder for each id. For ["a", null] the SQL is "delete from
     * events where eventId in (?,?)", with "a" bound at 1 and NULL at 2. Under SQL `IN` rules a
     * NULL entry matches no row, so only rows with eventId "a" are removed.
     */
    override fun setTags(eventIds: List<String?>) {
        __db.assertNotSuspendingTransaction()
        val _stringBuilder: StringBuilder = StringBuilder()
        _stringBuilder.append("delete from events where eventId in (")
        val _inputSize: Int = eventIds.size
        // Appends one "?" for each id, separated by commas, so the bind loop below fills exactly
        // that many positions.
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize)
        _stringBuilder.append(")")
        val _sql: String = _stringBuilder.toString()
        val _stmt: SupportSQLiteStatement = __db.compileStatement(_sql)
        var _argIndex: Int = 1
        // SQLite bind indexes start at 1, so _argIndex begins at 1 and follows the list order.
        for (_item: String? in eventIds) {
            if (_item == null) {
                _stmt.bindNull(_argIndex)
            } else {
                _stmt.bindString(_argIndex, _item)
            }
            _argIndex++
        }
        // Binding happens before the transaction begins. The transaction covers only the delete
        // itself.
        __db.beginTransaction()
        try {
            _stmt.executeUpdateDelete()
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

    /**
     * Inserts one event inside a transaction. With INSERT OR ABORT, a constraint conflict throws
     * from insert, setTransactionSuccessful is skipped, and endTransaction rolls the insert back.
     */
    override fun setListener(f: MeteredEvent) {
        __db.assertNotSuspendingTransaction()
        __db.beginTransaction()
        try {
            __insertionAdapterOfMeteredEventEntity.insert(f)
            __db.setTransactionSuccessful()
        } finally {
            __db.endTransaction()
        }
    }

}
