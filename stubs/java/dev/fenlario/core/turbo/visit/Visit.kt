// Stands in for the dev.fenlario visit types: a proposed route and a visit made in the session's
// web view.
package dev.fenlario.core.turbo.visit

import android.os.Bundle
import dev.fenlario.core.turbo.session.SessionCallback

enum class VisitAction { ADVANCE, REPLACE, RESTORE }

data class VisitOptions(val action: VisitAction = VisitAction.ADVANCE)

data class VisitProposal(
    val location: String,
    val options: VisitOptions,
    val bundle: Bundle?,
    val properties: Map<String, Any>,
)

// destinationIdentifier names the destination that made the visit; an empty identifier is
// replaced by a fresh one when the session starts the visit.
data class Visit(
    val location: String,
    val destinationIdentifier: Int,
    val restoreWithCachedSnapshot: Boolean,
    val reload: Boolean,
    val callback: SessionCallback?,
    val identifier: String,
    val completedOffline: Boolean,
    val options: VisitOptions,
)
