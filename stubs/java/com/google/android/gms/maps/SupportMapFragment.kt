// Stands in for the Google Maps map fragment: a plain view whose GoogleMap is handed to
// getMapAsync callbacks (posted to the main looper) once that view exists.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class SupportMapFragment : Fragment() {
    private var map: GoogleMap? = null
    private val waiting = mutableListOf<OnMapReadyCallback>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // A plain FrameLayout stands in for the rendered map view that the Google Maps fragment
        // creates.
        val view = FrameLayout(inflater.context)
        val map = GoogleMap(view)
        view.setOnTouchListener { _, event -> map.onTouch(event) }
        this.map = map
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callbacks = waiting.toList()
        waiting.clear()
        callbacks.forEach(::getMapAsync)
    }

    override fun onDestroyView() {
        map = null
        super.onDestroyView()
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (map == null) {
            waiting.add(callback)
            return
        }
        // A view destroyed before the post runs sends the callback back to wait for the next view.
        Handler(Looper.getMainLooper()).post { map?.let(callback::onMapReady) ?: waiting.add(callback) }
    }
}
