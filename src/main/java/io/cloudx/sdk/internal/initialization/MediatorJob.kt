/*
 * Starts mediator setup by handing the configured mediator list, app context, readiness registry
 * and telemetry trackers to the service's mediator initializer, returning whatever its
 * resolveAndInitialize call returns.
 */
package io.cloudx.sdk.internal.initialization

import android.content.Context

import io.cloudx.sdk.internal.config.AppLovinInitializationConfig
import io.cloudx.sdk.internal.mediator.MediatorReadinessRegistry
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker

/**
 * Test mode is forwarded as the initializer's isDebug flag, so one switch drives both.
 */
internal suspend fun mediatorJob(
    initializationService: InitializationService,
    appContext: Context,
    appLovinConfig: AppLovinInitializationConfig,
    mediatorReadiness: MediatorReadinessRegistry,
    testModeEnabled: Boolean,
    metricsTelemetryTracker: MetricsTelemetryTracker,
    eventTelemetryTracker: EventTelemetryTracker,
) = initializationService.mediatorInitializerService.resolveAndInitialize(
    context = appContext,
    mediators = appLovinConfig.mediators,
    readinessRegistry = mediatorReadiness,
    isDebug = testModeEnabled,
    metricsTracker = metricsTelemetryTracker,
    eventTracker = eventTelemetryTracker,
)
