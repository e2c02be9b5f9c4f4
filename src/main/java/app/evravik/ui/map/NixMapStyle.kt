/*
 * Produces the JSON strings a MapLibre map needs: a complete version-8 style and GeoJSON for
 * markers and a polyline. json picks one of two palettes, builds every layer against a single
 * vector source and the glyph path under the same base, and serializes the tree; the helpers build
 * the small expression arrays the layers reuse. The two GeoJSON builders are independent of the
 * style and each take input lists in their own coordinate order.
 */
package app.evravik.ui.map

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Builds the MapLibre style for the Nix map: muted earth tones, minimal labels and
 * place names in the requested language, falling back to the default name.
 * The style has no sprite; no layer references sprite images.
 */
object NixMapStyle {
    /**
     * Attached to the vector source, so the renderer shows it whenever that source is on the map.
     */
    const val ATTRIBUTION = "© OpenStreetMap-Mitwirkende · Protomaps"

    /** Nix Map palette. */
    private class Palette(
        val water: String, val land: String, val green: String,
        val border: String, val road: String, val label: String, val halo: String,
    )

    // Light: background = water, land = muted earth.
    private val light = Palette(
        water = "#C9D8DF", land = "#EFE8DA", green = "#E4E3CF",
        border = "#B9B2A3", road = "#E2D9C6", label = "#4A4740", halo = "#F6F4EF",
    )
    // Dark: palette used when darkMode is set.
    private val dark = Palette(
        water = "#1F2A30", land = "#2E2C28", green = "#30332A",
        border = "#5B5242", road = "#3A3730", label = "#CFC8B8", halo = "#1C1D1F",
    )

    @Suppress("unused")
    private val none = JsonArray(emptyList())

    /**
     * @param tiles the base URL for the style's data and fonts; trailing slashes are trimmed.
     */
    fun json(tiles: String, darkMode: Boolean = false, lang: String = "en"): String {
        /**
         * Every colour below is read from this one palette, so dark and light styles differ only
         * in paint values and the style name.
         */
        val p = if (darkMode) dark else light
        val u = tiles.trimEnd('/')
        val style = buildJsonObject {
            put("version", 8)
            put("name", if (darkMode) "evravik-dark" else "evravik")
            // The renderer fills {fontstack} and {range}; both label layers ask for Noto Sans
            // stacks, so those must exist under this fonts path.
            put("glyphs", "$u/fonts/{fontstack}/{range}.pbf")
            // no "sprite" key: no layer below references sprite images
            putJsonObject("sources") {
                putJsonObject("osm") {
                    // All layers draw from this one archive; each layer picks its part through
                    // source-layer.
                    put("type", "vector"); put("url", "pmtiles://$u/world.pmtiles")
                    put("attribution", ATTRIBUTION)
                }
            }
            // Layers are drawn in array order, each above the previous: water background, land,
            // landcover, water, roads, borders, then labels on top.
            putJsonArray("layers") {
                // background = water
                addJsonObject {
                    put("id", "background"); put("type", "background")
                    putJsonObject("paint") { put("background-color", p.water) }
                }
                addJsonObject {
                    put("id", "earth"); put("type", "fill"); put("source", "osm")
                    put("source-layer", "earth")
                    putJsonObject("paint") { put("fill-color", p.land) }
                }
                addJsonObject {
                    put("id", "landcover"); put("type", "fill"); put("source", "osm")
                    put("source-layer", "landcover")
                    put(
                        "filter", buildJsonArray {
                            // Builds ["in", ["get","kind"], ["literal",
                            // ["forest","grassland","farmland"]]]; the literal wrapper keeps the
                            // name list from being parsed as an expression.
                            add("in"); addJsonArray("get", "kind"); add(
                                buildJsonArray {
                                    add("literal"); add(buildJsonArray {
                                        add("forest"); add("grassland"); add(
                                            "farmland"
                                        )
                                    })
                                },
                            )
                        },
                    )
                    putJsonObject("paint") {
                        // At 0.6 opacity the green blends with the land colour beneath instead of
                        // covering it.
                        put("fill-color", p.green); put("fill-opacity", 0.6)
                    }
                }
                addJsonObject {
                    put("id", "water"); put("type", "fill"); put("source", "osm")
                    put("source-layer", "water")
                    putJsonObject("paint") { put("fill-color", p.water) }
                }
                addJsonObject {
                    put("id", "roads"); put("type", "line"); put("source", "osm")
                    // Roads appear only from zoom 6 upward.
                    put("source-layer", "roads"); put("minzoom", 6)
                    put("filter", jsonEq("kind", "highway"))
                    putJsonObject("paint") {
                        put("line-color", p.road); put("line-width", 1.0)
                    }
                }
                addJsonObject {
                    put("id", "borders"); put("type", "line"); put("source", "osm")
                    put("source-layer", "boundaries")
                    put(
                        "filter", buildJsonArray {
                            // Builds ["<=", ["get","kind_detail"], 2]: a boundary with kind_detail
                            // 2 is drawn, one with 4 is not.
                            add("<="); addJsonArray("get", "kind_detail")
                            add(2)
                        },
                    )
                    putJsonObject("paint") {
                        put("line-color", p.border); put("line-width", 0.7)
                    }
                }
                addJsonObject {
                    put("id", "countries"); put("type", "symbol"); put("source", "osm")
                    // Country names show below zoom 6 and city names from zoom 4, so both label
                    // sets appear together between zoom 4 and 6.
                    put("source-layer", "places"); put("maxzoom", 6)
                    put("filter", jsonEq("kind", "country"))
                    putJsonObject("layout") {
                        put("text-field", jsonName(lang))
                        putJsonArray("text-font") { add("Noto Sans Medium") }
                        // text-max-width is in ems; names wider than 7 wrap onto further lines.
                        put("text-size", 11); put("text-max-width", 7)
                    }
                    putJsonObject("paint") {
                        put("text-color", p.label); put("text-halo-color", p.halo)
                        put("text-halo-width", 1.2)
                    }
                }
                addJsonObject {
                    put("id", "cities"); put("type", "symbol"); put("source", "osm")
                    put("source-layer", "places"); put("minzoom", 4)
                    put("filter", jsonEq("kind", "locality"))
                    putJsonObject("layout") {
                        put("text-field", jsonName(lang))
                        putJsonArray("text-font") { add("Noto Sans Regular") }
                        put("text-size", 11)
                        put(
                            "symbol-sort-key", buildJsonArray {
                                add("-"); add(0)
                                addJsonArray("get", "population_rank")
                            },
                        )
                    }
                    putJsonObject("paint") {
                        put("text-color", p.label); put("text-halo-color", p.halo)
                        put("text-halo-width", 1.2)
                    }
                }
            }
        }
        /**
         * Compact JSON with no whitespace, ready to pass to the map as a style string.
         */
        return style.toString()
    }

