// Stand-in for the packet-proxy library (not served; see README): the scope its background work runs on.
package concurrency

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ProxyScope : CoroutineScope by CoroutineScope(SupervisorJob() + Dispatchers.IO)
