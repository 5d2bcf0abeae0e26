/*
 * Drives Security's routes through a full sign-in against the StandInOpenIdProvider that
 * StandInFixture serves. login redirects to the provider and keeps the state in a session cookie.
 * providerAnswer replays the provider's redirect, and signIn sends it to authenticate, which
 * yields the user's session cookie. That cookie then opens userinfo and logout. The helpers chain
 * these steps, so each test starts from a real sign-in rather than a hand-built session.
 */
package uk.co.quarilix.aog.security

import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes.{NoContent, TemporaryRedirect, Unauthorized}
import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.model.headers.{`Set-Cookie`, Cookie, HttpCookiePair, Location}
import akka.http.scaladsl.testkit.{RouteTestTimeout, ScalatestRouteTest}
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import scala.concurrent.duration.DurationInt

class SecuritySpec extends AnyWordSpec with Matchers with ScalatestRouteTest with StandInFixture {
  // Sets the property during construction, ahead of the route built below.
  sys.props("oidc.issuer") = issuer
  implicit val timeout: RouteTestTimeout = RouteTestTimeout(10.seconds)

  val configuration = SecurityConfiguration(None, Some(9000), Seq("app"), None, None, "client", "secret", "k" * 64, Some(Seq("ann@example.org")))
  def security(errorOnUnauthenticatedUserInfo: Boolean = true) =
    new Security(Http(), configuration, configuration.asUserInfoValidator, errorOnUnauthenticatedUserInfo)
  val route = security().route

  /**
   * Reads the cookie set by the last response; get throws when there is no Set-Cookie header,
   * which fails the test.
   */
  def sessionCookie: HttpCookiePair = header[`Set-Cookie`].get.cookie.pair()

  def login(cookies: HttpCookiePair*): (Uri, HttpCookiePair) =
    // Adds each given cookie as its own Cookie header. The result is the provider's authorization
    // URI and the cookie that holds the state.
    Get("http://localhost/app/login") ~> mapHeaders(_ ++ cookies.map(Cookie(_))) ~> route ~> check {
      status shouldBe TemporaryRedirect
      (header[Location].get.uri, sessionCookie)
    }

  // Login, then the provider's sign-in of email: the state and code it sends back, and the session.
  def providerAnswer(email: String): (Uri.Query, HttpCookiePair) = {
    val (authorization, stateCookie) = login()
    // The login_hint prepended to the authorization query tells the StandInOpenIdProvider which
    // email to sign in.
    val answer = Get(authorization.withQuery(("login_hint" -> email) +: authorization.query())) ~> standIn.route ~> check {
      header[Location].get.uri
    }
    answer.withQuery(Uri.Query.Empty).toString shouldBe "http://localhost:9000/app/authenticate"
    (answer.query(), stateCookie)
  }

  def signIn(email: String): HttpCookiePair = {
    val (query, stateCookie) = providerAnswer(email)
    // Sending the state cookie back lets authenticate compare the returned state with the
    // session's. Success redirects to the app root and sets the user's session cookie.
    Get(Uri("http://localhost/app/authenticate").withQuery(query)) ~> Cookie(stateCookie) ~> route ~> check {
      status shouldBe TemporaryRedirect
      header[Location].get.uri.toString shouldBe "http://localhost:9000/app/"
      sessionCookie
    }
  }

  def userInfo(cookies: HttpCookiePair*) = Get("http://localhost/app/userinfo") ~> mapHeaders(_ ++ cookies.map(Cookie(_))) ~> route

  "Security" should {
    "sign a user in through the provider and out again" in {
      val (authorization, _) = login()
      authorization.toString should startWith(s"$issuer/authorize?")
      authorization.query().get("state") should not be empty
      val userCookie = signIn("ann@example.org")
      userInfo(userCookie) ~> check { responseAs[String] should include("\"email\":\"ann@example.org\"") }
      Get("http://localhost/app/logout") ~> Cookie(userCookie) ~> route ~> check {
        status shouldBe TemporaryRedirect
        // Logout sets an expiry on the cookie and replaces its value with deleted.
        header[`Set-Cookie`].get.cookie.expires should not be empty
        sessionCookie.value shouldBe "deleted"
      }
    }

    "refuse a state that does not match the session's" in {
      val (query, stateCookie) = providerAnswer("ann@example.org")
      // Replaces only the state parameter and keeps the code, so the 401 can come only from the
      // state mismatch.
      Get(Uri("http://localhost/app/authenticate").withQuery(("state" -> "other") +: query.filterNot(_._1 == "state")))  ~>
        Cookie(stateCookie) ~> route ~> check { status shouldBe Unauthorized }
    }

    "answer userinfo without a user with 401, or null when errorOnUnauthenticatedUserInfo is false" in {
      // Without a session cookie, userinfo answers 401 by default.
      userInfo() ~> check { status shouldBe Unauthorized }
      Get("http://localhost/app/userinfo") ~> security(errorOnUnauthenticatedUserInfo = false).route ~> check {
        responseAs[String] shouldBe "null"
      }
    }

    "keep a user whose email is not valid signed out" in {
      // bob completes the provider sign-in, but he is not in validEmails, so userinfo still
      // answers 401.
      userInfo(signIn("bob@example.org")) ~> check { status shouldBe Unauthorized }
    }

    "serve neither another host nor a path outside basePath" in {
      // Requests on another host, or outside the app prefix, are rejected and left for other
      // routes.
      Get("http://example.org/app/login") ~> route ~> check { handled shouldBe false }
      Get("http://localhost/login") ~> route ~> check { handled shouldBe false }
      Get("http://localhost/other/login") ~> route ~> check { handled shouldBe false }
    }

    "answer login with 204 while a user is signed in" in {
      // A signed-in user gets 204 instead of a new redirect to the provider.
      Get("http://localhost/app/login") ~> Cookie(signIn("ann@example.org")) ~> route ~> check { status shouldBe NoContent }
    }
  }
}
