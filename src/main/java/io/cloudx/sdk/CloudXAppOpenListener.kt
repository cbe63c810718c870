/*
 * App-open ads reuse the fullscreen callbacks and add none of their own.
 */
package io.cloudx.sdk

interface CloudXAppOpenListener : CloudXFullscreenAdListener
