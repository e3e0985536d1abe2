/*
 * Hosts a MapLibre MapView inside Compose and keeps its style in step with the route, marker, POI,
 * hazard and group state passed in. The first effect ties the view to the lifecycle, gets the
 * MapLibreMap asynchronously, stores it in `map`, and registers the click, gesture and camera
 * listeners once. A second effect loads a style, lets addLayers create every source, image and
 * layer, and only then publishes `style`. The data effects key on `style`, return early while it
 * is null, and push GeoJSON into sources looked up by id, so that order matters. The camera
 * effects key on `map` and on the integer request counters.
 */
package fr.garvolin.app.ui.map

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Shader
import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import fr.garvolin.app.BuildConfig
import fr.garvolin.app.R
import fr.garvolin.app.hazards.Hazard
import fr.garvolin.app.live.GroupMember
import fr.garvolin.app.poi.Poi
import fr.garvolin.app.poi.PoiCategory
import fr.garvolin.app.routing.GeoMath
import fr.garvolin.app.routing.LatLon
import fr.garvolin.app.routing.Route
import kotlinx.coroutines.delay
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.Property
import org.maplibre.android.style.layers.PropertyFactory
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/**
 * Loaded instead of BuildConfig.MAP_STYLE_URL whenever darkMode is true.
 */
private const val DARK_STYLE_URL = "https://tiles.openfreemap.org/styles/dark"

/**
 * ZOOM_CLOSE is used both for the focus jump and for the near end of the recenter toggle;
 * ZOOM_WIDE is the far end.
 */
private const val ZOOM_WIDE = 13.0
private const val ZOOM_CLOSE = 17.0
/**
 * Camera tilt in degrees while following in navigation, applied only when `tilted` is true.
 */
private const val NAV_TILT = 55.0

/**
 * GeoJSON source ids. addLayers creates them all empty, the effects fill them, and each layer in
 * addLayers binds to one of them; SRC_USER_CONE feeds both the cone and the navigation arrow.
 */
private const val SRC_ALT = "route-alt"
private const val SRC_BIKE = "parked-bike"
private const val SRC_DEST = "dest"
private const val SRC_GROUP = "group"
private const val SRC_HAZARD = "hazards"
private const val SRC_ROUTE = "route"
private const val SRC_START = "start"
private const val SRC_TRAVELED = "route-traveled"
private const val SRC_USER = "user"
private const val SRC_USER_CONE = "user-cone"
private const val SRC_VIA = "via"
/**
 * Source-layer name expected inside the style's vector tiles; the POI layers are added only when
 * the style already has a source called TILE_SOURCE.
 */
private const val TILE_POI_LAYER = "poi"
private const val TILE_SOURCE = "openmaptiles"

