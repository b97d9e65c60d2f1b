/*
 * Resolves and caches one host's InetAddress set, produced by a creator function that returns
 * either addresses or an exception. resolve runs the creator under a lock, uses the fallback when
 * no addresses come back, orders IPv4 first, records the error and notifies registered callbacks.
 * The getters read that cached state, and resolveOrGetResult resolves only while nothing is
 * cached. Factories build resolvers from literal address strings or from a host name, optionally
 * running the lookup in a coroutine that is polled until a timeout.
 */
package app.dns

import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

open class AddressResolver(
    open val creator: (force: Boolean) -> Pair<Array<InetAddress>?, Exception?>,
    val fallback: (() -> Array<InetAddress>?)?,
    val name: String?,
    private val description: String?,
    val fixed: Boolean = false
) {
    /**
     * callbackLock guards the callback map, while resolveLock keeps creator runs and their cached
     * results from interleaving between threads.
     */
    private val callbackLock = ReentrantLock()
    private val resolveLock = ReentrantLock()
    private var addresses: Array<InetAddress>? = null

    /**
     * The value selects when a callback fires: null means every run with both values, true only
     * when addresses exist, and false only when an error exists.
     */
    private val callbacks by lazy { LinkedHashMap<(Exception?, Array<InetAddress>?) -> Boolean, Boolean?>() }

    /**
     * Wraps a fixed array, so the creator never fails and ignores its force flag.
     */
    constructor(addresses: Array<InetAddress>, name: String?, description: String?) : this(
        creator = { addresses to null },
        fallback = null,
        name = name,
        description = description
    )

    open val addressesOrNull: Array<InetAddress>?
        get() = addresses

    var error: Exception? = null
        private set

    private var resolveCalled = false

    private fun runCallbacks() {
        callbackLock.withLock {
            if (callbacks.isNotEmpty()) {
                // Iterates over a copy so that entries can be removed from the live map during the
                // loop. A callback returning false is dropped; so is one whose awaited value is
                // absent, since remove then falls to false.
                callbacks.toMap().forEach { (callback, success) ->
                    val remove = when (success) {
                        null -> callback(this.error, this.addresses)
                        true -> this.addresses?.let { callback(null, it) } ?: false
                        false -> this.error?.let { callback(it, null) } ?: false
                    }
                    if (!remove) callbacks.remove(callback)
                }
            }
        }
    }

    open fun getAddresses(): Array<InetAddress> {
        // A stored error takes precedence, because resolve clears addresses whenever it keeps an
        // error.
        if (error != null) throw IllegalStateException("Resolving failed with $error, cannot retrieve results")
        return addresses ?: throw IllegalStateException("resolve() hasn't been called")
    }

    open fun resolve(force: Boolean, forceCreator: Boolean) {
        // resolveCalled is set before the force check, so it is true even when this call throws.
        val reResolve = addresses != null
        resolveCalled = true

        if (reResolve && !force) throw IllegalStateException("resolve() has already been called and force is false")

        resolveLock.withLock {
            if (reResolve || addresses == null) {
                val result = creator(forceCreator)
                // The creator must supply at least one side of the pair.
                if (result.first == null && result.second == null) throw IllegalStateException("Either the resolved addresses or the occurred exception may be null, not both")
                // The fallback runs only when the creator returned no addresses.
                val resolved = result.first ?: fallback?.invoke()
                // IPv4 addresses are sorted before all others
                addresses = resolved?.sortedWith(compareBy<InetAddress> { it !is Inet4Address })?.toTypedArray()
                // The error is kept only when neither creator nor fallback produced addresses. The
                // sort is stable, so [v6a, v4b, v6c] becomes [v4b, v6a, v6c].
                error = if (addresses == null) result.second else null
                runCallbacks()
            }
        }
    }

    open fun resolveOrGetResult(
        force: Boolean = false,
        forceCreator: Boolean = false
    ): Array<InetAddress> {
        // With force, a previous failure is retried: addresses are null after a failure, so the
        // creator runs again.
        if (error != null && !force) throw IllegalStateException("Resolving failed with $error, cannot retrieve results")
        // The lock is reentrant, so resolve can take it again on this thread. Existing addresses
        // are returned as they are, even when force is true.
        resolveLock.withLock {
            if (addresses == null) {
                resolve(force, forceCreator)
            }
            return getAddresses()
        }
    }

    open fun resolveOrGetResultOrNull(
        force: Boolean = false,
        forceCreator: Boolean = false
    ): Array<InetAddress>? {
        // Any earlier error yields null without a retry, whatever force says.
        if (error != null) return null
        resolveLock.withLock {
            if (addresses == null) {
                resolve(force, forceCreator)
            }
            return addressesOrNull
        }
    }

    enum class ResolveType {
        BLOCKING, ASYNC_BLOCKING, ASYNC_EAGER
    }

    companion object {
        private val defaultResolver: (String) -> Array<InetAddress> = { InetAddress.getAllByName(it) }
        /**
         * The default uses getAllByName, whose lookup failures are caught in fromHostName and
         * returned as the pair's exception.
         */
        var resolver: (String) -> Array<InetAddress> = defaultResolver
            private set

        /**
         * hostAddresses must be non-empty, because first() throws on an empty collection when the
         * description is set.
         */
        fun fromHostAddresses(hostAddresses: Collection<String>, hostName: String?) =
            AddressResolver(
                creator = {
                    try {
                        val addresses = hostAddresses.map {
                            when (hostName) {
                                // When hostName is set, each literal is parsed and rebuilt with
                                // getByAddress, so the address carries that name without a lookup.
                                // A failure on any entry fails the whole set.
                                null -> InetAddress.getByName(it)
                                else -> InetAddress.getByAddress(hostName, InetAddress.getByName(it).address)
                            }
                        }
                        addresses.toTypedArray() to null
                    } catch (e: Exception) {
                        null to e
                    }
                },
                fallback = null,
                name = hostName,
                fixed = true,
                description = hostAddresses.first()
            )

        fun fromHostName(
            hostName: String,
            resolveType: ResolveType = ResolveType.BLOCKING,
            coroutineScope: CoroutineScope = GlobalScope,
            timeout: Int? = 4500
        ): AddressResolver {
            val lookup: () -> Pair<Array<InetAddress>?, Exception?> = {
                try {
                    resolver(hostName) to null
                } catch (e: Exception) {
                    null to e
                }
            }

            // BLOCKING ignores the force flag and looks up on the calling thread.
            val strict: (Boolean) -> Pair<Array<InetAddress>?, Exception?> = when (resolveType != ResolveType.BLOCKING) {
                true -> {
                    // ASYNC_EAGER starts the lookup at once, while other async types wait until
                    // the first creator call starts it.
                    var deferred = coroutineScope.async(
                        start = if (resolveType == ResolveType.ASYNC_EAGER) CoroutineStart.DEFAULT else CoroutineStart.LAZY,
                        block = { lookup() }
                    )

                    // Polls the lookup in 5 ms steps until it completes or the timeout passes;
                    // a lookup without addresses is scheduled again for the next call
                    val timed: (Boolean) -> Pair<Array<InetAddress>?, Exception?> = { force ->
                        val result = when (force && resolveType == ResolveType.ASYNC_EAGER) {
                            // A forced call on ASYNC_EAGER runs a fresh lookup instead of reusing
                            // the prepared one.
                            true -> coroutineScope.async { lookup() }.apply {
                                start()
                                var time = 0
                                while (!isCompleted) {
                                    // Only sleep time is counted, so the default 4500 allows at
                                    // most 900 sleeps of 5 ms; a null timeout waits indefinitely.
                                    if (timeout != null && time >= timeout) {
                                        break
                                    }
                                    Thread.sleep(5)
                                    time += 5
                                }
                            }.let {
                                when {
                                    !it.isCompleted -> {
                                        // On timeout the lookup is cancelled and a
                                        // TimeoutException is returned in the pair.
                                        it.cancel()
                                        null to TimeoutException("Timeout of $timeout exceeded")
                                    }

                                    else -> it.getCompleted()
                                }
                            }

                            else -> deferred.apply {
                                start()
                                var time = 0
                                while (!isCompleted) {
                                    if (timeout != null && time >= timeout) {
                                        break
                                    }
                                    Thread.sleep(5)
                                    time += 5
                                }
                            }.let {
                                when {
                                    !it.isCompleted -> {
                                        it.cancel()
                                        null to TimeoutException("Timeout of $timeout exceeded")
                                    }

                                    else -> it.getCompleted()
                                }
                            }
                        }

                        if (result.first == null) {
                            // A fresh deferred replaces the used one, so the next call retries;
                            // under ASYNC_EAGER it starts immediately.
                            deferred = coroutineScope.async(
                                start = if (resolveType == ResolveType.ASYNC_EAGER) CoroutineStart.DEFAULT else CoroutineStart.LAZY,
                                block = { lookup() }
                            )
                        }

                        result
                    }
                    timed
                }

                // BLOCKING runs lookup directly on the calling thread.
                false -> { _ -> lookup() }
            }

            return AddressResolver(
                creator = strict,
                fallback = null,
                name = hostName,
                description = null
            )
        }
    }
}
