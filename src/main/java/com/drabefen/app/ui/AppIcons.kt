/*
 * Defines a fixed set of 24 by 24 vector icons as lazily built ImageVector properties on a
 * singleton. Each property passes a lambda of PathBuilder calls to the private icon helper. The
 * helper runs the lambda on a fresh PathBuilder, puts the resulting nodes into one white-filled
 * path on a 24-unit viewport, and builds the ImageVector. Each icon is one path filled with the
 * library's default non-zero rule. So an inner contour wound opposite to its enclosing contour
 * becomes a hole, while a shape wound the same way, or placed inside such a hole, stays filled.
 * Kotlin's default lazy mode is synchronized, so each block runs once, on the first successful
 * read, and its result is reused afterwards.
 */
package com.drabefen.app.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.DefaultFillType
import androidx.compose.ui.graphics.vector.DefaultStrokeLineCap
import androidx.compose.ui.graphics.vector.DefaultStrokeLineJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathBuilder
import androidx.compose.ui.unit.dp

/**
 * Vector icons built in Kotlin code, each created lazily on first use.
 */
object AppIcons {

    /**
     * Screen and base form one outer contour. It runs counterclockwise on screen: up the screen's
     * right side, across the top, down the left, then out along a base bar that spans the full
     * width from x 0 to 24 between y 18 and 20.
     */
    val laptop: ImageVector by lazy {
        icon("Laptop") { path ->
            path.moveTo(20f, 18f)
            // Corners have radius 2, with control points 1.1 units along each tangent, about 0.55
            // of the radius, the usual cubic fit for a quarter circle. From (20,18) the controls
            // are (21.1,18) and (22,17.1), ending at (22,16).
            path.curveTo(21.1f, 18f, 22f, 17.1f, 22f, 16f)
            path.verticalLineTo(6f)
            path.curveTo(22f, 4.9f, 21.1f, 4f, 20f, 4f)
            path.horizontalLineTo(4f)
            path.curveTo(2.9f, 4f, 2f, 4.9f, 2f, 6f)
            path.verticalLineTo(16f)
            path.curveTo(2f, 17.1f, 2.9f, 18f, 4f, 18f)
            path.horizontalLineTo(0f)
            path.verticalLineTo(20f)
            path.horizontalLineTo(24f)
            path.verticalLineTo(18f)
            path.horizontalLineTo(20f)
            path.close()
            // This rectangle, from (4,6) to (20,16), is wound clockwise, opposite to the outer
            // contour, so it cuts out the screen and leaves a 2-unit frame on every side.
            path.moveTo(4f, 6f)
            path.horizontalLineTo(20f)
            path.verticalLineTo(16f)
            path.horizontalLineTo(4f)
            path.verticalLineTo(6f)
            path.close()
        }
    }

