/*
 * Base class that an adapter extends to load and show app-open ads and report whether one is
 * ready. Results flow back through the CloudXAppOpenMediatorListener stored by setListener, and
 * the object is released through CloudXDestroyable.
 */
package io.cloudx.sdk.mediator

import androidx.annotation.RestrictTo
import io.cloudx.sdk.CloudXDestroyable

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
abstract class CloudXAppOpenMediator : CloudXDestroyable {

    /**
     * Both thread requirements default to MAIN; a subclass overrides them to declare BACKGROUND or
     * ANY.
     */
    open fun getLoadThreadRequirement(): CloudXMediatorThreadRequirement {
        return CloudXMediatorThreadRequirement.MAIN
    }

    open fun getShowThreadRequirement(): CloudXMediatorThreadRequirement {
        return CloudXMediatorThreadRequirement.MAIN
    }

    abstract fun load(params: CloudXMediatorLoadParams)

    abstract fun show(params: CloudXMediatorShowParams)

    abstract fun isAdReady(): Boolean

    abstract fun getListener(): CloudXAppOpenMediatorListener?

    abstract fun setListener(listener: CloudXAppOpenMediatorListener?)
}
