/*
 * Holds the settings for one upload and flattens them into an Android Parcel so they can pass
 * between components. writeToParcel and CREATOR.createFromParcel must keep the same field order:
 * chunk size, start offset, MIME type, a presence int plus the optional max size, title, file
 * name, upload ID, then a presence int, a count and key/value string pairs for the headers. A
 * field added, removed or reordered on only one side shifts every later read, so both methods must
 * always change together.
 */
package com.melritor.padlet.uploader

import android.os.Parcel
import android.os.Parcelable
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import java.util.LinkedHashMap
import java.util.UUID

/**
 * A data class that provides various options and configurations for file uploads, including chunk size, start offset, MIME type, maximum file size,
 * title, file name, upload ID, and any injected headers. This class is Parcelable, allowing instances to be passed between Android components.
 *
 * @param chunkSize The size of each chunk when uploading a file.
 * @param startOffset The initial offset for resuming uploads (if applicable).
 * @param mimeType The MIME type of the file being uploaded.
 * @param maxFileSize The maximum allowed file size (default is null).
 * @param title The title of the upload operation (optional).
 * @param fileName The desired file name for the uploaded file (optional).
 * @param uploadId The unique ID for the upload operation (default is a UUID).
 * @param injectedHeaders Custom headers to include in the upload request.
 */
data class UploadOptions(
    @Field val chunkSize: Int = 4 * 1024,
    @Field val startOffset: Long = 0,
    @Field val mimeType: String = "application/octet-stream",
    @Field val maxFileSize: Long? = null,
    @Field val title: String? = null,
    @Field val fileName: String? = null,
    @Field val uploadId: String = UUID.randomUUID().toString(),
    @Field val injectedHeaders: Map<String, String>? = null,
) : Record, Parcelable {

    /**
     * Writes the current state of this [UploadOptions] instance to a [Parcel].
     *
     * @param dest The Parcel into which the object should be written.
     * @param flags Additional flags for the writing process.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(chunkSize)
        dest.writeLong(startOffset)
        dest.writeString(mimeType)
        // A presence flag precedes the optional size
        if (maxFileSize == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            // Example: maxFileSize 10000 writes int 1 then long 10000, while null writes only int
            // 0, so the reader knows whether a long follows.
            dest.writeLong(maxFileSize)
        }
        dest.writeString(title)
        dest.writeString(fileName)
        dest.writeString(uploadId)
        // An empty header map still writes flag 1 and count 0, so it comes back as an empty map
        // rather than null.
        dest.writeInt(if (injectedHeaders != null) 1 else 0)
        if (injectedHeaders != null) {
            dest.writeInt(injectedHeaders.size)
            // Each pair is written key first, then value, in the map's iteration order, which the
            // reader's LinkedHashMap keeps.
            for ((key, value) in injectedHeaders) {
                dest.writeString(key)
                dest.writeString(value)
            }
        }

    }

    /**
     * Describes the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     *
     * @return zero.
     */
    override fun describeContents(): Int = 0

    companion object {
        /**
         * A Parcelable.Creator object used to create instances of UploadOptions from a Parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<UploadOptions> = object : Parcelable.Creator<UploadOptions> {
            /**
             * Creates an instance of UploadOptions from a Parcel.
             *
             * @param parcel The Parcel containing the data to retrieve.
             * @return The created UploadOptions instance.
             */
            override fun createFromParcel(parcel: Parcel): UploadOptions {
                val chunkSize = parcel.readInt()
                val startOffset = parcel.readLong()
                // mimeType is non-null in the constructor, so writeToParcel always wrote a string
                // here and the !! holds for parcels made by this class.
                val mimeType = parcel.readString()!!
                // Flag 0 means no long was written, so reading one here would consume the title's
                // bytes.
                val maxFileSize = if (parcel.readInt() == 0) null else parcel.readLong()
                val title = parcel.readString()
                val fileName = parcel.readString()
                // uploadId is never null when written, matching the !! here.
                val uploadId = parcel.readString()!!
                var injectedHeaders: Map<String, String>? = null
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    // The count read just above is used as the initial capacity.
                    val headerMap = LinkedHashMap<String?, String?>(size)
                    repeat(size) {
                        // The index is evaluated before the assigned value, so the key string is
                        // read before its value, matching the write order; a repeated key keeps
                        // only the last value.
                        headerMap[parcel.readString()] = parcel.readString()
                    }
                    @Suppress("UNCHECKED_CAST")
                    injectedHeaders = headerMap as Map<String, String>
                }
                // Arguments are positional and follow the constructor's parameter order.
                return UploadOptions(
                    chunkSize,
                    startOffset,
                    mimeType,
                    maxFileSize,
                    title,
                    fileName,
                    uploadId,
                    injectedHeaders
                )
            }

            /**
             * Creates an array of UploadOptions instances.
             *
             * @param size The number of elements in the array.
             * @return An array of UploadOptions instances with the specified size.
             */
            override fun newArray(size: Int): Array<UploadOptions?> = arrayOfNulls(size)
        }
    }
}
