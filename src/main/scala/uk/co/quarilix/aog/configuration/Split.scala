/*
 * Reads a config value as a list of strings, accepting either one string split on a separator or a
 * config list. Every entry is trimmed, and empty entries are dropped. ByComma and BySlash record
 * which separator applies.
 */
package uk.co.quarilix.aog.configuration

import com.typesafe.config.Config
import net.ceedubs.ficus.readers.ValueReader
import scala.util.Try
import net.ceedubs.ficus.Ficus._

sealed trait Split {
  val values: Seq[String]
}

object Split {
  final class ByComma(val values: Seq[String]) extends Split
  final class BySlash(val values: Seq[String]) extends Split

  // Reads the left type if possible, otherwise falls back to the right type.
  implicit def eitherValueReader[L: ValueReader, R: ValueReader]: ValueReader[Either[L, R]] =
    new ValueReader[Either[L, R]] {
      override def read(config: Config, path: String): Either[L, R] =
        // If the value can't be read as L, for example a list read as a String, it is read as R
        // instead, and a failure there propagates.
        Try(Left[L, R](config.as[L](path))).getOrElse(Right[L, R](config.as[R](path)))
    }

  private def splitValueReader[E](separator: Char, builder: Seq[String] => E): ValueReader[E] =
    ValueReader[Either[String, Seq[String]]]
      .map {
        case Left(value)   => value.split(separator).toSeq
        case Right(values) => values
      }
      .map { values =>
        // For example, " a, ,b " with a comma gives Seq("a", "b").
        builder(values.map(_.trim).filter(_.nonEmpty))
      }

  implicit val byCommaValueReader: ValueReader[Split.ByComma] = splitValueReader(',', new ByComma(_))
  implicit val bySlashValueReader: ValueReader[Split.BySlash] = splitValueReader('/', new BySlash(_))
}
