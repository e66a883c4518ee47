// Stands in for the dev.fenlario deep-link annotation: the path configuration uri that routes to
// the annotated destination.
package dev.fenlario.navigation.destinations

@Target(AnnotationTarget.CLASS)
annotation class FenlarioDestinationDeepLink(val uri: String)
