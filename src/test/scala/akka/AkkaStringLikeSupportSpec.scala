/*
 * Checks that AkkaStringLikeSupport turns a StringLike decoder into path-segment and
 * query-parameter extraction. A segment that fails to decode makes the path not match, which gives
 * 404 once the route is sealed. A parameter that fails to decode is rejected with 400.
 */
package akka

import akka.AkkaStringLikeSupport._
import akka.http.scaladsl.model.StatusCodes.{BadRequest, NotFound}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.testkit.{RouteTestTimeout, ScalatestRouteTest}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.stringlike.StringLike

import scala.concurrent.duration.DurationInt
import scala.util.Try

class AkkaStringLikeSupportSpec extends AnyWordSpec with Matchers with ScalatestRouteTest {
  implicit val timeout: RouteTestTimeout = RouteTestTimeout(10.seconds)
  case class Even(value: Int)
  /**
   * Gives Even only for text that parses as an Int divisible by two, so "4" succeeds and "3" fails
   * the filter.
   */
  implicit val evenIsStringLike: StringLike[Even] = value => Try(value.toInt).filter(_ % 2 == 0).map(Even)

  /**
   * Route.seal turns rejections into responses, so the tests can assert status codes.
   */
  val route: Route = Route.seal(concat(
    path("path" / Segment.as[Even]) { even => complete(even.toString) },
    (path("parameter") & parameter("n".as[Even])) { even => complete(even.toString) }
  ))

  "AkkaStringLikeSupport" should {
    "match a path segment that decodes and not one that doesn't" in {
      Get("/path/4") ~> route ~> check { responseAs[String] shouldBe "Even(4)" }
      Get("/path/3") ~> route ~> check { status shouldBe NotFound }
    }

    "read a parameter that decodes and reject one that doesn't with 400" in {
      Get("/parameter?n=4") ~> route ~> check { responseAs[String] shouldBe "Even(4)" }
      Get("/parameter?n=3") ~> route ~> check { status shouldBe BadRequest }
    }
  }
}
