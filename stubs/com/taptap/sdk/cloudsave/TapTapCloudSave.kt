// Stand-in for TapTap's cloud-save service: it keeps the signed-in account's archives in a local folder,
// <files dir>/tapcloudsave/<openId>/<uuid>/ holding meta.json and the data file named by its fileId. Requests
// run one at a time on a worker thread and answer their callback on that thread.
package com.taptap.sdk.cloudsave

import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.login.TapTapLogin
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

object TapTapCloudSave {
    private val worker = Executors.newSingleThreadExecutor()

    @JvmStatic
    fun getArchiveList(callback: TapTapCallback<List<ArchiveData>>) = request(callback) { account ->
        account.listFiles().orEmpty().filter { File(it, "meta.json").isFile }
            .map { read(account, it.name) }.sortedByDescending { it.modifiedAt }
    }

    @JvmStatic
    fun createArchive(metadata: ArchiveMetadata, data: ByteArray, callback: TapTapCallback<ArchiveData>) =
        request(callback) { account ->
            val archive = ArchiveData(UUID.randomUUID().toString(), metadata.name ?: "", metadata.summary ?: "",
                metadata.extra ?: "", "", 0)
            save(account, archive, data)
        }

    /** Replaces the given metadata fields and, when data is not null, the data file (under a new fileId). */
    @JvmStatic
    fun updateArchive(uuid: String, metadata: ArchiveMetadata, data: ByteArray?, callback: TapTapCallback<ArchiveData>) =
        request(callback) { account ->
            val old = read(account, uuid)
            save(account, old.copy(name = metadata.name ?: old.name, summary = metadata.summary ?: old.summary,
                extra = metadata.extra ?: old.extra), data)
        }

    @JvmStatic
    fun deleteArchive(uuid: String, callback: TapTapCallback<ArchiveData>) = request(callback) { account ->
        read(account, uuid).also { File(account, uuid).deleteRecursively() }
    }

    @JvmStatic
    fun getArchiveData(uuid: String, fileId: String, callback: TapTapCallback<ByteArray>) = request(callback) { account ->
        val file = File(File(account, uuid), fileId)
        if (!file.isFile) throw TapTapException("云存档文件不存在")
        file.readBytes()
    }

    /** Runs work on the signed-in account's folder; its result or failure goes to the callback. */
    private fun <T> request(callback: TapTapCallback<T>, work: (File) -> T) {
        worker.execute {
            val result = try {
                val openId = TapTapLogin.getCurrentTapAccount()?.openId ?: throw TapTapException("未登录 TapTap")
                work(File(TapTapKit.context.filesDir, "tapcloudsave/$openId"))
            } catch (e: Exception) {
                callback.onFail(e as? TapTapException ?: TapTapException(e.toString()))
                return@execute
            }
            callback.onSuccess(result)
        }
    }

    private fun read(account: File, uuid: String): ArchiveData {
        val meta = File(File(account, uuid), "meta.json")
        if (!meta.isFile) throw TapTapException("云存档不存在")
        return Json.decodeFromString(ArchiveData.serializer(), meta.readText())
    }

    private fun save(account: File, archive: ArchiveData, data: ByteArray?): ArchiveData {
        val folder = File(account, archive.uuid).apply { mkdirs() }
        var saved = archive.copy(modifiedAt = System.currentTimeMillis())
        if (data != null) {
            saved = saved.copy(fileId = UUID.randomUUID().toString())
            File(folder, saved.fileId).writeBytes(data)
            if (archive.fileId.isNotEmpty()) File(folder, archive.fileId).delete()
        }
        File(folder, "meta.json").writeText(Json.encodeToString(ArchiveData.serializer(), saved))
        return saved
    }
}
