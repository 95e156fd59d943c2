/*
 * Serializable record pairing a variable name and data type with an optional string value.
 */
package quabedex.base.json.data

import java.io.Serializable

import quabedex.base.enums.DATATYPE

data class JsonDataEntity(
		var type: DATATYPE,
		var name: String,
		var value: String?
		) : Serializable
{
	companion object
	{
		private const val serialVersionUID = -3168776951972335789L
	}
}
