/*
 * Parses a paged table request from a multi-valued parameter map and collects response rows built
 * from IDEntry objects. The constructor reads the parameters, taking only the first value of each.
 * addEntry is then called once per entry to fill data.
 */
package quabedex.base.json.model

import java.io.Serializable

import quabedex.base.ParserTools
import quabedex.base.enums.IDSTATE
import quabedex.base.enums.MIXEDMODE

class DataTablesRequest(request: Map<String, Array<String>>) : Serializable
{
	var error: String? = null
	var recordsFiltered: Int? = null
	var recordsTotal: Int? = null
	val data: MutableList<List<String>> = ArrayList()
	var draw: Int = 0
	var start: Int = 0
	var length: Int = 0
	var searchValue: String? = null
	var searchRegex: Boolean = false
	var single = false
	var multi = false
	var state: IDSTATE? = null

	private fun getBoolParam(s: Array<String>?): Boolean
	{
		var result = false
		if (s != null)
		{
			val s1 = s[0]
			result = s1.equals("true", ignoreCase = true)
		}
		return result
	}

	// A missing parameter gives 0; otherwise the first value is parsed, with 0 as fallback.
	private fun getIntParam(s: Array<String>?): Int = if (s == null) 0 else ParserTools.parseInt(s[0], 0)

	init
	{
		draw = getIntParam(request["draw"])
		start = getIntParam(request["start"])
		length = getIntParam(request["length"])
		searchValue = request["search[value]"]?.get(0)
		searchRegex = getBoolParam(request["search[regex]"])
		single = getBoolParam(request["single"])
		multi = getBoolParam(request["multi"])
		val ss = request["state"]
		state = if (ss == null) null else
		{
			val s = ss[0]
			// Empty or "*" means no state filter; any other text must be an exact IDSTATE name.
			if (s.isEmpty() || s == "*") null else IDSTATE.valueOf(s)
		}
	}

	fun addEntry(header: Array<String>?, idEntry: IDEntry?)
	{
		if (idEntry == null) return
		val interviewer = idEntry.interviewer
		val s = if (idEntry.mode == MIXEDMODE.undef) "" else idEntry.mode.name
		// Any real password is masked; a null, empty or "undef" password shows as blank.
		val s1 = if (idEntry.password.isNullOrEmpty() || idEntry.password == "undef") "" else "*****"
		val hlen = header?.size ?: 0
		val row = ArrayList<String>(hlen + 7)
		row.add(idEntry.respid)
		row.add(s1)
		row.add(if (idEntry.isMulti) "M" else "S")
		row.add(if (idEntry.isMulti) "" else idEntry.state.name)
		row.add(s)
		row.add(interviewer)
		row.add("")
		val preloads = idEntry.preloads
		// Header index 0 is skipped. For example, a 3-name header appends preloads for header[1]
		// and header[2], giving a 9-cell row. Absent preloads become empty strings.
		if (header != null && hlen > 1 && preloads != null) for (i in 1 until hlen)
		{
			val h = header[i]
			var x = preloads[h]
			if (x == null) x = ""
			row.add(x)
		}
		data.add(row)
	}

	companion object
	{
		private const val serialVersionUID = 337978201685125243L
	}
}
