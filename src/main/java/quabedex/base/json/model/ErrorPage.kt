/*
 * Page model tied to the error UI page that collects log messages in call order.
 */
package quabedex.base.json.model

import quabedex.base.enums.UI_PAGE

class ErrorPage : Base(UI_PAGE.error)
{
	private val log: MutableList<String> = ArrayList<String>()
	fun addLog(msg: String)
	{
		log.add(msg)
	}
	@Suppress("unused") fun addLog(msg: List<String>)
	{
		log.addAll(msg)
	}

	companion object
	{
		private const val serialVersionUID = 8880577114955021716L
	}
}
