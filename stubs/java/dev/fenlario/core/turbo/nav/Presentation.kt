// Stands in for the dev.fenlario presentation values of the path configuration's properties.
package dev.fenlario.core.turbo.nav

enum class Presentation { DEFAULT, PUSH, REPLACE }

enum class PresentationContext { DEFAULT, MODAL }
