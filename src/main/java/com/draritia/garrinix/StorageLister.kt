package com.draritia.garrinix

import android.os.Environment
import android.os.storage.StorageManager
import android.provider.MediaStore
import java.util.Locale

/**
 * The mounted storage volumes the videos can be kept on. A storage's name is the one the system
 * shows; its path is the volume's MediaStore name, the value the storage setting holds (see
 * FeatureFlags.Storage: an SD card's name is its id, which its folder path contains).
 */
class StorageLister {

    class Storage(val name: String, val path: String)

    fun getStorages(): List<Storage> {
        val context = App.getInstance().getContext()
        val storages = ArrayList<Storage>()
        val storageManager = context.getSystemService(StorageManager::class.java) ?: return storages
        for (volume in storageManager.storageVolumes) {
            if (volume.state != Environment.MEDIA_MOUNTED) continue
            val volumeName = if (volume.isPrimary) {
                MediaStore.VOLUME_EXTERNAL_PRIMARY
            } else {
                volume.uuid?.lowercase(Locale.ROOT) ?: continue
            }
            storages.add(Storage(volume.getDescription(context), volumeName))
        }
        return storages
    }
}
