/*
 * Groups a staged file with its ParcelFileDescriptor and a CountDownLatch, so the three travel
 * together as one value.
 */
package com.ralvolor.escapethetitanic.audio

import android.os.ParcelFileDescriptor
import java.io.File
import java.util.concurrent.CountDownLatch

internal data class PendingSoundEffectLoad(
    val stagedFile: File,
    val parcel: ParcelFileDescriptor,
    val latch: CountDownLatch,
)
