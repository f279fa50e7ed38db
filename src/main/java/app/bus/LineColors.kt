/*
 * Maps line names and hex color codes to drawable and color resources. The widget factories call
 * getBulletRes and getBulletTextColor together for each badge, while getStationIconRes picks a
 * station icon from a hex code.
 */
package app.bus

import android.graphics.Color

object LineColors {
    /**
     * Color.rgb packs each triple into an opaque ARGB int, with alpha fixed at 255.
     */
    val red = Color.rgb(204, 5, 5)
    val green = Color.rgb(0, 128, 64)
    val blue = Color.rgb(3, 51, 135)
    val yellow = Color.rgb(232, 209, 20)
    val orange = Color.rgb(217, 84, 0)
    val brown = Color.rgb(150, 79, 0)
    val gray = Color.rgb(102, 102, 102)
    val lightGray = Color.rgb(158, 158, 158)
    val purple = Color.rgb(130, 43, 166)
    val lime = Color.rgb(82, 191, 46)
    val lightBlue = Color.rgb(51, 120, 194)

    const val lightBlueHex = "00AEEF"
    const val blueHex = "006CB7"
    const val redHex = "EE352E"
    const val greenHex = "6CBE45"
    const val yellowHex = "FAA61A"
    const val purpleHex = "B933AD"
    const val darkGreenHex = "00933C"
    const val magentaHex = "D0006F"

    /**
     * Matching is exact and case sensitive, so a lower-case code or one with a leading # falls
     * through to the light gray icon.
     */
    fun getStationIconRes(color: String): Int = when (color) {
        greenHex -> R.drawable.ic_subway_green
        redHex -> R.drawable.ic_subway_red
        yellowHex -> R.drawable.ic_subway_yellow
        blueHex -> R.drawable.ic_subway_blue
        darkGreenHex -> R.drawable.ic_subway_dark_green
        magentaHex -> R.drawable.ic_subway_magenta
        purpleHex -> R.drawable.ic_subway_purple
        lightBlueHex -> R.drawable.ic_subway_lightblue
        else -> R.drawable.ic_subway_lightgray
    }

    /**
     * The express check runs first, so any express name gets an express shape; other names are
     * tested as substrings of each group in order, so "Q" gets circle_nqrw and "12" gets
     * circle_123.
     */
    fun getBulletRes(name: String, isExpress: Boolean): Int = when {
        isExpress -> when (name) {
            "7" -> R.drawable.circle_express_7
            "6" -> R.drawable.circle_express_6
            "F" -> R.drawable.circle_express_f
            else -> R.drawable.circle_express
        }
        name == "SIR" -> R.drawable.circle_sir
        "123".contains(name) -> R.drawable.circle_123
        "456".contains(name) -> R.drawable.circle_456
        "ACE".contains(name) -> R.drawable.circle_ace
        "NQRW".contains(name) -> R.drawable.circle_nqrw
        "BDFM".contains(name) -> R.drawable.circle_bdfm
        "JZ".contains(name) -> R.drawable.circle_jz
        "L".contains(name) -> R.drawable.circle_l
        "7".contains(name) -> R.drawable.circle_7
        "G".contains(name) -> R.drawable.circle_g
        "S".contains(name) -> R.drawable.circle_l
        else -> R.drawable.circle_l
    }

    /**
     * Uses the same substring test, so only names found within "NQRW" get black text and every
     * other name gets white.
     */
    fun getBulletTextColor(name: String): Int = when {
        "NQRW".contains(name) -> Color.BLACK
        else -> Color.WHITE
    }
}