    /**
     * Three separate filled pieces make up the mouse: two upper buttons and the body. A 2-unit gap
     * between y 9 and 11 splits the buttons from the body, and a 2-unit gap between x 11 and 13
     * splits the buttons from each other.
     */
    val mouse: ImageVector by lazy {
        icon("Mouse") { path ->
            path.moveTo(13f, 1.07f)
            path.verticalLineTo(9f)
            path.horizontalLineTo(20f)
            path.curveTo(20f, 4.92f, 16.95f, 1.56f, 13f, 1.07f)
            path.close()
            path.moveTo(4f, 15f)
            path.curveTo(4f, 19.42f, 7.58f, 23f, 12f, 23f)
            // reflectiveCurveTo mirrors the previous second control point (7.58,23) through the
            // current point (12,23) to get (16.42,23), so the body's bottom is a symmetric round
            // from x 4 to 20.
            path.reflectiveCurveTo(20f, 19.42f, 20f, 15f)
            path.verticalLineTo(11f)
            path.horizontalLineTo(4f)
            path.verticalLineTo(15f)
            path.close()
            path.moveTo(11f, 1.07f)
            path.curveTo(7.05f, 1.56f, 4f, 4.92f, 4f, 9f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(1.07f)
            path.close()
        }
    }

    /**
     * One closed contour with no inner contour, so the folder renders solid. The tab is the step
     * from (10,4) down the diagonal to (12,6).
     */
    val folder: ImageVector by lazy {
        icon("Folder") { path ->
            path.moveTo(10f, 4f)
            path.horizontalLineTo(4f)
            path.curveTo(2.9f, 4f, 2.01f, 4.9f, 2.01f, 6f)
            path.lineTo(2f, 18f)
            path.curveTo(2f, 19.1f, 2.9f, 20f, 4f, 20f)
            path.horizontalLineTo(20f)
            path.curveTo(21.1f, 20f, 22f, 19.1f, 22f, 18f)
            path.verticalLineTo(8f)
            path.curveTo(22f, 6.9f, 21.1f, 6f, 20f, 6f)
            path.horizontalLineTo(12f)
            path.lineTo(10f, 4f)
            path.close()
        }
    }

    /**
     * Same outer contour as folder, started at (20,6). The second subpath is the rectangle 4..20
     * by 8..18 wound the other way, which leaves a 2-unit border plus the solid strip and tab
     * above y 8.
     */
    val folderOpen: ImageVector by lazy {
        icon("FolderOpen") { path ->
            path.moveTo(20f, 6f)
            path.horizontalLineTo(12f)
            path.lineTo(10f, 4f)
            path.horizontalLineTo(4f)
            path.curveTo(2.9f, 4f, 2.01f, 4.9f, 2.01f, 6f)
            path.lineTo(2f, 18f)
            path.curveTo(2f, 19.1f, 2.9f, 20f, 4f, 20f)
            path.horizontalLineTo(20f)
            path.curveTo(21.1f, 20f, 22f, 19.1f, 22f, 18f)
            path.verticalLineTo(8f)
            path.curveTo(22f, 6.9f, 21.1f, 6f, 20f, 6f)
            path.close()
            path.moveTo(20f, 18f)
            path.horizontalLineTo(4f)
            path.verticalLineTo(8f)
            path.horizontalLineTo(20f)
            path.verticalLineTo(18f)
            path.close()
        }
    }

    /**
     * The clipboard contour runs counterclockwise on screen. Its top edge rises between x 9.18 and
     * 14.82 into a rounded knob peaking at (12,0).
     */
    val contentPaste: ImageVector by lazy {
        icon("ContentPaste") { path ->
            path.moveTo(19f, 2f)
            path.horizontalLineTo(14.82f)
            path.curveTo(14.4f, 0.84f, 13.3f, 0f, 12f, 0f)
            // Mirroring the previous control point (13.3,0) through (12,0) gives (10.7,0), so the
            // knob is symmetric about x 12.
            path.reflectiveCurveTo(9.6f, 0.84f, 9.18f, 2f)
            path.horizontalLineTo(5f)
            path.curveTo(3.9f, 2f, 3f, 2.9f, 3f, 4f)
            path.verticalLineTo(20f)
            path.curveTo(3f, 21.1f, 3.9f, 22f, 5f, 22f)
            path.horizontalLineTo(19f)
            path.curveTo(20.1f, 22f, 21f, 21.1f, 21f, 20f)
            path.verticalLineTo(4f)
            path.curveTo(21f, 2.9f, 20.1f, 2f, 19f, 2f)
            path.close()
            // A circle of radius 1 centered on (12,3), traced clockwise, punches a hole in the
            // knob.
            path.moveTo(12f, 2f)
            path.curveTo(12.55f, 2f, 13f, 2.45f, 13f, 3f)
            path.reflectiveCurveTo(12.55f, 4f, 12f, 4f)
            path.reflectiveCurveTo(11f, 3.55f, 11f, 3f)
            path.reflectiveCurveTo(11.45f, 2f, 12f, 2f)
            path.close()
            // The sheet cutout is also clockwise. Its top edge dips from y 4 to y 7 between x 7
            // and 17, so that band stays filled as the clip.
            path.moveTo(19f, 20f)
            path.horizontalLineTo(5f)
            path.verticalLineTo(4f)
            path.horizontalLineTo(7f)
            path.verticalLineTo(7f)
            path.horizontalLineTo(17f)
            path.verticalLineTo(4f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(20f)
            path.close()
        }
    }

    /**
     * The first subpath is a solid L, 2 units thick, along the top (y 1..3) and left (x 2..4) of
     * the back sheet. The front sheet's outer contour, 6..21 by 5..23, follows.
     */
    val contentCopy: ImageVector by lazy {
        icon("ContentCopy") { path ->
            path.moveTo(16f, 1f)
            path.horizontalLineTo(4f)
            path.curveTo(2.9f, 1f, 2f, 1.9f, 2f, 3f)
            path.verticalLineTo(17f)
            path.horizontalLineTo(4f)
            path.verticalLineTo(3f)
            path.horizontalLineTo(16f)
            path.verticalLineTo(1f)
            path.close()
            path.moveTo(19f, 5f)
            path.horizontalLineTo(8f)
            path.curveTo(6.9f, 5f, 6f, 5.9f, 6f, 7f)
            path.verticalLineTo(21f)
            path.curveTo(6f, 22.1f, 6.9f, 23f, 8f, 23f)
            path.horizontalLineTo(19f)
            path.curveTo(20.1f, 23f, 21f, 22.1f, 21f, 21f)
            path.verticalLineTo(7f)
            path.curveTo(21f, 5.9f, 20.1f, 5f, 19f, 5f)
            path.close()
            // This clockwise rectangle, 8..19 by 7..21, hollows the front sheet and leaves a
            // 2-unit border on every side, for example x 6 to 8 on the left and y 21 to 23 at the
            // bottom.
            path.moveTo(19f, 21f)
            path.horizontalLineTo(8f)
            path.verticalLineTo(7f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(21f)
            path.close()
        }
    }

    /**
     * The first subpath is the right half-link, filled with no hole. Its lower end is cut by a
     * line of slope 1, from (17.79,14.99) to (19.25,16.45), which runs parallel to the slash.
     */
    val linkOff: ImageVector by lazy {
        icon("LinkOff") { path ->
            // Chain-broken / unlinked icon.
            path.moveTo(17f, 7f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(8.9f)
            path.horizontalLineTo(17f)
            path.curveTo(18.71f, 8.9f, 20.1f, 10.29f, 20.1f, 12f)
            path.curveTo(20.1f, 13.43f, 19.12f, 14.63f, 17.79f, 14.99f)
            path.lineTo(19.25f, 16.45f)
            path.curveTo(20.88f, 15.61f, 22f, 13.95f, 22f, 12f)
            path.curveTo(22f, 9.24f, 19.76f, 7f, 17f, 7f)
            path.close()
            // This subpath merges the left half-link, the bar stub from x 8 at y 11..13, and the
            // slash into one contour. The points (2,4.27), (5.11,7.38), (6.66,8.93), (8.73,11),
            // (10.73,13) and (19.73,22) all lie on y = x + 2.27, the slash's upper-left edge.
            path.moveTo(2f, 4.27f)
            path.lineTo(5.11f, 7.38f)
            path.curveTo(3.29f, 8.12f, 2f, 9.91f, 2f, 12f)
            path.curveTo(2f, 14.76f, 4.24f, 17f, 7f, 17f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(15.1f)
            path.horizontalLineTo(7f)
            path.curveTo(5.29f, 15.1f, 3.9f, 13.71f, 3.9f, 12f)
            path.curveTo(3.9f, 10.41f, 5.11f, 9.1f, 6.66f, 8.93f)
            path.lineTo(8.73f, 11f)
            path.horizontalLineTo(8f)
            path.verticalLineTo(13f)
            path.horizontalLineTo(10.73f)
            // The slash's other edge runs from (21,20.73) back to (3.27,3) along y = x - 0.27. The
            // two edges are 2.54 apart vertically, which is about 1.8 units measured across the
            // slash.
            path.lineTo(19.73f, 22f)
            path.lineTo(21f, 20.73f)
            path.lineTo(3.27f, 3f)
            path.lineTo(2f, 4.27f)
            path.close()
        }
    }

    val qrCodeScanner: ImageVector by lazy {
        icon("QrCodeScanner") { path ->
            // Top-left finder pattern
            path.moveTo(9.5f, 6.5f)
            path.verticalLineTo(9.5f)
            path.horizontalLineTo(6.5f)
            path.verticalLineTo(6.5f)
            path.horizontalLineTo(9.5f)
            path.moveTo(11f, 5f)
            path.horizontalLineTo(5f)
            path.verticalLineTo(11f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(5f)
            path.close()
            // Bottom-left finder pattern
            path.moveTo(9.5f, 14.5f)
            path.verticalLineTo(17.5f)
            path.horizontalLineTo(6.5f)
            path.verticalLineTo(14.5f)
            path.horizontalLineTo(9.5f)
            path.moveTo(11f, 13f)
            path.horizontalLineTo(5f)
            path.verticalLineTo(19f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(13f)
            path.close()
            // Top-right finder pattern
            path.moveTo(17.5f, 6.5f)
            path.verticalLineTo(9.5f)
            path.horizontalLineTo(14.5f)
            path.verticalLineTo(6.5f)
            path.horizontalLineTo(17.5f)
            path.moveTo(19f, 5f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(11f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(5f)
            path.close()
            // Inner data modules
            path.moveTo(13f, 13f)
            path.horizontalLineTo(14.5f)
            path.verticalLineTo(14.5f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(13f)
            path.close()
            path.moveTo(14.5f, 14.5f)
            path.horizontalLineTo(16f)
            path.verticalLineTo(16f)
            path.horizontalLineTo(14.5f)
            path.verticalLineTo(14.5f)
            path.close()
            path.moveTo(16f, 16f)
            path.horizontalLineTo(17.5f)
            path.verticalLineTo(17.5f)
            path.horizontalLineTo(16f)
            path.verticalLineTo(16f)
            path.close()
            // An L covering x 17.5..19 from y 14.5 and y 17.5..19 from x 13. It meets the third
            // module only along edges, so no overlap alters the winding count.
            path.moveTo(17.5f, 14.5f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(19f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(17.5f)
            path.horizontalLineTo(17.5f)
            path.verticalLineTo(14.5f)
            path.close()
            // Scan corners
            path.moveTo(22f, 7f)
            path.horizontalLineTo(20f)
            path.verticalLineTo(4f)
            path.horizontalLineTo(17f)
            path.verticalLineTo(2f)
            path.horizontalLineTo(22f)
            path.verticalLineTo(7f)
            path.close()
            path.moveTo(22f, 22f)
            path.verticalLineTo(17f)
            path.horizontalLineTo(20f)
            path.verticalLineTo(20f)
            path.horizontalLineTo(17f)
            path.verticalLineTo(22f)
            path.horizontalLineTo(22f)
            path.close()
            path.moveTo(2f, 22f)
            path.horizontalLineTo(7f)
            path.verticalLineTo(20f)
            path.horizontalLineTo(4f)
            path.verticalLineTo(17f)
            path.horizontalLineTo(2f)
            path.verticalLineTo(22f)
            path.close()
            path.moveTo(2f, 2f)
            path.verticalLineTo(7f)
            path.horizontalLineTo(4f)
            path.verticalLineTo(4f)
            path.horizontalLineTo(7f)
            path.verticalLineTo(2f)
            path.horizontalLineTo(2f)
            path.close()
        }
    }

    /**
     * One contour traces the whole trident. It has a 2-unit stem at x 11..13 under an arrowhead
     * with apex (12,1) and base x 9..15 at y 5. A left arm ends in a disc, a right arm ends in the
     * 15..19 by 7..11 square, and a disc sits at the foot.
     */
    val usb: ImageVector by lazy {
        icon("Usb") { path ->
            path.moveTo(15f, 7f)
            path.verticalLineTo(11f)
            path.horizontalLineTo(16f)
            path.verticalLineTo(13f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(5f)
            path.horizontalLineTo(15f)
            path.lineTo(12f, 1f)
            path.lineTo(9f, 5f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(13f)
            path.horizontalLineTo(8f)
            path.verticalLineTo(10.93f)
            // The left disc has radius 2.2 around (7,9) and passes (9.2,9), (7,6.8) and (4.8,9).
            // Its 2-unit neck at x 6..8 joins at y 10.93, roughly where the circle narrows to that
            // width.
            path.curveTo(8.7f, 10.56f, 9.2f, 9.85f, 9.2f, 9f)
            path.curveTo(9.2f, 7.79f, 8.21f, 6.8f, 7f, 6.8f)
            path.reflectiveCurveTo(4.8f, 7.79f, 4.8f, 9f)
            path.curveTo(4.8f, 9.85f, 5.3f, 10.56f, 6f, 10.93f)
            path.verticalLineTo(13f)
            path.curveTo(6f, 14.11f, 6.89f, 15f, 8f, 15f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(18.05f)
            // The foot disc repeats this construction around (12,20): radius 2.2, with the x
            // 11..13 neck joining at y 18.05.
            path.curveTo(10.29f, 18.42f, 9.8f, 19.15f, 9.8f, 20f)
            path.curveTo(9.8f, 21.21f, 10.79f, 22.2f, 12f, 22.2f)
            path.reflectiveCurveTo(14.2f, 21.21f, 14.2f, 20f)
            path.curveTo(14.2f, 19.15f, 13.71f, 18.42f, 13f, 18.05f)
            path.verticalLineTo(15f)
            path.horizontalLineTo(16f)
            path.curveTo(17.11f, 15f, 18f, 14.11f, 18f, 13f)
            path.verticalLineTo(11f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(7f)
            path.horizontalLineTo(15f)
            path.close()
        }
    }

    /**
     * The body runs counterclockwise, and each of the eleven squares after it runs clockwise, so
     * each becomes a hole. That gives ten 2-unit keys in rows y 8..10 and 11..13, at x 5, 8, 11,
     * 14 and 17, plus the 8..16 by 15..17 space bar.
     */
    val keyboard: ImageVector by lazy {
        icon("Keyboard") { path ->
            path.moveTo(20f, 5f)
            path.horizontalLineTo(4f)
            path.curveTo(2.9f, 5f, 2.01f, 5.9f, 2.01f, 7f)
            path.lineTo(2f, 17f)
            path.curveTo(2f, 18.1f, 2.9f, 19f, 4f, 19f)
            path.horizontalLineTo(20f)
            path.curveTo(21.1f, 19f, 22f, 18.1f, 22f, 17f)
            path.verticalLineTo(7f)
            path.curveTo(22f, 5.9f, 21.1f, 5f, 20f, 5f)
            path.close()
            path.moveTo(11f, 8f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(10f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(8f)
            path.close()
            path.moveTo(11f, 11f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(13f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(11f)
            path.close()
            path.moveTo(8f, 8f)
            path.horizontalLineTo(10f)
            path.verticalLineTo(10f)
            path.horizontalLineTo(8f)
            path.verticalLineTo(8f)
            path.close()
            path.moveTo(8f, 11f)
            path.horizontalLineTo(10f)
            path.verticalLineTo(13f)
            path.horizontalLineTo(8f)
            path.verticalLineTo(11f)
            path.close()
            path.moveTo(7f, 13f)
            path.horizontalLineTo(5f)
            path.verticalLineTo(11f)
            path.horizontalLineTo(7f)
            path.verticalLineTo(13f)
            path.close()
            path.moveTo(7f, 10f)
            path.horizontalLineTo(5f)
            path.verticalLineTo(8f)
            path.horizontalLineTo(7f)
            path.verticalLineTo(10f)
            path.close()
            path.moveTo(16f, 17f)
            path.horizontalLineTo(8f)
            path.verticalLineTo(15f)
            path.horizontalLineTo(16f)
            path.verticalLineTo(17f)
            path.close()
            path.moveTo(16f, 13f)
            path.horizontalLineTo(14f)
            path.verticalLineTo(11f)
            path.horizontalLineTo(16f)
            path.verticalLineTo(13f)
            path.close()
            path.moveTo(16f, 10f)
            path.horizontalLineTo(14f)
            path.verticalLineTo(8f)
            path.horizontalLineTo(16f)
            path.verticalLineTo(10f)
            path.close()
            path.moveTo(19f, 13f)
            path.horizontalLineTo(17f)
            path.verticalLineTo(11f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(13f)
            path.close()
            path.moveTo(19f, 10f)
            path.horizontalLineTo(17f)
            path.verticalLineTo(8f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(10f)
            path.close()
        }
    }

    /**
     * The page's top-right corner is cut by the diagonal from (20,8) to (14,2). The clockwise
     * inner contour hollows the page but steps around the block from x 13 and y 4 to (18,9), so
     * the folded corner stays filled.
     */
    val uploadFile: ImageVector by lazy {
        icon("UploadFile") { path ->
            path.moveTo(14f, 2f)
            path.horizontalLineTo(6f)
            path.curveTo(4.9f, 2f, 4.01f, 2.9f, 4.01f, 4f)
            path.lineTo(4f, 20f)
            path.curveTo(4f, 21.1f, 4.89f, 22f, 5.99f, 22f)
            path.horizontalLineTo(18f)
            path.curveTo(19.1f, 22f, 20f, 21.1f, 20f, 20f)
            path.verticalLineTo(8f)
            path.lineTo(14f, 2f)
            path.close()
            path.moveTo(18f, 20f)
            path.horizontalLineTo(6f)
            path.verticalLineTo(4f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(9f)
            path.horizontalLineTo(18f)
            path.verticalLineTo(20f)
            path.close()
            // The arrow lies inside the hole, where the page and its cutout cancel to a winding
            // count of zero, so it fills whichever way it is wound. Its stem is x 11..13 from y
            // 14.84 to 19, and its tip is (12.01,11).
            path.moveTo(8f, 15.01f)
            path.lineTo(9.41f, 16.42f)
            path.lineTo(11f, 14.84f)
            path.verticalLineTo(19f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(14.84f)
            path.lineTo(14.59f, 16.43f)
            path.lineTo(16f, 15.01f)
            path.lineTo(12.01f, 11f)
            path.lineTo(8f, 15.01f)
            path.close()
        }
    }

    /**
     * The stem is 2 units wide at x 11..13. Each arm steps 1.41 in both x and y at its outer end,
     * for example (4,12) to (5.41,13.41), which is about 2 units across the diagonal and matches
     * the stem.
     */
    val arrowUpward: ImageVector by lazy {
        icon("ArrowUpward") { path ->
            path.moveTo(4f, 12f)
            path.lineTo(5.41f, 13.41f)
            path.lineTo(11f, 7.83f)
            path.verticalLineTo(20f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(7.83f)
            path.lineTo(18.58f, 13.42f)
            path.lineTo(20f, 12f)
            path.lineTo(12f, 4f)
            path.lineTo(4f, 12f)
            path.close()
        }
    }

    /**
     * Each point is arrowUpward's point rotated 180 degrees about (12,12), so (x,y) becomes
     * (24-x,24-y). For example, (5.41,13.41) maps to (18.59,10.59) and the tip (12,4) maps to
     * (12,20).
     */
    val arrowDownward: ImageVector by lazy {
        icon("ArrowDownward") { path ->
            path.moveTo(20f, 12f)
            path.lineTo(18.59f, 10.59f)
            path.lineTo(13f, 16.17f)
            path.verticalLineTo(4f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(16.17f)
            path.lineTo(5.42f, 10.58f)
            path.lineTo(4f, 12f)
            path.lineTo(12f, 20f)
            path.lineTo(20f, 12f)
            path.close()
        }
    }

    /**
     * One contour: a cap at x 7..17 and y 2..4, a body at x 8..16 down to y 9, flares out to x 5
     * and 19, a base bar at y 12..14, and a needle about 2 units wide ending at (11.97,22).
     */
    val pushPin: ImageVector by lazy {
        icon("PushPin") { path ->
            path.moveTo(16f, 9f)
            path.verticalLineTo(4f)
            path.horizontalLineTo(17f)
            path.verticalLineTo(2f)
            path.horizontalLineTo(7f)
            path.verticalLineTo(4f)
            path.horizontalLineTo(8f)
            path.verticalLineTo(9f)
            // Each flare is a quarter circle of radius 3. Its control points sit 1.66 from the
            // ends, mirrored about x 12 on the right-hand side.
            path.curveTo(8f, 10.66f, 6.66f, 12f, 5f, 12f)
            path.verticalLineTo(14f)
            path.horizontalLineTo(10.97f)
            path.verticalLineTo(21f)
            path.lineTo(11.97f, 22f)
            path.lineTo(12.97f, 21f)
            path.verticalLineTo(14f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(12f)
            path.curveTo(17.34f, 12f, 16f, 10.66f, 16f, 9f)
            path.close()
        }
    }

    val cast: ImageVector by lazy {
        icon("Cast") { path ->
            // Screen-cast symbol: rectangle with signal arcs.
            path.moveTo(21f, 3f)
            path.horizontalLineTo(3f)
            path.curveTo(1.9f, 3f, 1f, 3.9f, 1f, 5f)
            path.verticalLineTo(8f)
            path.horizontalLineTo(3f)
            path.verticalLineTo(5f)
            path.horizontalLineTo(21f)
            path.verticalLineTo(19f)
            path.horizontalLineTo(14f)
            path.verticalLineTo(21f)
            path.horizontalLineTo(21f)
            path.curveTo(22.1f, 21f, 23f, 20.1f, 23f, 19f)
            path.verticalLineTo(5f)
            path.curveTo(23f, 3.9f, 22.1f, 3f, 21f, 3f)
            path.close()
            // A quarter disc of radius 3 centered on (1,21). Its control points, 1.66 from the
            // ends, are 0.553 times the radius, the standard cubic fit for a quarter circle.
            path.moveTo(1f, 18f)
            path.verticalLineTo(21f)
            path.horizontalLineTo(4f)
            path.curveTo(4f, 19.34f, 2.66f, 18f, 1f, 18f)
            path.close()
            // A band between radius 5 and 7 around (1,21). The control offsets 2.76 and 3.87 are
            // the same 0.553 factor applied to 5 and 7.
            path.moveTo(1f, 14f)
            path.verticalLineTo(16f)
            path.curveTo(3.76f, 16f, 6f, 18.24f, 6f, 21f)
            path.horizontalLineTo(8f)
            path.curveTo(8f, 17.13f, 4.87f, 14f, 1f, 14f)
            path.close()
            // The outer band lies between radius 9 and 11, with control offsets 4.97 and 6.08.
            path.moveTo(1f, 10f)
            path.verticalLineTo(12f)
            path.curveTo(5.97f, 12f, 10f, 16.03f, 10f, 21f)
            path.horizontalLineTo(12f)
            path.curveTo(12f, 14.92f, 7.07f, 10f, 1f, 10f)
            path.close()
        }
    }

    val cameraAlt: ImageVector by lazy {
        icon("CameraAlt") { path ->
            // Camera body with lens
            path.moveTo(9f, 2f)
            // The hump narrows from x 7.17..16.83 at y 4 to x 9..15 at its top edge at y 2.
            path.lineTo(7.17f, 4f)
            path.horizontalLineTo(4f)
            path.curveTo(2.9f, 4f, 2f, 4.9f, 2f, 6f)
            path.verticalLineTo(18f)
            path.curveTo(2f, 19.1f, 2.9f, 20f, 4f, 20f)
            path.horizontalLineTo(20f)
            path.curveTo(21.1f, 20f, 22f, 19.1f, 22f, 18f)
            path.verticalLineTo(6f)
            path.curveTo(22f, 4.9f, 21.1f, 4f, 20f, 4f)
            path.horizontalLineTo(16.83f)
            path.lineTo(15f, 2f)
            path.horizontalLineTo(9f)
            path.close()
            // Lens circle
            path.moveTo(12f, 17f)
            // The lens has radius 5 around (12,12). It runs clockwise against the counterclockwise
            // body, so it becomes a hole. Each reflectiveCurveTo mirrors the prior control point,
            // for example (7,14.76) through (7,12) gives (7,9.24), so the four arcs join smoothly.
            path.curveTo(9.24f, 17f, 7f, 14.76f, 7f, 12f)
            path.reflectiveCurveTo(9.24f, 7f, 12f, 7f)
            path.reflectiveCurveTo(17f, 9.24f, 17f, 12f)
            path.reflectiveCurveTo(14.76f, 17f, 12f, 17f)
            path.close()
        }
    }

    /**
     * No hole is used here. The frame is one U-shaped contour whose bottom edge stops at x 9 and
     * resumes at x 15, and the band from y 4 to 8 stays solid.
     */
    val openInBrowser: ImageVector by lazy {
        icon("OpenInBrowser") { path ->
            // Browser window frame
            path.moveTo(19f, 4f)
            path.horizontalLineTo(5f)
            path.curveTo(3.89f, 4f, 3f, 4.9f, 3f, 6f)
            path.verticalLineTo(18f)
            path.curveTo(3f, 19.1f, 3.89f, 20f, 5f, 20f)
            path.horizontalLineTo(9f)
            path.verticalLineTo(18f)
            path.horizontalLineTo(5f)
            path.verticalLineTo(8f)
            path.horizontalLineTo(19f)
            path.verticalLineTo(18f)
            path.horizontalLineTo(15f)
            path.verticalLineTo(20f)
            path.horizontalLineTo(19f)
            path.curveTo(20.1f, 20f, 21f, 19.1f, 21f, 18f)
            path.verticalLineTo(6f)
            path.curveTo(21f, 4.9f, 20.1f, 4f, 19f, 4f)
            path.close()
            // Upward arrow inside the window
            path.moveTo(12f, 10f)
            path.lineTo(8f, 14f)
            path.horizontalLineTo(11f)
            path.verticalLineTo(20f)
            path.horizontalLineTo(13f)
            path.verticalLineTo(14f)
            path.horizontalLineTo(16f)
            path.lineTo(12f, 10f)
            path.close()
        }
    }

    /** Builds a 24x24 white-filled icon from a single path. */
    private fun icon(name: String, block: (PathBuilder) -> Unit): ImageVector {
        // The viewport matches the default size, so at default size one path unit is one dp. Every
        // path above is drawn in this 0..24 space.
        val builder = ImageVector.Builder(
            name = name,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // All subpaths from block go into this single path, so they share the white fill and the
        // default non-zero rule that makes opposite-wound inner contours into holes. apply runs
        // block with the new PathBuilder as its argument; Kotlin accepts this because a function
        // type with a receiver and one with a leading parameter of that type are interchangeable.
        // nodes keeps the commands in call order. With stroke set to null, the stroke width, cap,
        // join and miter draw nothing.
        return builder.addPath(
            pathData = PathBuilder().apply(block).nodes,
            pathFillType = DefaultFillType,
            name = "",
            fill = SolidColor(Color.White),
            fillAlpha = 1f,
            stroke = null,
            strokeAlpha = 1f,
            strokeLineWidth = 0f,
            strokeLineCap = DefaultStrokeLineCap,
            strokeLineJoin = DefaultStrokeLineJoin,
            strokeLineMiter = 4f,
        ).build()
    }
}
