/*
 * Tests the verifier factories and discovery of SttpCirceIdTokenVerifierWithEndpointConfig against
 * the StandInOpenIdProvider from StandInFixture. Real ID tokens come from running the provider's
 * authorize and token routes in-process. The tokens are then verified by clients that reach the
 * fixture's port over HTTP through sttp backends. The tests cover signature and issuer checks with
 * the cats Ref cache, and expiry with the AtomicReference cache under a clock moved forward. They
 * also check that discovery fetches the document once per cache lifetime and does not cache a
 * failure.
 */
package uk.co.quarilix.aog.security.discovery

import akka.http.scaladsl.model.FormData
import akka.http.scaladsl.model.headers.Location
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.testkit.ScalatestRouteTest
import cats.effect.IO
import cats.effect.kernel.{Clock, Ref}
import cats.effect.unsafe.implicits.global
import cats.{Applicative, Id}
import io.circe.Json
import me.wojnowski.oidc4s.Cache
import me.wojnowski.oidc4s.config.Location.unsafeCreate
import me.wojnowski.oidc4s.config.OpenIdConfig
import me.wojnowski.oidc4s.json.circe.CirceJsonSupport
import me.wojnowski.oidc4s.json.circe.CirceJsonSupport._
import me.wojnowski.oidc4s.transport.Transport
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import sttp.client3.HttpClientSyncBackend
import sttp.client3.akkahttp.AkkaHttpBackend
import sttp.client3.impl.cats.implicits._
import uk.co.quarilix.aog.security.{StandInFixture, UserInfo}
import uk.co.quarilix.aog.security.discovery.FutureToIO._

import scala.concurrent.duration.{DurationInt, DurationLong, FiniteDuration}

class SttpCirceIdTokenVerifierWithEndpointConfigSpec extends AnyWordSpec with Matchers with ScalatestRouteTest with StandInFixture {
  /**
   * A minimal discovery document. The tests only compare its endpoint URLs and never call them.
   */
  def discoveryDocument(issuer: String, jwksUri: String): Json = Json.obj(
    "issuer" -> Json.fromString(issuer),
    "jwks_uri" -> Json.fromString(jwksUri),
    "authorization_endpoint" -> Json.fromString("http://localhost/authorize"),
    "token_endpoint" -> Json.fromString("http://localhost/token")
  )

  // The stand-in's keys under a discovery document that names another issuer.
  override def extraRoute: Route = pathPrefix("elsewhere") {
    import de.heikoseeberger.akkahttpcirce.FailFastCirceSupport._
    // jwks_uri points at the fixture's own keys, so a token from the fixture passes the signature
    // check and fails only on issuer.
    complete(discoveryDocument("http://elsewhere", s"$issuer/jwks"))
  }

  def idToken(email: String): String = {
    // login_hint picks the email and given_name the name, and the provider's redirect carries the
    // code in its query.
    val code = Get(s"/authorize?redirect_uri=http://app/authenticate&state=s&login_hint=$email&given_name=Ann") ~> standIn.route ~> check {
      header[Location].get.uri.query().get("code").get
    }
    // Exchanges the code at the token route, with fixed test values in the other form fields.
    val form = FormData("code" -> code, "client_id" -> "c", "client_secret" -> "s", "redirect_uri" -> "r", "grant_type" -> "authorization_code")
    Post("/token", form) ~> standIn.route ~> check {
      io.circe.parser.parse(responseAs[String]).toOption.get.hcursor.get[String]("id_token").toOption.get
    }
  }

  val ann = UserInfo(Some("Ann"), None, "ann@example.org", None)
  /**
   * The akka sttp backend works in Future. mapK with FutureToIO's conversions turns it into a
   * backend in IO, which the IO verifier needs.
   */
  val backend = AkkaHttpBackend.usingActorSystem(system).mapK(futureToIO, IOtoFuture)