/** Carte MapLibre : itinéraires, position, POI, dangers, vélo garé et membres du groupe. */
@Composable
fun BikeMap(
    modifier: Modifier,
    routes: List<Route>,
    selectedRoute: Int,
    user: UserMarker?,
    destination: LatLon?,
    start: LatLon?,
    via: List<LatLon>,
    navigating: Boolean,
    tilted: Boolean = true,
    following: Boolean,
    traveled: TraveledSplit?,
    darkMode: Boolean,
    poiCategories: Set<PoiCategory>,
    bike: LatLon?,
    hazards: List<Hazard>,
    onHazardClick: (Hazard) -> Unit,
    groupMembers: List<GroupMember>,
    focus: LatLon?,
    focusRequest: Int,
    recenterRequest: Int,
    routeBottomPaddingPx: Int,
    onLongPress: (LatLon) -> Unit,
    onPoiClick: (Poi?) -> Unit,
    onUserGesture: () -> Unit,
    onVisibleBoundsChanged: (LatLngBounds) -> Unit,
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Created once per composition with no saved state; the lifecycle observer below forwards
    // start, resume, pause and stop to it, and disposal calls onDestroy.
    val mapView = remember { MapView(context).apply { onCreate(null) } }
    // Set by getMapAsync; until then every camera effect returns early.
    var map by remember { mutableStateOf<MapLibreMap?>(null) }
    // Non-null only after addLayers has run on the current style; reset to null on each style
    // switch so the data effects stop writing and rerun once the new style is ready.
    var style by remember { mutableStateOf<Style?>(null) }
    // Makes the initial, non-animated centring on the user happen only once outside navigation, so
    // later position updates don't pull the camera back.
    var centeredOnce by remember { mutableStateOf(false) }
    // The map listeners are registered only once inside getMapAsync, so they read these holders to
    // reach the latest callbacks and hazard list without being registered again.
    val currentOnLongPress by rememberUpdatedState(onLongPress)
    val currentOnGesture by rememberUpdatedState(onUserGesture)
    val currentOnPoiClick by rememberUpdatedState(onPoiClick)
    val currentOnHazardClick by rememberUpdatedState(onHazardClick)
    val currentHazards by rememberUpdatedState(hazards)
    val currentOnBounds by rememberUpdatedState(onVisibleBoundsChanged)

    // Keyed on the lifecycle object; disposal removes the observer and also destroys the MapView.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> mapView.onStart()
                Lifecycle.Event.ON_RESUME -> mapView.onResume()
                Lifecycle.Event.ON_PAUSE -> mapView.onPause()
                Lifecycle.Event.ON_STOP -> mapView.onStop()
                else -> Unit
            }
        }
        lifecycle.addObserver(observer)
        mapView.getMapAsync { m ->
            map = m
            m.uiSettings.isCompassEnabled = true
            m.uiSettings.setAttributionMargins(16, 0, 0, 16)
            // Returning true consumes the long press so it is reported only through onLongPress.
            m.addOnMapLongClickListener { latLng ->
                currentOnLongPress(LatLon(latLng.latitude, latLng.longitude))
                true
            }
            // Resolves a tap in two steps, hazard first and then POI, and returns true only when a
            // POI was built; a tap on empty map still calls onPoiClick, with null.
            m.addOnMapClickListener { latLng ->
                val screen = m.projection.toScreenLocation(latLng)
                // Un danger signalé a la priorité sur la POI OSM dessous.
                val hazardHit = m.queryRenderedFeatures(screen, HAZARD_LAYER).firstOrNull()
                // The "id" property set by the hazards effect is matched back against the current
                // list; if no hazard matches, the tap falls through to the POI lookup.
                hazardHit?.getStringProperty("id")?.let { id ->
                    currentHazards.firstOrNull { it.id == id }?.let {
                        currentOnHazardClick(it)
                        return@addOnMapClickListener true
                    }
                }
                // Only the circle layer is queried; a Poi is built only when the subclass maps to
                // a category and the geometry is a Point, otherwise null is passed on.
                val features = m.queryRenderedFeatures(screen, POI_CIRCLE_LAYER)
                val feature = features.firstOrNull()
                val poi = feature?.let { f ->
                    PoiCategory.ofSubclass(f.getStringProperty("subclass"))?.let { category ->
                        (f.geometry() as? Point)?.let {
                            Poi(category, LatLon(it.latitude(), it.longitude()), f.getStringProperty("name"))
                        }
                    }
                }
                currentOnPoiClick(poi)
                poi != null
            }
            m.addOnCameraMoveStartedListener { reason ->
                if (reason == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    currentOnGesture()
                }
            }
            m.addOnCameraIdleListener {
                // Runs each time the camera settles, after gestures and programmatic animations
                // alike.
                currentOnBounds(m.projection.visibleRegion.latLngBounds)
            }
        }
        onDispose {
            lifecycle.removeObserver(observer)
            mapView.onDestroy()
        }
    }

    // The factory hands back the remembered instance, so recomposition never creates a second
    // MapView.
    AndroidView(factory = { mapView }, modifier = modifier)

    // Reruns when the map first arrives and on every darkMode toggle.
    LaunchedEffect(map, darkMode) {
        val m = map ?: return@LaunchedEffect
        // Cleared before setStyle so the data effects pause and don't write into a style that is
        // about to be replaced.
        style = null
        val url = if (darkMode) DARK_STYLE_URL else BuildConfig.MAP_STYLE_URL
        // The callback runs once the style has loaded; layers are added before `style` is
        // published so the sources already exist when the data effects look them up.
        m.setStyle(Style.Builder().fromUri(url)) { s ->
            addLayers(s, context)
            style = s
        }
    }

    // Splits the selected route at the snapped position so the part already covered and the part
    // still ahead draw as separate lines.
    LaunchedEffect(style, routes, selectedRoute, traveled) {
        val s = style ?: return@LaunchedEffect
        // Every route except the selected one is drawn as an alternative; if selectedRoute is out
        // of range, all routes become alternatives and nothing is drawn as the main route.
        val alternatives = routes
            .filterIndexed { index, _ -> index != selectedRoute }
            .map { toFeature(it.points) }
        s.getSourceAs<GeoJsonSource>(SRC_ALT)
            ?.setGeoJson(FeatureCollection.fromFeatures(alternatives))
        val route = routes.getOrNull(selectedRoute)
        val (traveledPts, remainingPts) = when {
            route == null -> emptyList<LatLon>() to emptyList()
            // With no split known yet, the whole route counts as remaining.
            traveled == null -> emptyList<LatLon>() to route.points
            else -> {
                // The index is clamped into the point range. Example: 5 points, segmentIndex 2,
                // snapped S gives traveled p0,p1,p2,S and remaining S,p3,p4; with segmentIndex 4,
                // remaining is just [S].
                val i = traveled.segmentIndex.coerceIn(0, route.points.lastIndex)
                (route.points.subList(0, i + 1) + traveled.snapped) to
                    (listOf(traveled.snapped) + route.points.subList((i + 1).coerceAtMost(route.points.size), route.points.size))
            }
        }
        // A line needs at least two points, so a one-point side is sent as an empty collection and
        // its layer draws nothing.
        s.getSourceAs<GeoJsonSource>(SRC_TRAVELED)?.setGeoJson(
            FeatureCollection.fromFeatures(if (traveledPts.size >= 2) listOf(toFeature(traveledPts)) else emptyList())
        )
        s.getSourceAs<GeoJsonSource>(SRC_ROUTE)?.setGeoJson(
            FeatureCollection.fromFeatures(if (remainingPts.size >= 2) listOf(toFeature(remainingPts)) else emptyList())
        )
    }

    // Start + destination + via in a single pass.
    LaunchedEffect(style, destination, via, start) {
        // A null start or destination, or an empty via list, empties its source, which removes the
        // marker.
        val s = style ?: return@LaunchedEffect
        s.getSourceAs<GeoJsonSource>(SRC_START)?.setGeoJson(
            FeatureCollection.fromFeatures(listOfNotNull(start?.let { Feature.fromGeometry(toPoint(it)) }))
        )
        s.getSourceAs<GeoJsonSource>(SRC_DEST)?.setGeoJson(
            FeatureCollection.fromFeatures(destination?.let { listOf(Feature.fromGeometry(toPoint(it))) }.orEmpty())
        )
        s.getSourceAs<GeoJsonSource>(SRC_VIA)?.setGeoJson(
            FeatureCollection.fromFeatures(via.map { Feature.fromGeometry(toPoint(it)) })
        )
    }

    // Category filters.
    LaunchedEffect(style, poiCategories) {
        // An empty category set gives a filter that matches no subclass, hiding all POIs.
        val s = style ?: return@LaunchedEffect
        val filter = poiFilter(poiCategories)
        for (id in listOf(POI_CIRCLE_LAYER, POI_ICON_LAYER)) {
            // Both layers are missing when the style has no tile source; getLayer then returns
            // null and the else branch skips them.
            when (val layer = s.getLayer(id)) {
                is CircleLayer -> layer.setFilter(filter)
                is SymbolLayer -> layer.setFilter(filter)
                else -> Unit
            }
        }
    }

    LaunchedEffect(style, bike) {
        val s = style ?: return@LaunchedEffect
        // A null bike position empties the source, which hides both the disc and the icon.
        s.getSourceAs<GeoJsonSource>(SRC_BIKE)?.setGeoJson(
            FeatureCollection.fromFeatures(
                bike?.let { listOf(Feature.fromGeometry(toPoint(it))) }.orEmpty()
            )
        )
    }

    LaunchedEffect(style, hazards) {
        val s = style ?: return@LaunchedEffect
        // The "id" property written here is what the click listener reads back to find the tapped
        // hazard.
        val features = hazards.map { h ->
            Feature.fromGeometry(toPoint(h.position)).apply { addStringProperty("id", h.id) }
        }
        s.getSourceAs<GeoJsonSource>(SRC_HAZARD)?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    LaunchedEffect(style, groupMembers) {
        val s = style ?: return@LaunchedEffect
        // The "name" property is what the group-name text layer shows under each disc.
        val features = groupMembers.map { m ->
            Feature.fromGeometry(toPoint(m.position)).apply { addStringProperty("name", m.name) }
        }
        s.getSourceAs<GeoJsonSource>(SRC_GROUP)?.setGeoJson(FeatureCollection.fromFeatures(features))
    }

    // Camera jump on request only, not when the focus point changes.
    LaunchedEffect(focusRequest) {
        // Keyed only on the counter, so `focus` is read at run time; 0 means no request, and a
        // request made before the map exists is not replayed once it arrives.
        if (focusRequest == 0) return@LaunchedEffect
        val m = map ?: return@LaunchedEffect
        val target = focus ?: return@LaunchedEffect
        m.animateCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(target), ZOOM_CLOSE), 600)
    }

    // Also keyed on routes and selectedRoute because the cone heading can come from the route when
    // the fix has no bearing.
    LaunchedEffect(style, user, routes, selectedRoute) {
        val s = style ?: return@LaunchedEffect
        s.getSourceAs<GeoJsonSource>(SRC_USER)?.setGeoJson(
            FeatureCollection.fromFeatures(user?.let { listOf(Feature.fromGeometry(toPoint(it.position))) }.orEmpty())
        )
        // The fix's own bearing wins; otherwise the direction of the route segment nearest the
        // user is used, and with neither the cone source is emptied.
        val heading = user?.let { it.bearing ?: routes.getOrNull(selectedRoute)?.let { r -> bearingAlong(r, it.position) } }
        val cone = if (user != null && heading != null) {
            listOf(Feature.fromGeometry(toPoint(user.position)).apply { addNumberProperty("bearing", heading) })
        } else {
            emptyList()
        }
        s.getSourceAs<GeoJsonSource>(SRC_USER_CONE)?.setGeoJson(FeatureCollection.fromFeatures(cone))
    }

    // Navigation: the 3D arrow replaces the dot+bike+cone (hidden outside nav).
    LaunchedEffect(style, navigating) {
        val s = style ?: return@LaunchedEffect
        // The arrow reads SRC_USER_CONE, so without a heading it has nothing to draw even while
        // navigating.
        s.getLayer("user-arrow")?.setProperties(
            PropertyFactory.visibility(if (navigating) Property.VISIBLE else Property.NONE)
        )
        for (id in listOf("user-cone", "user-bike")) {
            s.getLayer(id)?.setProperties(
                PropertyFactory.visibility(if (navigating) Property.NONE else Property.VISIBLE)
            )
        }
    }

    // Guidage seul : caméra suivie inclinée "tête en haut".
    LaunchedEffect(map, user, navigating, following, tilted) {
        val m = map ?: return@LaunchedEffect
        val u = user ?: return@LaunchedEffect
        if (navigating && following) {
            // If neither the fix nor the route gives a heading, the builder keeps the current
            // camera bearing.
            val heading = u.bearing ?: routes.getOrNull(selectedRoute)?.let { bearingAlong(it, u.position) }
            val zoom = zoomForSpeed(u.speedMps)
            m.animateCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(toLatLng(u.position))
                        .zoom(zoom)
                        .tilt(if (tilted) NAV_TILT else 0.0)
                        .bearing(heading ?: m.cameraPosition.bearing)
                        .padding(0.0, 300.0, 0.0, 0.0)   // top padding: the position sits lower on screen
                        .build()
                ),
                900
            )
        } else if (!navigating && !centeredOnce) {
            // Set before moving so the jump to zoom 14 happens once, on the first fix seen while
            // not navigating.
            centeredOnce = true
            m.moveCamera(CameraUpdateFactory.newLatLngZoom(toLatLng(u.position), 14.0))
        }
    }

    val density = LocalDensity.current
    // Route framing: status bar + margin on top, side margins, bottom sheet + margin below.
    val statusTop = WindowInsets.statusBars.getTop(density)
    // Values in pixels. Example at density 2 with a 48 px status bar: top 48 + 192 = 240, sides
    // 80, and a 600 px sheet gives a bottom of 648.
    val routePaddingVertical = statusTop + with(density) { 96.dp.roundToPx() }
    val routePaddingPx = with(density) { 40.dp.roundToPx() }
    val routeBottom = routeBottomPaddingPx + with(density) { 24.dp.roundToPx() }
    // Frames the selected route when not navigating; routeBottom is a key so the framing follows
    // changes in sheet height.
    LaunchedEffect(map, routes, selectedRoute, navigating, routeBottom) {
        val m = map ?: return@LaunchedEffect
        val route = routes.getOrNull(selectedRoute) ?: return@LaunchedEffect
        if (navigating || route.points.size < 2) return@LaunchedEffect
        // A key change cancels the running effect during this wait, so bursts of changes end in a
        // single camera animation.
        delay(150)
        val bounds = LatLngBounds.Builder().includes(route.points.map { toLatLng(it) }).build()
        // Bottom padding is capped at 66% of the view height: with a 1000 px view, 800 becomes
        // 660. Before layout, when the height is 0, the value is used uncapped.
        val availableBottom = if (mapView.height > 0) routeBottom.coerceAtMost((mapView.height * 0.66).toInt()) else routeBottom
        m.animateCamera(
            CameraUpdateFactory.newLatLngBounds(
                bounds,
                routePaddingPx,
                routePaddingVertical,
                routePaddingPx,
                availableBottom
            ),
            600
        )
    }

    // Manual recenter request: toggles between close and wide zoom, north up and flat.
    LaunchedEffect(recenterRequest) {
        // 0 means no request; each new counter value toggles the zoom around the user.
        if (recenterRequest == 0) return@LaunchedEffect
        val m = map ?: return@LaunchedEffect
        val u = user ?: return@LaunchedEffect
        // From 16.5 or closer the camera goes wide to 13, otherwise close to 17; bearing and tilt
        // are reset to north-up and flat.
        val zoom = if (m.cameraPosition.zoom >= 16.5) ZOOM_WIDE else ZOOM_CLOSE
        m.animateCamera(
            CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(toLatLng(u.position)).zoom(zoom).bearing(0.0).tilt(0.0).build()
            ),
            600
        )
    }
}

