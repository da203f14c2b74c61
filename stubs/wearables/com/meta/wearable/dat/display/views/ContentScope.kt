// Stand-in for the glasses device SDK (com.meta.wearable.dat): the views that content sent to the
// glasses' display is built from.
package com.meta.wearable.dat.display.views

enum class Direction { ROW, COLUMN }

enum class Alignment { START, CENTER, END }

enum class FlexBoxBackground { NONE, CARD }

enum class TextStyle { HEADING, BODY, META }

enum class TextColor { PRIMARY, SECONDARY }

sealed class View {
  data class FlexBox(
      val direction: Direction,
      val gap: Int,
      val mainAxisAlignment: Alignment,
      val crossAxisAlignment: Alignment,
      val padding: Int,
      val background: FlexBoxBackground,
      val children: List<View>,
  ) : View()

  data class Text(val text: String, val style: TextStyle, val color: TextColor) : View()
}

/** Collects the views that its block lays out, in order. */
class ContentScope internal constructor() {
  internal val views = mutableListOf<View>()

  fun flexBox(
      direction: Direction,
      gap: Int,
      mainAxisAlignment: Alignment = Alignment.START,
      crossAxisAlignment: Alignment = Alignment.START,
      padding: Int = 0,
      background: FlexBoxBackground = FlexBoxBackground.NONE,
      content: ContentScope.() -> Unit,
  ) {
    val children = ContentScope().apply(content).views
    views += View.FlexBox(direction, gap, mainAxisAlignment, crossAxisAlignment, padding, background, children)
  }

  fun text(text: String, style: TextStyle, color: TextColor = TextColor.PRIMARY) {
    views += View.Text(text, style, color)
  }
}

/** The views as lines of text: a row on one line, a column a line each, a card's lines behind "| ". */
fun List<View>.textLines(): List<String> = flatMap { view ->
  when (view) {
    is View.Text -> listOf(view.text)
    is View.FlexBox -> {
      val lines = view.children.textLines()
      val laidOut = if (view.direction == Direction.ROW) listOf(lines.joinToString(" ")) else lines
      if (view.background == FlexBoxBackground.CARD) laidOut.map { "| $it" } else laidOut
    }
  }
}