  "cachedWithCatsRef" should {
    "give a verifier that decodes a token signed with the provider's key, and refuses a tampered one or another issuer's" in {
      val (_, verifier) = SttpCirceIdTokenVerifierWithEndpointConfig.cachedWithCatsRef[IO](unsafeCreate(issuer))(backend).unsafeRunSync()
      val token = idToken("ann@example.org")
      verifier.verifyAndDecodeCustom[UserInfo](token).unsafeRunSync() shouldBe Right(ann)

      // Puts bob's payload between ann's header and signature. The signature then no longer
      // matches the signed text, so verification gives a Left.
      val Array(header, _, signature) = token.split('.')
      val bobsPayload = idToken("bob@example.org").split('.')(1)
      verifier.verifyAndDecodeCustom[UserInfo](s"$header.$bobsPayload.$signature").unsafeRunSync() shouldBe Symbol("left")

      // Discovery at /elsewhere reports an issuer that differs from the token's, so the same token
      // is refused.
      val (_, elsewhere) = SttpCirceIdTokenVerifierWithEndpointConfig.cachedWithCatsRef[IO](unsafeCreate(s"$issuer/elsewhere"))(backend).unsafeRunSync()
      elsewhere.verifyAndDecodeCustom[UserInfo](token).unsafeRunSync() shouldBe Symbol("left")
    }
  }

  "cachedWithAtomicRef" should {
    // A clock whose real time runs the given duration ahead, with monotonic time left as it is.
    def clockAhead(by: FiniteDuration): Clock[Id] = new Clock[Id] {
      override def applicative: Applicative[Id] = Applicative[Id]
      override def monotonic: FiniteDuration = System.nanoTime().nanos
      override def realTime: FiniteDuration = (System.currentTimeMillis() + by.toMillis).millis
    }

    "give a verifier that decodes a token until it expires" in {
      val token = idToken("ann@example.org")
      def verifyAt(clock: Clock[Id]) = {
        // Builds a new verifier for each clock with the blocking sync backend in Id, so each call
        // starts with an empty cache.
        val (_, verifier) = SttpCirceIdTokenVerifierWithEndpointConfig.cachedWithAtomicRef[Id](unsafeCreate(issuer))(HttpClientSyncBackend())(implicitly, clock)
        verifier.verifyAndDecodeCustom[UserInfo](token)
      }
      verifyAt(clockAhead(0.seconds)) shouldBe Right(ann)
      // Two hours on, the token's expiration lies in the past, so verification gives a Left.
      verifyAt(clockAhead(2.hours)) shouldBe Symbol("left")
    }
  }

  "CustomOpenIdConnectDiscovery" should {
    "fetch the document once while its cache holds it, and not cache a failed fetch" in {
      val document = discoveryDocument("http://issuer", "http://issuer/jwks").noSpaces
      val expected = Right((OpenIdConfig("http://issuer", "http://issuer/jwks"), OidcEndpointConfig("http://localhost/authorize", "http://localhost/token")))
      (for {
        // Scripted answers: the first fetch fails with a Transport.Error, and the second returns
        // the document.
        answers   <- Ref.of[IO, List[Either[Transport.Error, String]]](List(Left(Transport.Error("down")), Right(document)))
        fetches   <- Ref.of[IO, Int](0)
        transport  = new Transport[IO] {
                       override def get(url: String) =
                         // Each get counts a fetch and pops the head. A third fetch would hit an
                         // empty list, so the third result has to come from the cache.
                         fetches.update(_ + 1) >> answers.modify(as => (as.tail, as.head.map(Transport.Response(_, None))))
                     }
        // The default expiration keeps the fetched configuration cached for the rest of the test.
        cache     <- Cache.catsRef[IO, (OpenIdConfig, OidcEndpointConfig)](Cache.DefaultExpiration)
        discovery  = CustomOpenIdConnectDiscovery.instance[IO](unsafeCreate("http://issuer"))(transport, CirceJsonSupport, cache)
        // The first call fails and is not cached. The second call fetches and caches, and the
        // third is read from the cache, which gives two fetches.
        results   <- discovery.getConfig.replicateA(3)
        count     <- fetches.get
      } yield {
        results.head shouldBe Symbol("left")
        results.tail shouldBe List(expected, expected)
        count shouldBe 2
      }).unsafeRunSync()
    }
  }
}