/** Navigation zoom: closer at low speed. */
private fun zoomForSpeed(speedMps: Double?): Double {
    // A null speed counts as 0 km/h. Example: 5 m/s is 18 km/h, which falls in the second band and
    // gives 17.0; exactly 12 km/h also gives 17.0.
    val kmh = (speedMps ?: 0.0) * 3.6
    return when {
        kmh < 12 -> 17.5
        kmh < 22 -> 17.0
        kmh < 32 -> 16.5
        else -> 16.0
    }
}

/**
 * Example: a category named WATER gives "poi-water". addLayers registers images under this name
 * and the icon layer looks them up by it, so both must use this function.
 */
private fun poiIconName(c: PoiCategory) = "poi-${c.name.lowercase()}"

/** Filter on the OSM subclass. */
private fun poiFilter(categories: Set<PoiCategory>) =
    Expression.`in`(
        Expression.get("subclass"),
        Expression.literal(categories.flatMap { it.subclasses }.toTypedArray())
    )

/** Category-indexed style expression via the subclass. */
private fun byCategory(value: (PoiCategory) -> Expression, fallback: Expression): Expression {
    // One match stop per subclass, each mapped to its category's value; subclasses listed under no
    // category take the fallback.
    val stops = PoiCategory.entries.flatMap { c ->
        c.subclasses.map { Expression.stop(it, value(c)) }
    }
    return Expression.match(Expression.get("subclass"), fallback, *stops.toTypedArray())
}

