/*
 * Runs FindingDirectives and SourceDirectives against a bare GET and checks the status and the
 * JSON body. body re-reads the response as circe Json and prints it without spaces, so expected
 * bodies are compact strings.
 */
package uk.co.quarilix.aog.directives

import akka.http.scaladsl.model.StatusCodes.{BadRequest, OK}
import akka.http.scaladsl.testkit.{RouteTestTimeout, ScalatestRouteTest}
import akka.stream.scaladsl.Source
import cats.data.{NonEmptyChain, ValidatedNec}
import cats.syntax.all._
import de.heikoseeberger.akkahttpcirce.FailFastCirceSupport._
import io.circe.Json
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.aog.directives.FindingDirectives._
import uk.co.quarilix.aog.directives.SourceDirectives._

import scala.concurrent.Future
import scala.concurrent.duration.DurationInt

class DirectivesSpec extends AnyWordSpec with Matchers with ScalatestRouteTest {
  implicit val timeout: RouteTestTimeout = RouteTestTimeout(10.seconds)
  def body: String = responseAs[Json].noSpaces
  /**
   * Two errors in a NonEmptyChain let the 400 body be checked for both messages and their order.
   */
  val invalid: ValidatedNec[String, Int] = NonEmptyChain("first", "second").invalid

  "FindingDirectives" should {
    "complete Some with 200 and reject None" in {
      Get() ~> maybeEventuallyComplete(Future.successful(Option(1))) ~> check { (status, body) shouldBe ((OK, "1")) }
      // None rejects instead of completing, so the route leaves the request unhandled.
      Get() ~> maybeEventuallyComplete(Future.successful(Option.empty[Int])) ~> check { handled shouldBe false }
    }

    "complete Valid with 200 and Invalid with 400 and its errors in order" in {
      Get() ~> eventuallyComplete(Future.successful(1.validNec[String])) ~> check { (status, body) shouldBe ((OK, "1")) }
      Get() ~> eventuallyComplete(Future.successful(invalid)) ~> check {
        (status, body) shouldBe ((BadRequest, """{"errors":["first","second"]}"""))
      }
    }
  }

  "SourceDirectives" should {
    "complete with the whole source, its first element or its validated first element" in {
      Get() ~> sourceAsSequence(Source(List(1, 2))) ~> check { body shouldBe "[1,2]" }
      Get() ~> sourceAsSingle(Source(List(1, 2))) ~> check { body shouldBe "1" }
      // An empty source rejects the same way None does.
      Get() ~> sourceAsSingle(Source.empty[Int]) ~> check { handled shouldBe false }
      // Only the first element is read, so the later Invalid does not affect the answer of 2.
      Get() ~> validatedSourceAsSingle(Source(List(2.validNec[String], invalid))) ~> check { body shouldBe "2" }
      // A first element that is Invalid gives 400 instead of rejecting.
      Get() ~> validatedSourceAsSingle(Source.single(invalid)) ~> check { status shouldBe BadRequest }
    }
  }
}
