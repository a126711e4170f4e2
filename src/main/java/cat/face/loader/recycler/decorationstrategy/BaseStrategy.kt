/*
 * Declares a per-item choice, made from position and total item count, of whether to draw and on
 * which side.
 */
package cat.face.loader.recycler.decorationstrategy

import cat.face.loader.decoration.BaseDecoration

interface BaseStrategy {
    fun shouldDrawAt(position: Int, totalCount: Int): Boolean

    fun drawSide(position: Int, totalCount: Int): BaseDecoration.DrawSide
}
