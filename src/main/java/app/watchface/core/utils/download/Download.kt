/*
 * Downloads a URL into an output stream and reports states as a cold flow: Started first, then
 * Progress while bytes arrive, then Success or Error. Nothing runs until the flow is collected.
 * The request, the write and the closing of the stream all happen inside the collection.
 */
package app.watchface.core.utils.download

import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.contentLength
import io.ktor.http.isSuccess
import io.ktor.utils.io.core.isEmpty
import io.ktor.utils.io.core.readBytes
import java.io.OutputStream
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

sealed class DownloadResult {
    object Started : DownloadResult()
    data class Progress(val progress: Int) : DownloadResult()
    object Success : DownloadResult()
    object Error : DownloadResult()
}

/**
 * Streams the body of [url] into [stream] with its progress in percent, then closes the stream.
 * A failed request or a failed write ends in [DownloadResult.Error].
 */
fun HttpClient.downloadFile(url: String, stream: OutputStream): Flow<DownloadResult> = flow {
    emit(DownloadResult.Started)
    try {
        val succeeded = prepareGet(url).execute { response ->
            if (!response.status.isSuccess()) return@execute false
            // Without a Content-Length header, total is 0 and no Progress is emitted.
            val total = response.contentLength() ?: 0L
            val channel = response.bodyAsChannel()
            var received = 0L
            while (!channel.isClosedForRead) {
                // Reads up to DEFAULT_BUFFER_SIZE bytes per round until the body's channel is
                // closed.
                val packet = channel.readRemaining(DEFAULT_BUFFER_SIZE.toLong())
                while (!packet.isEmpty) {
                    val bytes = packet.readBytes()
                    stream.write(bytes)
                    received += bytes.size
                    // Progress is the percent received so far: 500 of 2000 bytes gives
                    // 500*100/2000 = 25. The same value can repeat across reads.
                    if (total > 0) emit(DownloadResult.Progress((received * 100 / total).toInt()))
                }
            }
            true
        }
        emit(if (succeeded) DownloadResult.Success else DownloadResult.Error)
    } catch (e: Exception) {
        emit(DownloadResult.Error)
    } finally {
        // Closed on every outcome, so the caller must not write to the stream afterwards.
        stream.close()
    }
}
