package com.torlazo.app

import kotlinx.coroutines.CompletableDeferred

/** Suspends until the display result has been completed. */
internal suspend fun awaitDisplayReady(deferred: CompletableDeferred<String>): String = deferred.await()
