/*
 * Scans a survey folder for data files whose names have five '#'-separated fields, the first being
 * the survey id and the last the file type, and builds case identifiers, file contents and break
 * counts from them. Base files end in cmpl.dat or brk.dat, and further breakoffs of a case end in
 * brk.dat plus underscores. Both getDIList and getCancelledList fold those variants into the break
 * count of the matching base entry.
 */
package quabedex.base.filesystem

import quabedex.base.QDataInfo
import quabedex.base.StringList
import quabedex.tokenizer.tokens.Token
import java.io.File
import java.util.LinkedList

/**
 * Manage the breaks.dat files
 */
class FileDataManagerKt(val surveyRoot: String) {

    @Synchronized
    fun getDIList(folder: File?, survey: String?, type: FileDataManager.DatFileType, respIds: List<String>?=null): LinkedList<DataIdentifier> {

        if(folder==null || !folder.exists()) return LinkedList()

        val breaks = LinkedHashMap<String, DataIdentifier>()
        val mbreaks = HashMap<String, DataIdentifier>()
        var fn = ""

        when (type) {
            FileDataManager.DatFileType.COMPLETE -> fn = datFileCmp
            FileDataManager.DatFileType.BREAK -> fn = datFileBrk
            else -> {}
        }

        // file names consist of five '#'-separated fields:
        // 1=surveyID, 2=respID, ..., 5=file type
        folder.listFiles()?.forEach {
            val dt = datFileSplit.split(it.name).toList()
            // check das richtige file
            if (dt.size==5 && dt[0] == survey && (respIds==null || respIds.contains(dt[1]))) {
                // Underscore variants are only counted per key and never listed themselves, so a
                // key without a base file is dropped. Example: brk.dat, brk.dat_ and brk.dat__ for
                // one case give one entry whose numBreaks grows by 2.
                if(datTypeCheck.matches(dt[4])) {
                    val di = DataIdentifier(dt[1], dt[2], dt[3], true, 0L)
                    if(mbreaks.containsKey(di.key)) {
                        mbreaks[di.key]!!.numBreaks++
                    } else {
                        di.numBreaks=1
                        mbreaks[di.key] = di
                    }
                } else if (type == FileDataManager.DatFileType.ALL || dt[4] == fn) { //nimm nur das richtige
                    val d = it.lastModified()
                    // The flag is false only for completed files.
                    val ndi = DataIdentifier(dt[1], dt[2], dt[3], dt[4] != datFileCmp, d)
                    breaks[ndi.key] = ndi
                }
            }
        }
        breaks.values.forEach{
            val mbrk=mbreaks[it.key]
            it.numBreaks+=mbrk?.numBreaks?: 0
        }
        return LinkedList(breaks.values)
    }

    @Synchronized
    fun getDataFileList(survey: String, withBrk: Boolean): List<DataFile> {
        return getDataFiles(survey) {file ->
            val filename = file.name
            if (filename.endsWith(datFileCmp) || (withBrk && filename.endsWith(datFileBrk))) {
                val sl = StringList().also{sl -> sl.loadFromFile(file.toString(), null)}
                DataFile().also {
                    it.name = filename
                    it.content = sl.toString()
                }
            } else null
        }
    }

    @Synchronized
    fun readQDataInfo(filename: String): QDataInfo {
        val qdi = QDataInfo()

        val fin = File(filename)
        fin.bufferedReader(Charsets.UTF_8).forEachLine {
            val (param: String?, value: String?) = if (it.startsWith("\"")) {
                // Quoted lines are tokenized and must give exactly two tokens. Other lines split
                // at the first space, so the value may contain spaces. Lines that don't split in
                // two and unknown names are ignored, and a repeated name keeps its last value.
                Token.split(it).let { pv-> if(pv.size==2) Pair(pv[0].text, pv[1].text) else Pair(null, null) }
            } else it.split(Regex(" "), 2).let{pv-> if(pv.size==2) Pair(pv[0], pv[1]) else Pair(null,null) }

            if (param != null && value != null) {
                when (param) {
                    "startDate" -> {
                        qdi.startDate = value
                    }
                    "endDate" -> {
                        qdi.endDate = value
                    }
                    "respID" -> {
                        qdi.respid = value
                    }
                    "id" -> {
                        qdi.lfd = value
                    }
                    "cancelList" -> qdi.cancelList = value
                }
            }
        }
        return qdi

    }

    @Synchronized
    fun getCancelledList(survey: String?): LinkedList<QDataInfo> {
        val cancelLoglist = LinkedList<QDataInfo>()
        val qdis = getDataFiles(survey) { file: File ->
            // lese alle brk.dat - jede ist ein breakoff
            val g = file.name
            // Matches the base brk.dat as well as its underscore variants, which are told apart
            // below.
            if (g.matches(Regex(""".*brk\.dat_*"""))) {
                val qdi = readQDataInfo(file.toString())
                qdi.filename = g
                // zähle alle
                // streiche die multibreaks raus
                if(g.matches(Regex(""".*brk\.dat_+"""))) {
                    // Strips the underscores so the variant's name matches its base file, e.g.
                    // x#brk.dat__ becomes x#brk.dat.
                    qdi.filename = g.replace(Regex("dat_*"), "dat")
                    cancelLoglist.add(qdi)
                    null
                } else {
                  // The base file counts as one break; each variant equal to it by equals adds one
                  // more in the loop below.
                  qdi.numBreaks++
                  qdi
                }
            } else {
                null
            }
        }
        cancelLoglist.forEach {
            if(qdis.contains(it)) {
                qdis[qdis.indexOf(it)].numBreaks++
            }
        }
        return qdis
    }

    private fun <T : Any> getDataFiles(survey: String?, onDatFile: (File) -> T?): LinkedList<T> {
        val dlist = LinkedList<T>()
        // A null or empty survey returns an empty list without touching the disk.
        if (survey.isNullOrEmpty()) return dlist
        val fp = "$surveyRoot/$survey"
        val folder = File(fp).listFiles()
        folder?.forEach {
            val infile = Token.split(it.name, '#')
            // nur dateien aus dem Survey
            if (infile.size == 5 && infile[0].text == survey) {
                // push inserts at the front, so results come in reverse of listFiles order; a null
                // from the callback skips the file.
                onDatFile.invoke(it)?.let { data -> dlist.push(data) }
            }
        }
        return dlist
    }

    companion object {
        private const val datFileBrk="brk.dat"
        private const val datFileCmp="cmpl.dat"
        private val datTypeCheck = """brk\.dat_+""".toRegex()
        private val datFileSplit = "#".toRegex()
    }
}
