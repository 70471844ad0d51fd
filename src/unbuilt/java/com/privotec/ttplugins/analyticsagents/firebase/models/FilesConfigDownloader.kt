/*
 * Fetches a zip named by a feature config, checks its MD5, extracts it under the app's files
 * directory and returns a JSON map from entry names to extracted file paths, with the config's
 * metadata added. downloadFeatureFiles reads the URL from "parameters" and the checksum from the
 * metadata object. It passes them to downloadAndUnzipFile, which first looks in local storage for
 * a saved path map keyed by that checksum. If none is usable it downloads, validates, unzips and
 * saves a new map. Saved maps live in TTPLocalStorage, and the zip and extracted files live in
 * context.filesDir.
 */
package com.privotec.ttplugins.analyticsagents.firebase.models

import android.content.Context
import android.util.Log
import com.privotec.ttplugins.ttpcore.common.TTPBreadCrumbs
import com.privotec.ttplugins.ttpcore.common.TTPLocalStorage
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.MessageDigest
import java.util.regex.Pattern
import java.util.zip.ZipFile
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.json.JSONObject

object FilesConfigDownloader {
    const val TAG = "FilesConfigDownloader"
    val FILE_URL = "url"
    val FILE_MD5 = "md5checksum"
    /**
     * Storage keys are this prefix joined directly to the md5, with no separator, so one checksum
     * maps to one saved set of paths whatever URL it came from.
     */
    const val DOWNLOADED_FILES_LOCATIONS_KEY = "downloaded_files_locations_key"
    /**
     * 2 MiB, or 2,097,152 bytes; a larger download only logs a warning and is still accepted.
     */
    val MAX_FILE_SIZE = 1024 * 1024 * 2L

    /**
     * On success the result holds one key per extracted zip file, plus the metadata object when
     * present. Without a usable URL and md5 it returns just the metadata, or fails if there is
     * none.
     */
    suspend fun downloadFeatureFiles(newConfig: JSONObject, context: Context, localStorage: TTPLocalStorage, httpConnectorFactory: TTPHttpConnectorFactory): Result<JSONObject> {
        Log.d(TAG, "downloadFeatureFiles: for config: $newConfig")
        val featureConfig = JSONObject()
        val (fileUrl, fileMd5) = getUrlAndMd5FromConfig(newConfig) ?: run {
            Log.e(TAG, "downloadFeatureFiles: Url and/or md5 not found")
            return if (newConfig.has(FeatureConfig.CONFIG_KEY_META_DATA)) {
                featureConfig.put(FeatureConfig.CONFIG_KEY_META_DATA, newConfig.getJSONObject(FeatureConfig.CONFIG_KEY_META_DATA))
                Result.success(featureConfig)
            } else {
                Result.failure(Exception("Url and/or md5 not found"))
            }
        }

        // Each put is wrapped separately, so one failing entry does not drop the others.
        downloadAndUnzipFile(fileUrl, fileMd5, context, localStorage, httpConnectorFactory).onSuccess {
            it.keys.forEach { filePath ->
                runCatching { featureConfig.put(filePath, it[filePath]) }
            }
        }.onFailure {
            Log.e(TAG, "downloadFeatureFiles: Failed to download/unzip file: $it")
            return Result.failure(it)
        }

        // Metadata is written after the file keys, so a zip entry named like the metadata key is
        // overwritten by it.
        if (newConfig.has(FeatureConfig.CONFIG_KEY_META_DATA)) {
            featureConfig.put(FeatureConfig.CONFIG_KEY_META_DATA, newConfig.getJSONObject(FeatureConfig.CONFIG_KEY_META_DATA))
        }
        return Result.success(featureConfig)
    }

    /**
     * optString gives an empty string for a missing key, so the emptiness check is what turns an
     * absent URL or md5 into null.
     */
    private fun getUrlAndMd5FromConfig(newConfig: JSONObject): Pair<String, String>? {
        return newConfig.optJSONObject("parameters")?.optString(FILE_URL)?.let { fileUrl ->
            newConfig.optJSONObject(FeatureConfig.CONFIG_KEY_META_DATA)?.optString(FILE_MD5)?.let { fileMd5 ->
                if (fileUrl.isNotEmpty() && fileMd5.isNotEmpty()) {
                    Pair(fileUrl, fileMd5)
                } else {
                    null
                }
            }
        }
    }