@DrawableRes
private fun poiIconRes(c: PoiCategory): Int = when (c) {
    PoiCategory.WATER -> R.drawable.ic_poi_water
    PoiCategory.REPAIR -> R.drawable.ic_poi_repair
    PoiCategory.TOILETS -> R.drawable.ic_poi_toilets
    PoiCategory.PARKING -> R.drawable.ic_poi_parking
    PoiCategory.CHARGING -> R.drawable.ic_poi_charging
    PoiCategory.CAFE -> R.drawable.ic_poi_cafe
    PoiCategory.BAKERY -> R.drawable.ic_poi_bakery
    PoiCategory.FOOD -> R.drawable.ic_poi_food
    PoiCategory.SHOP -> R.drawable.ic_poi_shop
}

/**
 * The POI ids are filtered by the category effect and the circle one is queried on tap;
 * HAZARD_LAYER is queried first on tap.
 */
private const val POI_CIRCLE_LAYER = "garvolin-poi-circle"
private const val POI_ICON_LAYER = "garvolin-poi-icon"
private const val HAZARD_LAYER = "hazard-circle"

/**
 * Layers are added in draw order, bottom to top: alternative routes, traveled part, casing, route
 * line, POIs, hazards, parked bike, via/start/destination, group, heading cone, user marker and
 * navigation arrow.
 */
