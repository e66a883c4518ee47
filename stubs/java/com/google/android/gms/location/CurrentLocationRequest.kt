// Stands in for the fused location provider's current-location request and its constants.
package com.google.android.gms.location

object Granularity {
    const val GRANULARITY_PERMISSION_LEVEL = 0
}

object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
    const val PRIORITY_BALANCED_POWER_ACCURACY = 102
}

class CurrentLocationRequest private constructor(
    val granularity: Int,
    val priority: Int,
    val maxUpdateAgeMillis: Long,
    val durationMillis: Long,
) {
    class Builder {
        private var granularity = Granularity.GRANULARITY_PERMISSION_LEVEL
        private var priority = Priority.PRIORITY_BALANCED_POWER_ACCURACY
        private var maxUpdateAgeMillis = 60_000L
        private var durationMillis = Long.MAX_VALUE

        /**
         * Setters accept any value here, unlike Play services, whose builder rejects negative
         * maximum ages or nonpositive durations.
         */
        fun setGranularity(granularity: Int) = apply { this.granularity = granularity }
        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }
        fun setDurationMillis(millis: Long) = apply { durationMillis = millis }
        fun build() = CurrentLocationRequest(granularity, priority, maxUpdateAgeMillis, durationMillis)
    }
}
