/*
 * Decides where a gap marker is drawn in the message list: on the first row while the top is not
 * loaded, on the last row while the bottom is not loaded, and on a row that starts a hole (no hole
 * at position - 1, a hole at position). drawSide handles only positions for which shouldDrawAt
 * returned true.
 */
package cat.face.android.messages

import cat.face.android.messenger.dataset.MessagesDataSet
import cat.face.loader.decoration.BaseDecoration.DrawSide
import cat.face.loader.decoration.BaseDecoration.DrawSide.BOTTOM
import cat.face.loader.decoration.BaseDecoration.DrawSide.TOP
import cat.face.loader.recycler.decorationstrategy.BaseStrategy

class HolesDecorationStrategy(private val messages: MessagesDataSet
) : BaseStrategy {
  override fun shouldDrawAt(position: Int, totalCount: Int): Boolean {
    // есть разрыв до загруженной головы массива
    return (position == 0 && !messages.isTopLoaded()
        ||
        // есть разрыв до загруженного хвоста массива
        position == messages.itemCount() - 1 && !messages.isBottomLoaded()
        ||
        // есть разрыв выше
        messages.holeAt(position - 1) == null && messages.holeAt(position) != null)
  }

  /**
   * The else branch relies on shouldDrawAt having matched its hole case, because holeAt(position)
   * is unwrapped with !! and throws if it is null.
   */
  override fun drawSide(position: Int, totalCount: Int): DrawSide {
    return when {
      position == 0 && !messages.isTopLoaded() -> TOP
      position == messages.itemCount() - 1 && !messages.isBottomLoaded() -> BOTTOM
      else -> {
        val hole = messages.holeAt(position)
        if (hole!!.prev != null) BOTTOM else TOP
      }
    }
  }
}
