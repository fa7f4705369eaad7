/*
 * Defines one Runnable that carries several unrelated jobs, picked by an integer kind. Kind 0
 * downloads a chat-head image and posts a kind 1 task to the service handler to show it. The other
 * kinds relay an index and a payload to listeners, a result registry, or callbacks. Each
 * constructor fixes the kind, and run() casts target and payload to the types that kind expects.
 */
package app.chathead

import android.content.Intent
import android.content.IntentSender
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import com.obvivia.obvivia_app.ChatHeadService
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArraySet
import G.l0_2
import M.k0
import M.p_2
import T0.k_2
import T0.m_2
import d.h_2
import h2.d_2
import w.f_2
import z.h0_2

/**
 * target and payload are untyped, so a kind paired with the wrong objects fails with
 * ClassCastException only when run() executes.
 */
class ChatHeadTask : Runnable {
    val kind: Int
    val target: Any?
    val payload: Any?
    val index: Int

    // kind = 0 : download image from URL
    // kind = 1 : show downloaded bitmap

    // kind = 2 : notify listeners
    // kind = 3 : deliver result to registered callback
    // kind = 4 : report failed intent sender launch

    // kind = 5, 6 : forward payload to callback

    override fun run() {
        // Any kind other than 0 to 5 falls into the else branch, so kind 6 and every unknown value
        // are treated as a p_2 callback.
        when (kind) {
            0 -> {
                val service = target as ChatHeadService
                val urlStr = payload as String
                // Any exception from connecting, reading or decoding yields null, so a failed
                // download is silently dropped and nothing is posted.
                val bitmap = try {
                    val conn = URL(urlStr).openConnection() as HttpURLConnection
                    // Connect and read each time out after 8000 ms, so one download can block its
                    // thread for roughly 16 seconds before failing.
                    conn.connectTimeout = 8000
                    conn.readTimeout = 8000
                    conn.instanceFollowRedirects = true
                    conn.getInputStream().use { BitmapFactory.decodeStream(it) }
                } catch (e: Exception) {
                    null
                }

                if (bitmap != null) {
                    // The bitmap is handed to the service handler as a kind 1 task with the same
                    // index, so it is shown on the handler's thread rather than the download
                    // thread.
                    service.handler.post(ChatHeadTask(index, service, bitmap))
                }
            }
            
            1 -> {
                val service = target as ChatHeadService
                val bitmap = payload as Bitmap
                // A stale download is ignored: if downloads with index 1 and 2 were started and
                // imageIndex is now 2, the bitmap for index 1 is never shown.
                if (index == service.imageIndex) {
                    val view = service.chatHeadView
                    if (view != null) {
                        val imageView = view.findViewById<ImageView>(462850)
                        if (imageView != null) {
                            imageView.setImageBitmap(bitmap)
                            imageView.visibility = View.VISIBLE
                        }
                    }
                }
            }

            2 -> {
                @Suppress("UNCHECKED_CAST")
                val listeners = target as CopyOnWriteArraySet<m_2>
                val event = payload as k_2
                // A CopyOnWriteArraySet iterates over a snapshot, so listeners added or removed
                // during the loop do not affect this pass.
                for (observer in listeners) {
                    if (observer.d) {
                        continue
                    }
                    // An index of -1 skips the b.a call, but the observer is still marked and
                    // still receives the event.
                    if (index != -1) {
                        observer.b.a(index)
                    }
                    // c is set before the event is sent to observer.a.
                    observer.c = true
                    event.a(observer.a)
                }
            }
            3 -> {
                val registry = target as h_2
                val result = (payload as k0).b
                // If no key is mapped to this index, the result is discarded.
                val key = registry.a.get(index)
                if (key != null) {
                    val entry = registry.e.get(key)
                    val cb = entry?.a
                    if (cb != null) {
                        // When a callback exists, the result is delivered only if the key was
                        // still in d, so a key already removed from d gets no delivery.
                        if (registry.d.remove(key)) {
                            cb.a(result)
                        }
                    } else {
                        // With no callback yet, the result is stored in f under the key.
                        registry.g.remove(key)
                        registry.f.put(key, result)
                    }
                }
            }
            4 -> {
                val registry = target as h_2
                val e = payload as IntentSender.SendIntentException
                // The send failure is reported as an Intent that carries the exception as an
                // extra, passed with the index and a result code of 0.
                registry.a(
                    index,
                    0,
                    Intent().setAction("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
                        .putExtra("androidx.activity.result.contract.extra.SEND_INTENT_EXCEPTION", e)
                )
            }
            5 -> {
                ((target as l0_2).d as d_2).o(
                    index,
                    payload
                )
            }
            else -> {
                (target as p_2).d(
                    f_2.b(payload as h0_2),
                    index
                )
            }
        }
    }

    constructor(service: ChatHeadService, imageUrl: String, index: Int) {
        this.kind = 0
        this.index = index
        this.target = service
        this.payload = imageUrl
    }

    constructor(index: Int, service: ChatHeadService, image: Bitmap) {
        this.kind = 1
        this.index = index
        this.target = service
        this.payload = image
    }
    
    /**
     * A general constructor that takes the kind directly. It is used for the kinds with no
     * dedicated constructor.
     */
    constructor(
        index: Int,
        kind: Int,
        target: Any?,
        payload: Any?
    ) {
        this.kind = kind
        this.target = target
        this.index = index
        this.payload = payload
    }

    /**
     * This constructor always produces kind 6, which run() handles in its else branch.
     */
    constructor(
        target: p_2,
        f: f_2,
        result: h0_2,
        index: Int
    ) {
        this.kind = 6
        this.index = index
        this.target = target
        this.payload = result
    }
}
