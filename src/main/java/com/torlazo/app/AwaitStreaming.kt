package com.torlazo.app

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the streaming result has been completed. */
internal suspend fun awaitStreaming(deferred: CompletableDeferred<String>): String = deferred.await()