    private suspend fun downloadAndUnzipFile(url: String, md5: String, context: Context, localStorage: TTPLocalStorage, httpConnectorFactory: TTPHttpConnectorFactory): Result<HashMap<String, String>> {
        Log.d(TAG, "downloadAndUnzipFile: $url")
        Log.d(TAG, "downloadAndUnzipFile: check if file is already downloaded: $url")

        // Only a non-empty saved map counts as a cache hit; an empty or missing one falls through
        // to a fresh download.
        getZipContentsLocationsIfAlreadyDownloaded(md5, localStorage)?.let {
            if (it.isNotEmpty()) {
                Log.d(TAG, "downloadAndUnzipFile: file already downloaded, will use that; for file: $url")
                return Result.success(it)
            }
        }

        // The zip sits at filesDir/fName and extracts into a sibling directory named by removing
        // every ".zip", e.g. "pack.zip" unzips into filesDir/pack.
        downloadFileInInternalStorage(url, md5, context, httpConnectorFactory).onSuccess { zipFileName ->
            return Result.success(unzipFile(File(getDir(context, zipFileName)), getDir(context, zipFileName.replace(".zip", ""))).apply {
                // An empty result is not saved, so the next call tries the download again.
                if (isEmpty()) {
                    Log.w(TAG, "downloadAndUnzipFile: no unzipped files found")
                    return Result.failure(Exception("failed to unzip file"))
                } else {
                    saveFileDownloaded(md5, localStorage, this)
                }
            })
        }.onFailure {
            return Result.failure(it)
        }
        return Result.failure(Exception("json file object doesn't contain '$FILE_URL' or '$FILE_MD5'"))
    }

    private fun saveFileDownloaded(md5: String, localStorage: TTPLocalStorage, filesMap: HashMap<String, String>) {
        val downloadedFilesLocationsJson = JSONObject()
        filesMap.forEach {
            runCatching { downloadedFilesLocationsJson.put(it.key, it.value) }
        }
        // The map is stored as a JSON string of entry name to absolute path, later read back by
        // getZipContentsLocationsIfAlreadyDownloaded.
        localStorage.setString("$DOWNLOADED_FILES_LOCATIONS_KEY$md5", downloadedFilesLocationsJson.toString())
    }

    /**
     * Returns null when nothing is stored, when any listed file no longer exists, or when parsing
     * throws; a stored "{}" yields an empty map, which the caller treats as no cache.
     */
    private fun getZipContentsLocationsIfAlreadyDownloaded(md5: String, localStorage: TTPLocalStorage): HashMap<String, String>? {
        try {
            localStorage.getString("$DOWNLOADED_FILES_LOCATIONS_KEY$md5")?.let {
                val downloadedFilesLocationsJson = JSONObject(it)
                val downloadedFilesDict = HashMap<String, String>()
                downloadedFilesLocationsJson.keys().forEach { key ->
                    if (File(downloadedFilesLocationsJson.getString(key)).exists()) {
                        downloadedFilesDict[key] = downloadedFilesLocationsJson.getString(key)
                    } else {
                        Log.w(TAG, "getZipContentsLocationsIfAlreadyDownloaded: file ${downloadedFilesLocationsJson.getString(key)} not found in storage, will re-download zip")
                        return null
                    }
                }
                return downloadedFilesDict
            }
        } catch (e: Throwable) {
            TTPBreadCrumbs.reportNonFatalException(e)
        }
        Log.w(TAG, "getZipContentsLocationsIfAlreadyDownloaded: error getting saved files list, will re-download zip")
        return null
    }

