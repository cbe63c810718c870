/*
 * A single-method callback that receives the arbiter's result when it completes.
 */
package io.cloudx.sdk

public fun interface CloudXArbiterListener {
    public fun onCompleted(result: CloudXArbiterResult)
}
