/*
 * Gives script code access to an interview's variables and to SQL on databases reached through the
 * interview owner's connections. getVar wraps a variable as JsArray when it is a QArray and as
 * JsVar otherwise, or returns null when there is no interview or no such variable. Each SQL method
 * opens its connection and prepared statement with use, so both close even when the query throws,
 * and an empty dbName returns an empty result without touching the database.
 */
package quabedex.interview.qactions

import java.sql.SQLException
import java.util.ArrayList
import java.util.HashMap

import quabedex.base.database.DBAccess
import quabedex.base.js.JsArray
import quabedex.base.js.JsVar
import quabedex.interview.InterviewDocument
import quabedex.interview.qarrays.QArray

class QNodeJS(private val interview: InterviewDocument?) {

    fun getVar(name: String): Any? {

        val variable = interview?.getVariableWithoutCheck(name) ?: return null

        return if (variable is QArray) JsArray(variable) else JsVar(variable)
    }

    @Throws(SQLException::class, Exception::class)
    fun SQLQuery(dbName: String, query: String): ArrayList<Map<String, Any>> {

        // The owner is read before the dbName check, so a null interview throws
        // NullPointerException even for an empty dbName.
        val owner = interview!!.mainframe.owner
        val list = ArrayList<Map<String, Any>>()

        if (dbName.isEmpty()) {
            return list
        }
        DBAccess.getConnection(owner, dbName).use { conn ->
            conn.prepareStatement(query).use { stm ->
                val exe = stm.executeQuery()
                val metaData = exe.metaData
                while (exe.next()) {
                    val row = HashMap<String, Any>()
                    // JDBC columns are 1-based; a repeated column name keeps the last value in the
                    // row map.
                    for (i in 1..metaData.columnCount) {
                        val colName = metaData.getColumnName(i)
                        val value = exe.getObject(i)
                        row[colName] = value
                    }
                    list.add(row)
                }
            }
        }
        return list
    }

    @Throws(SQLException::class, Exception::class)
    fun SQLUpdate(dbName: String, query: String): Int {
        val owner = interview!!.mainframe.owner

        if (dbName.isEmpty()) {
            return -1
        }
        DBAccess.getConnection(owner, dbName).use { conn -> conn.prepareStatement(query).use { stm ->
                return stm.executeUpdate()
            }
        }
    }

    @Throws(SQLException::class, Exception::class)
    fun SQLBatchUpdate(dbName: String, query: String, data: List<List<Any?>>): IntArray {
        val owner = interview!!.mainframe.owner

        if (dbName.isEmpty()) {
            return intArrayOf()
        }
        DBAccess.getConnection(owner, dbName).use { conn -> conn.prepareStatement(query).use { stm ->
                for (l in data) {
                    var i = 0
                    for (col in l) {
                        // Incremented first, giving 1-based parameter indexes: ["a", 1] sets
                        // string 1 and int 2; null and other types go to setObject.
                        i++
                        when (col) {
                            is String -> stm.setString(i, col)
                            is Int -> stm.setInt(i, col)
                            is Double -> stm.setDouble(i, col)
                            is Boolean -> stm.setBoolean(i, col)
                            else -> stm.setObject(i, col)
                        }
                    }
                    stm.addBatch()
                }
                // Returns one update count per added row, in the order of data.
                return stm.executeBatch()
            }
        }
    }
}
