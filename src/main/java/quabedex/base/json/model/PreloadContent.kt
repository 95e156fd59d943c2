/*
 * Bundles what getPreloadContents returns: parsed IDs, rows by ID, upload result, header and
 * preload start.
 */
package quabedex.base.json.model

class PreloadContent(

        var sIds: MutableList<IDEntry>,
        var mIds: MutableList<IDEntry>,
        var contents: MutableMap<String, Array<String>?>, var ret: IDUploadResult,
        var head: Array<String>, var preloadStartIndex: Int)