    /**
     * Only regular files go into the returned map; directory entries are created but not listed.
     * Any exception clears the map, while files already written stay on disk.
     */
    fun unzipFile(zipFilePath: File, destDirectory: String): HashMap<String, String> {
        val resultFilesDirs = HashMap<String, String>()
        val destDir = File(destDirectory)
        if (!destDir.exists()) {
            destDir.mkdirs()
        }

        try {
            val destCanonicalPath = destDir.canonicalPath
            ZipFile(zipFilePath).use { zip ->
                zip.entries().asSequence().forEach { entry ->
                    val filePath = "$destDirectory${File.separator}${entry.name}"
                    // For example, an entry "../x" with destination filesDir/pack resolves to
                    // filesDir/x, fails the prefix check and is skipped.
                    if (!isInsideDirectory(File(filePath), destCanonicalPath)) {
                        Log.w(TAG, "unzipFile: skipping entry outside destination: ${entry.name}")
                        return@forEach
                    }
                    // The stream is opened for directory entries too and is closed by use either
                    // way.
                    zip.getInputStream(entry).use { input ->
                        if (!entry.isDirectory) {
                            extractFile(input, filePath)
                            resultFilesDirs[entry.name] = filePath
                        } else {
                            File(filePath).mkdir()
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            Log.w(TAG, "unzipFile: error unzipping file: ${e.message}")
            TTPBreadCrumbs.reportNonFatalException(e)
            resultFilesDirs.clear() // a partly extracted zip is no download: callers take an empty map as failure
        }
        return resultFilesDirs
    }

    /**
     * The separator is appended so that "/files/ab" is not taken as inside "/files/a"; the
     * equality check covers the directory itself.
     */
    private fun isInsideDirectory(file: File, dirCanonicalPath: String): Boolean {
        val fileCanonicalPath = file.canonicalPath
        return fileCanonicalPath == dirCanonicalPath ||
            fileCanonicalPath.startsWith(dirCanonicalPath.trimEnd(File.separatorChar) + File.separator)
    }

    /**
     * createNewFile leaves an existing file in place, and FileOutputStream then truncates it. The
     * data is copied in 4096-byte chunks, and the caller closes the input stream.
     */
    private fun extractFile(inputStream: InputStream, destFilePath: String) {
        val destFile = File(destFilePath)
        destFile.parentFile?.mkdirs()

        destFile.createNewFile()

        val bos = BufferedOutputStream(FileOutputStream(destFile))
        val bytesIn = ByteArray(4096)
        var read: Int
        bos.use { // closed however the copy ends
            while (inputStream.read(bytesIn).also { read = it } != -1) {
                bos.write(bytesIn, 0, read)
            }
        }
    }

    /**
     * The local name is the last "/"-separated part of the link, with spaces turned into
     * underscores and runs of dots collapsed, e.g. ".../my..file v1.zip" becomes "my.file_v1.zip".
     * It must match the name the connector saved under filesDir, or the existence check fails.
     */
    private suspend fun downloadFileInInternalStorage(link: String, md5: String, context: Context, httpConnectorFactory: TTPHttpConnectorFactory): Result<String> = suspendCoroutine { continuation ->
        Log.d(TAG, "downloadFileInInternalStorage: $link")
        var fName = link.split(File.separator).last().replace(" ", "_")
        val regex = Pattern.compile("[.][.]+").toRegex()
        fName = fName.replace(regex, ".")
        val success = httpConnectorFactory.createHttpConnector().startDownload(link, context.filesDir.path)
        val file = File(getDir(context, fName))
        // Checks run in order: connector failure, then a missing file, then the size warning, then
        // MD5. Each branch resumes the continuation once.
        when {
            !success -> {
                Log.w(TAG, "downloadFileInInternalStorage: file: $link failed failed to download.")
                continuation.resume(Result.failure(Exception("file download failed")))
            }
            !file.exists() -> {
                Log.w(TAG, "downloadFileInInternalStorage: file: $link download success but file not found.")
                continuation.resume(Result.failure(Exception("file downloaded but not found")))
            }
            else -> {
                if (file.length() > MAX_FILE_SIZE) {
                    Log.w(TAG, "downloadFileInInternalStorage: file: $link is larger than max recommended file size.")
                }

                if (!validateMD5(file, md5)) {
                    Log.w(TAG, "downloadFileInInternalStorage: file: $link failed md5 validation, is corrupted.")
                    continuation.resume(Result.failure(Exception("file md5 validation failed")))
                } else {
                    continuation.resume(Result.success(fName))
                }
            }
        }
    }

    /**
     * Returns false for a null file or any read or digest exception. The comparison is
     * case-sensitive, so an uppercase checksum in the config never matches.
     */
    private fun validateMD5(file: File?, md5: String): Boolean {
        return file?.let {
            var fis: FileInputStream? = null
            try {
                val digest = MessageDigest.getInstance("MD5").apply {
                    fis = FileInputStream(it)
                    val dataBytes = ByteArray(1024 * 8)
                    var nRead = fis!!.read(dataBytes)
                    // Reading stops when read returns -1 at end of stream.
                    while (nRead > 0) {
                        update(dataBytes, 0, nRead)
                        nRead = fis!!.read(dataBytes)
                    }
                }.digest()
                // Lowercase hex, two digits per byte
                digest.joinToString("") { b -> "%02x".format(b) } == md5
            } catch (e: Exception) {
                Log.w(TAG, "validateMD5: file: failed to validate md5 because: ${e.message}.")
                TTPBreadCrumbs.reportNonFatalException(e)
                false
            } finally {
                runCatching { fis?.close() }
            }
        } ?: false
    }

    /**
     * Builds an absolute path directly under filesDir; the name is not checked for separators.
     */
    private fun getDir(context: Context, fName: String): String {
        return "${context.filesDir.path}${File.separator}$fName"
    }
}
