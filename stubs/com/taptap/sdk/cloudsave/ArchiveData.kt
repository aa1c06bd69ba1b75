// Stand-in for TapTap's cloud-save service: an archive's metadata as the service keeps and lists it, and the
// metadata a request sends.
package com.taptap.sdk.cloudsave

import kotlinx.serialization.Serializable

@Serializable
data class ArchiveData(
    val uuid: String,
    val name: String,
    val summary: String,
    val extra: String,
    val fileId: String,
    val modifiedAt: Long
)

/** Sent with create and update; on update a null field keeps the stored value. */
data class ArchiveMetadata(val name: String?, val summary: String?, val extra: String?)
