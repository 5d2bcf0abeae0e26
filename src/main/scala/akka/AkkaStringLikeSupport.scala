package akka

import _root_.akka.http.scaladsl.server.PathMatcher1
import _root_.akka.http.scaladsl.unmarshalling._
import uk.co.quarilix.stringlike._

import scala.concurrent.{ExecutionContext, Future}

trait AkkaStringLikeSupport {

  implicit def stringLikeIsUnmarshaller[A: StringLike]: FromStringUnmarshaller[A] =
    // A decode failure is thrown by .get instead of being returned as a failed Future.
    Unmarshaller((_: ExecutionContext) => (value: String) => Future.successful(StringLike[A].tryDecode(value).get))

  /**
   * A string that fails to decode makes the path not match.
   */
  implicit class PathMatcher1Extensions(pm: PathMatcher1[String]) {

    /** Coerce the only element matched by the path to a different type.
      * @tparam S The type to coerce to
      * @return A path matcher that matches a single path element only and coerces it to an S
      */
    def as[S : StringLike]: PathMatcher1[S] = pm.flatMap(str => StringLike[S].tryDecode(str).toOption)
  }
}

object AkkaStringLikeSupport extends AkkaStringLikeSupport
