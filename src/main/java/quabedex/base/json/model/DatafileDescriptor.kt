/*
 * Holds a file and infers its media type from the names of its enclosing directories when
 * constructed.
 */
package quabedex.base.json.model

import java.io.File
import java.io.Serializable

import quabedex.base.enums.MEDIA_TYPE

class DatafileDescriptor(val file: File?) : Serializable
{
	var type: MEDIA_TYPE? = determineMediaType(file)

	fun determineMediaType(f: File?): MEDIA_TYPE?
	{
		var result: MEDIA_TYPE? = null
		if (f != null)
		{
			// First layout is captured_media/<TYPE>/<dir>/file. Any exception, such as a null
			// parent or an unknown type name, yields null.
			var mt: MEDIA_TYPE? = try
			{
				val qdata = f.parentFile.parentFile
				val qdir = qdata.parentFile
				if (qdir.isDirectory && qdir.name == "captured_media") MEDIA_TYPE.valueOf(qdata.name)
				else null
			} catch (e: Exception)
			{
				null
			}
			if (mt == null) mt = try
			{
				val tdir = f.parentFile
				val tsurvey = tdir.parentFile
				if (tsurvey.isDirectory && tsurvey.name.startsWith("upload_")) MEDIA_TYPE.valueOf(tdir.name) else null
			} catch (e: Exception)
			{
				null
			}
			result = mt
		}
		return result
	}

	fun getFilename(): String? = file?.name

	companion object
	{
		private const val serialVersionUID = 540742110015576706L
	}

}
