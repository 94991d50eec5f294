// Stand-in for the shaded scribe package: hands on to the real scribe logger.
package sloth.shaded

package object scribe {
  def warn(message: String): Unit = _root_.scribe.warn(message)
}
