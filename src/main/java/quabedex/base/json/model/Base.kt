/*
 * Serializable base for page models, carrying the UI page they belong to.
 */
package quabedex.base.json.model

import java.io.Serializable

import quabedex.base.enums.UI_PAGE

open class Base(
		private val page: UI_PAGE?
		) : Serializable
{
	companion object
	{
		private const val serialVersionUID = 227123675012636036L
	}
}
