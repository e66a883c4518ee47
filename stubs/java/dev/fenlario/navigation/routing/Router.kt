// Stands in for the dev.fenlario router's decisions: CANCEL stops a proposed route, NAVIGATE lets
// the navigator show its destination.
package dev.fenlario.navigation.routing

object Router {
    enum class Decision { NAVIGATE, CANCEL }
}
