/*
 * Holds the arbiter's bid list; the builder copies the given bids when created and again in build,
 * so later edits to a caller's list never reach a built configuration.
 */
package io.cloudx.sdk

public class CloudXArbiterConfiguration private constructor(
    public val bids: List<CloudXArbiterBid>,
) {
    public class Builder(bids: List<CloudXArbiterBid>) {
        private val bids = bids.toList()

        /**
         * The vararg array becomes a list, which the primary constructor copies once more.
         */
        public constructor(vararg bids: CloudXArbiterBid) : this(bids.toList())

        public fun build(): CloudXArbiterConfiguration = CloudXArbiterConfiguration(
            bids = bids.toList(),
        )
    }

    public companion object {
        @JvmStatic
        public fun builder(bids: List<CloudXArbiterBid>): Builder = Builder(bids = bids)

        @JvmStatic
        public fun builder(vararg bids: CloudXArbiterBid): Builder = Builder(*bids)
    }
}
