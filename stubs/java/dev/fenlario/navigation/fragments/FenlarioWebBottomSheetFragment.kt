// Stands in for the dev.fenlario modal web destination: a web destination that modal routes show
// as a dialog.
package dev.fenlario.navigation.fragments

import dev.fenlario.navigation.destinations.FenlarioDestinationDeepLink

@FenlarioDestinationDeepLink(uri = "fenlario://fragment/web/modal")
class FenlarioWebBottomSheetFragment : FenlarioWebFragment()
