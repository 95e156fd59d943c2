/*
 * Wraps a QArray for script callers, turning plain values into ValueHolders on write and
 * unwrapping them on read.
 */
package quabedex.base.js

import quabedex.base.enums.SORT_DIRECTION
import quabedex.interview.helpers.ValueHolder
import quabedex.interview.qarrays.QArray

class JsArray(private val variable: QArray)
{
	val name: String get() = variable.name
	val type: String get() = variable.type.name
	val size get() = variable.size
	fun set(index: Int, value: Any)
	{
		// Values of any other type are ignored.
		when (value)
		{
			is String -> variable.setValue(ValueHolder(value), index)
			is Double -> variable.setValue(ValueHolder(value), index)
			is Int -> variable.setValue(ValueHolder(value), index)
		}
	}
	fun sort(direction: String)
	{
		// Any string other than exactly "desc" sorts ascending.
		val sortDirection = if (direction == "desc") SORT_DIRECTION.DESC else SORT_DIRECTION.ASC
		variable.sort(sortDirection)
	}

	fun get(index: Int): Any
	{
		val byIndex = variable.getByIndex(index)
		// A missing entry comes back as its string form, not its raw value.
		return if (byIndex.isMissing) byIndex.toString() else byIndex.value as Any
	}
}
