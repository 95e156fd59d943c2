/*
 * Exposes a NamedVariable to script callers, reading and writing it as plain strings, doubles or
 * ints.
 */
package quabedex.base.js

import quabedex.interview.helpers.ValueHolder
import quabedex.interview.variables.ComputeVar
import quabedex.interview.variables.named.NamedVariable

class JsVar(private val variable: NamedVariable)
{
	fun getName() = variable.name
	fun getType(): String = variable.type.name
	fun get(): Any
	{
		// Only a ComputeVar yields its raw held value; any other variable is read as its string
		// form.
		return when (variable)
		{
			is ComputeVar ->
			{
				val valueHolder = variable.valueHolder
				if (valueHolder.isMissing) valueHolder.toString() else valueHolder.value
			}
			else -> variable.valueString
		} as Any
	}

	fun set(value: Any)
	{
		when (value)
		{
			is String -> variable.setStringValue(value)
			is Double -> variable.setValueHolder(ValueHolder(value))
			is Int -> variable.setValueHolder(ValueHolder(value))
		}
	}
}
