package uk.co.quarilix.stringlike

import scala.util.Try

/**
 * Replacement for the stringlike library, which can't be had: a type that can be decoded from a
 * string, with only what this project calls.
 */
trait StringLike[A] {
  def tryDecode(value: String): Try[A]
}

object StringLike {
  def apply[A](implicit stringLike: StringLike[A]): StringLike[A] = stringLike
}