    // Prefer the name:<lang> tag, fall back to the default name.
    private fun jsonName(lang: String): JsonElement = buildJsonArray {
        // For lang "de" this yields ["coalesce", ["get","name:de"], ["get","name"]]; coalesce
        // returns the first non-null value, so a place without a German name shows its default
        // name.
        add("coalesce")
        addJsonArray("get", "name:$lang")
        addJsonArray("get", "name")
    }

    // MapLibre style expressions are plain JSON arrays: ["==", ["get", field], value]
    private fun jsonEq(field: String, value: String): JsonElement = buildJsonArray {
        // jsonEq("kind", "country") yields ["==", ["get","kind"], "country"], which the country
        // and city label layers use as their filters.
        add("=="); addJsonArray("get", field); add(value)
    }

    private fun prim(v: String): JsonPrimitive = JsonPrimitive(v)

    // Appends a two-element expression such as ["get", key].
    private fun JsonArrayBuilder.addJsonArray(op: String, key: String): Boolean =
        add(buildJsonArray { add(op); add(key) })

    /**
     * GeoJSON FeatureCollection for map markers; each point carries `stones`
     * (count), its index `i`, an optional `label` and an `hl` flag (1 = highlighted).
     * Coordinates are [lon, lat].
     */
    fun pointsGeoJson(points: List<MapPoint>): String = buildJsonObject {
        put("type", "FeatureCollection")
        putJsonArray("features") {
            // i is the point's position in the input list, so a feature read back from the map
            // points to points[i].
            points.forEachIndexed { i, p ->
                addJsonObject {
                    put("type", "Feature")
                    putJsonObject("properties") {
                        put("stones", p.count)
                        put("i", i)
                        // Both keys are left out rather than written as null or 0; a point without
                        // highlight has no hl property at all.
                        if (p.label != null) put("label", p.label)
                        if (p.highlight) put("hl", 1)
                    }
                    putJsonObject("geometry") {
                        put("type", "Point")
                        putJsonArray("coordinates") {
                            // GeoJSON puts longitude first, so lon is added before lat.
                            add(p.lon); add(p.lat)
                        }
                    }
                }
            }
        }
    }.toString()

    /** GeoJSON LineString for a polyline; [line] is a list of (lat,lon). */
    fun lineGeoJson(line: List<Pair<Double, Double>>): String = buildJsonObject {
        put("type", "Feature")
        // An empty properties object is still written, so the output is always a complete Feature.
        putJsonObject("properties") {}
        putJsonObject("geometry") {
            put("type", "LineString")
            putJsonArray("coordinates") {
                // An empty list yields an empty coordinates array.
                line.forEach {
                    add(
                        buildJsonArray {
                            // Each input pair is (lat, lon) and is swapped here: (48.1, 11.5)
                            // becomes [11.5, 48.1].
                            add(it.second); add(it.first)
                        }
                    ) // (lon,lat)
                }
            }
        }
    }.toString()
}