private fun addLayers(style: Style, context: Context) {
    // All sources start empty; each one is created exactly once per style load.
    for (id in listOf(SRC_ALT, SRC_TRAVELED, SRC_ROUTE, SRC_USER, SRC_USER_CONE, SRC_DEST, SRC_VIA, SRC_BIKE, SRC_HAZARD, SRC_START, SRC_GROUP)) {
        style.addSource(GeoJsonSource(id))
    }
    // Images are registered before the layers that name them; a drawable that fails to load is
    // skipped, leaving its layer without an icon.
    style.addImage("user-bike", userMarkerBitmap(context))
    style.addImage("user-cone", headingConeBitmap())
    style.addImage("user-arrow", navArrowBitmap(context))
    ContextCompat.getDrawable(context, R.drawable.ic_hazard)?.let { style.addImage("hazard", it.toBitmap(48, 48)) }
    ContextCompat.getDrawable(context, R.drawable.ic_bike_parked)?.let { style.addImage("parked-bike", it.toBitmap(64, 64)) }
    // Category icons for the POI layer.
    for (c in PoiCategory.entries) {
        ContextCompat.getDrawable(context, poiIconRes(c))?.let { style.addImage(poiIconName(c), it.toBitmap(48, 48)) }
    }

    style.addLayer(
        LineLayer("route-alt-line", SRC_ALT).withProperties(
            PropertyFactory.lineColor(Color.parseColor("#8A9BA8")),
            PropertyFactory.lineWidth(8f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
        )
    )
    /* Already-covered route: gray. */
    style.addLayer(
        LineLayer("route-traveled-line", SRC_TRAVELED).withProperties(
            PropertyFactory.lineColor(Color.parseColor("#9AA5A0")),
            PropertyFactory.lineWidth(9f),
            PropertyFactory.lineOpacity(0.8f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
        )
    )
    // The white casing is wider than the route line added after it, so it shows as a border on
    // both sides.
    style.addLayer(
        LineLayer("route-casing", SRC_ROUTE).withProperties(
            PropertyFactory.lineColor(Color.WHITE),
            PropertyFactory.lineWidth(17f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
        )
    )
    style.addLayer(
        LineLayer("route-line", SRC_ROUTE).withProperties(
            PropertyFactory.lineColor(Color.parseColor("#1B7F4B")),
            PropertyFactory.lineWidth(12f),
            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND)
        )
    )

    // POIs from the vector tiles: a colored dot per category, visible from zoom 13; no labels.
    if (style.getSource(TILE_SOURCE) != null) {
        // Uses the tile source's own POI features rather than a GeoJSON source, so these points
        // come from the style's data.
        style.addLayer(
            CircleLayer(POI_CIRCLE_LAYER, TILE_SOURCE).apply {
                sourceLayer = TILE_POI_LAYER
                minZoom = 13f
                // Starts with the default-on categories; the category effect replaces this filter
                // once the style is published.
                filter = poiFilter(PoiCategory.entries.filter { it.defaultOn }.toSet())
                setProperties(
                    PropertyFactory.circleRadius(11f),
                    PropertyFactory.circleColor(byCategory({ Expression.color(Color.parseColor(it.color)) }, Expression.color(Color.GRAY))),
                    PropertyFactory.circleStrokeColor(Color.WHITE),
                    PropertyFactory.circleStrokeWidth(2f)
                )
            }
        )
        // Icon on top of the dot.
        style.addLayer(
            SymbolLayer(POI_ICON_LAYER, TILE_SOURCE).apply {
                // Same source layer, zoom floor and starting filter as the circle layer, so the
                // icons appear only over matching dots.
                sourceLayer = TILE_POI_LAYER
                minZoom = 13f
                filter = poiFilter(PoiCategory.entries.filter { it.defaultOn }.toSet())
                setProperties(
                    PropertyFactory.iconImage(byCategory({ Expression.literal(poiIconName(it)) }, Expression.literal(""))),
                    PropertyFactory.iconSize(0.5f),
                    PropertyFactory.iconAllowOverlap(true),
                    PropertyFactory.iconIgnorePlacement(true)
                )
            }
        )
    }

    // Hazards under the bike (tappable), over the POIs.
    style.addLayer(
        CircleLayer(HAZARD_LAYER, SRC_HAZARD).withProperties(
            PropertyFactory.circleRadius(12f),
            PropertyFactory.circleColor(Color.parseColor("#F57C00")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(2f)
        )
    )
    // Hazard icons are drawn over the orange discs from the same source.
    style.addLayer(
        SymbolLayer("hazard-icon", SRC_HAZARD).withProperties(
            PropertyFactory.iconImage("hazard"),
            PropertyFactory.iconSize(0.45f),
            PropertyFactory.iconAllowOverlap(true)
        )
    )
    // Parked bike: brown disc + bike icon.
    style.addLayer(
        CircleLayer("bike-circle", SRC_BIKE).withProperties(
            PropertyFactory.circleRadius(13f),
            PropertyFactory.circleColor(Color.parseColor("#6D4C41")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(3f)
        )
    )
    // The parked-bike image was registered in this function under the same name.
    style.addLayer(
        SymbolLayer("bike-icon", SRC_BIKE).withProperties(
            PropertyFactory.iconImage("parked-bike"),
            PropertyFactory.iconSize(0.45f),
            PropertyFactory.iconAllowOverlap(true)
        )
    )

    style.addLayer(
        CircleLayer("via-circle", SRC_VIA).withProperties(
            PropertyFactory.circleRadius(7f),
            PropertyFactory.circleColor(Color.parseColor("#E08A00")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(3f)
        )
    )
    style.addLayer(
        CircleLayer("start-circle", SRC_START).withProperties(
            PropertyFactory.circleRadius(9f),
            PropertyFactory.circleColor(Color.parseColor("#2E7D32")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(3f)
        )
    )
    style.addLayer(
        CircleLayer("dest-circle", SRC_DEST).withProperties(
            PropertyFactory.circleRadius(9f),
            PropertyFactory.circleColor(Color.parseColor("#D64545")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(3f)
        )
    )
    // Membres du groupe : disque violet, avec leur nom au-dessous.
    style.addLayer(
        CircleLayer("group-circle", SRC_GROUP).withProperties(
            PropertyFactory.circleRadius(8f),
            PropertyFactory.circleColor(Color.parseColor("#7E57C2")),
            PropertyFactory.circleStrokeColor(Color.WHITE),
            PropertyFactory.circleStrokeWidth(3f)
        )
    )
    // The offset moves each name below its disc; overlap is allowed so names are never hidden by
    // collision.
    style.addLayer(
        SymbolLayer("group-name", SRC_GROUP).withProperties(
            PropertyFactory.textField(Expression.get("name")),
            PropertyFactory.textFont(arrayOf("Noto Sans Regular")),
            PropertyFactory.textSize(12f),
            PropertyFactory.textOffset(arrayOf(0f, 1.4f)),
            PropertyFactory.textColor(Color.parseColor("#4527A0")),
            PropertyFactory.textHaloColor(Color.WHITE),
            PropertyFactory.textHaloWidth(2f),
            PropertyFactory.textAllowOverlap(true)
        )
    )
    // Heading cone (below dots).
    style.addLayer(
        SymbolLayer("user-cone", SRC_USER_CONE).withProperties(
            PropertyFactory.iconImage("user-cone"),
            PropertyFactory.iconRotate(Expression.get("bearing")),
            PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
            PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true)
        )
    )
    // The user-bike image already contains the ring and disc drawn by userMarkerBitmap.
    style.addLayer(
        SymbolLayer("user-bike", SRC_USER).withProperties(
            PropertyFactory.iconImage("user-bike"),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true)
        )
    )
    // Navigation mode: 3D-looking arrow that replaces the dot+bike+cone, hidden by default.
    style.addLayer(
        SymbolLayer("user-arrow", SRC_USER_CONE).withProperties(
            PropertyFactory.iconImage("user-arrow"),
            PropertyFactory.iconRotate(Expression.get("bearing")),
            PropertyFactory.iconSize(1.3f),
            PropertyFactory.iconRotationAlignment(Property.ICON_ROTATION_ALIGNMENT_MAP),
            PropertyFactory.iconPitchAlignment(Property.ICON_PITCH_ALIGNMENT_MAP),
            PropertyFactory.iconAllowOverlap(true),
            PropertyFactory.iconIgnorePlacement(true),
            PropertyFactory.visibility(Property.NONE)
        )
    )
}

/** Navigation arrow with a 3D look: dark blue thickness, gradient top face, white outline and bike icon. */
private fun navArrowBitmap(context: Context): Bitmap {
    // Sizes are in dp times density. Example at density 2: a 128 × 152 px bitmap. The same chevron
    // is drawn repeatedly with a downward offset: first a blurred shadow at 11 dp, then eight dark
    // copies from 6.4 dp to 0.8 dp, then the top face and its outline at 0.
    val d = context.resources.displayMetrics.density
    val size = (64 * d).toInt()
    val h = (76 * d).toInt()
    val bmp = Bitmap.createBitmap(size, h, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val cx = size / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.argb(90, 0, 0, 0)
    paint.maskFilter = BlurMaskFilter(4f * d, BlurMaskFilter.Blur.NORMAL)
    c.drawPath(navArrowChevron(cx, d, size, 11 * d), paint)
    paint.maskFilter = null
    // Carving: dark layers for the thickness, then the top face.
    paint.color = Color.parseColor("#163F80")
    // Drawn from the deepest copy upward, so each layer covers the one below it and only a rim of
    // the dark copies shows below the face.
    for (i in 8 downTo 1) c.drawPath(navArrowChevron(cx, d, size, i * 0.8f * d), paint)
    paint.shader = LinearGradient(0f, 4f * d, 0f, 60 * d, Color.parseColor("#4A8BF0"), Color.parseColor("#2A6FDB"), Shader.TileMode.CLAMP)
    c.drawPath(navArrowChevron(cx, d, size, 0f), paint)
    // The shader is cleared before stroking so the outline uses the plain white colour.
    paint.shader = null
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 3f * d
    paint.strokeJoin = Paint.Join.ROUND
    paint.color = Color.WHITE
    c.drawPath(navArrowChevron(cx, d, size, 0f), paint)
    // Reset to FILL after the outline so the icon drawn next isn't affected.
    paint.style = Paint.Style.FILL
    // Bike icon on the top face.
    ContextCompat.getDrawable(context, R.drawable.ic_bike_parked)?.let { icon ->
        val s = (20 * d).toInt()
        val top = (28 * d).toInt()
        // The icon is 20 dp square and centred horizontally, starting 28 dp from the top.
        icon.setBounds((cx - s / 2f).toInt(), top, (cx + s / 2f).toInt(), top + s)
        icon.draw(c)
    }
    return bmp
}

private fun navArrowChevron(cx: Float, d: Float, size: Int, dy: Float): Path {
    val p = Path()
    // Tip at 4 dp, wings at 60 dp and an inner notch at 47 dp, all shifted down by dy; the largest
    // offset, 11 dp, still fits inside the 76 dp height.
    p.moveTo(cx, 4 * d + dy)
    p.lineTo(size - 5f * d, 60 * d + dy)
    p.lineTo(cx, 47 * d + dy)
    p.lineTo(5f * d, 60 * d + dy)
    p.close()
    return p
}

private fun userMarkerBitmap(context: Context): Bitmap {
    // Example at density 2: a 68 px square with r = 34. The shadow sits 1 dp lower, the white ring
    // has radius r − 2 dp, the inner disc r − 5 dp, and the icon is inset 9 dp on each side, which
    // makes it 32 px.
    val d = context.resources.displayMetrics.density
    val size = (34 * d).toInt()
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val r = size / 2f
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    paint.color = Color.argb(60, 0, 0, 0)
    c.drawCircle(r, r + 1f * d, r - 1.5f * d, paint)
    paint.color = Color.WHITE
    c.drawCircle(r, r, r - 2f * d, paint)
    paint.color = Color.parseColor("#2A6FDB")
    c.drawCircle(r, r, r - 5f * d, paint)
    ContextCompat.getDrawable(context, R.drawable.ic_bike_parked)?.let { icon ->
        val inset = (9 * d).toInt()
        icon.setBounds(inset, inset, size - inset, size - inset)
        icon.draw(c)
    }
    return bmp
}

/** Blue heading cone pointing up, rotated by the style. */
private fun headingConeBitmap(): Bitmap {
    // A fixed 220 px, not scaled by density. The apex sits at the bitmap centre, so rotating the
    // icon about its centre pivots the cone around the user's position.
    val size = 220
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmp)
    val cx = size / 2f
    val path = Path().apply {
        moveTo(cx, cx)
        lineTo(cx - 48f, 8f)
        quadTo(cx, -10f, cx + 48f, 8f)
        close()
    }
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    // The fill fades from partly opaque at the apex to transparent at the top edge.
    paint.shader = LinearGradient(cx, cx, cx, 0f, Color.argb(150, 42, 111, 219), Color.argb(0, 42, 111, 219), Shader.TileMode.CLAMP)
    c.drawPath(path, paint)
    return bmp
}

/**
 * Converts each point into a GeoJSON position, which puts longitude first.
 */
private fun toFeature(points: List<LatLon>) =
    Feature.fromGeometry(LineString.fromLngLats(points.map { toPoint(it) }))

/**
 * The arguments are swapped here because Point takes longitude first.
 */
private fun toPoint(p: LatLon) = Point.fromLngLat(p.lon, p.lat)

private fun toLatLng(p: LatLon) = LatLng(p.lat, p.lon)

/**
 * Finds the nearest vertex with a linear scan and returns the bearing of the segment starting
 * there. Example: with 4 points and the last one nearest, index 3 is clamped to 2, giving the
 * p2→p3 bearing; a route with fewer than two points yields null.
 */
private fun bearingAlong(route: Route, p: LatLon): Double? {
    if (route.points.size < 2) return null
    val best = route.points.indices.minBy { GeoMath.distance(route.points[it], p) }
    val i = best.coerceAtMost(route.points.size - 2)
    return GeoMath.bearing(route.points[i], route.points[i + 1])
}
