/*
 * Waits three seconds, then returns a fixed list of three image URLs, with no network access.
 */
package com.evridor.apps.digitalsignage

import kotlinx.coroutines.delay

suspend fun getTestImages(): List<String> {
    // Suspends the calling coroutine rather than blocking its thread.
    delay(3000)
    return listOf(
        "https://media-bucket.example/background-3.jpg",
        "https://media-bucket.example/background-2.jpg",
        "https://media-bucket.example/background-1.jpg"
    )
}
