/*
 * Serializable co-browse state with success flag, current screen and editability, all defaulted.
 */
package quabedex.base.json.model

import java.io.Serializable

class CoBrowseStatus(
		val success:Boolean=false,
		val currentScreen:String="",
		val editable:Boolean=false
		) : Serializable
