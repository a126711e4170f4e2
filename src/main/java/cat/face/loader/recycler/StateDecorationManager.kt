/*
 * Keeps one shared decoration mode and exposes a loading delegate and an error delegate that both
 * ask the same strategy where and on which side to draw. Setting the mode calls the invalidator so
 * decorations are redrawn. The delegates read the mode, the strategy and the item count on every
 * call, so a new decorationStrategy or count takes effect at the next draw.
 */
package cat.face.loader.recycler

import cat.face.loader.decoration.BaseDecoration
import cat.face.loader.recycler.decorationstrategy.BaseStrategy
import cat.face.loader.recycler.decorationstrategy.DecorationMode

class StateDecorationManager(
        private val countProvider: () -> Int,
        private val decorationInvalidator: () -> Unit,
        var decorationStrategy: BaseStrategy
) {
    var mode: DecorationMode = DecorationMode.NONE
        set(value) {
            field = value
            // Invalidation runs after the field is stored, so a synchronous redraw already sees
            // the new value; it also fires when the same mode is assigned again.
            decorationInvalidator.invoke()
        }

    // Draws only while the mode is LOADING, at the positions the strategy picks
    val loadingDelegate: BaseDecoration.DecorationDelegate
            = object : BaseDecoration.DecorationDelegate {
                override fun shouldDraw(position: Int)
                        = mode == DecorationMode.LOADING && decorationStrategy.shouldDrawAt(position, countProvider.invoke())

                // drawSide ignores the mode, so it returns a side even when shouldDraw is false.
                override fun drawSide(position: Int): BaseDecoration.DrawSide
                        = decorationStrategy.drawSide(position, countProvider.invoke())
            }

    // Draws only while the mode is ERROR, at the positions the strategy picks
    val errorDelegate: BaseDecoration.DecorationDelegate
            = object : BaseDecoration.DecorationDelegate {
                override fun shouldDraw(position: Int)
                        = mode == DecorationMode.ERROR && decorationStrategy.shouldDrawAt(position, countProvider.invoke())

                override fun drawSide(position: Int): BaseDecoration.DrawSide
                        = decorationStrategy.drawSide(position, countProvider.invoke())
            }
}
