/*
 * Adds OpenID Connect login with the authorization-code flow to an Akka HTTP server, and keeps the
 * result in a session. The routes are built from the provider's discovered endpoint configuration
 * and a matching ID-token verifier. A login request stores a random state token in the session and
 * redirects to the authorization endpoint. The callback checks that token and exchanges the code
 * at the token endpoint. It then verifies the returned ID token and replaces the session with the
 * decoded user info. The public directives let other routes require or optionally read that
 * validated user.
 */
package uk.co.quarilix.aog.security

import akka.actor.ActorSystem
import akka.http.scaladsl.HttpExt
import akka.http.scaladsl.model.StatusCodes.{TemporaryRedirect, Unauthorized}
import akka.http.scaladsl.model._
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server._
import akka.http.scaladsl.unmarshalling.Unmarshal
import cats.effect.IO
import cats.effect.unsafe.implicits.global
import io.circe.Json
import me.wojnowski.oidc4s.json.circe.CirceJsonSupport
import me.wojnowski.oidc4s._
import uk.co.quarilix.aog.RouteProvider
import uk.co.quarilix.aog.security.discovery.{Discovery, OidcEndpointConfig}
import uk.co.quarilix.aog.session.SessionData.{StateTokenSessionData, UserInfoSessionData}
import uk.co.quarilix.aog.session.SessionDirectives

import java.util.UUID
import scala.concurrent.ExecutionContext

class Security(http: HttpExt,
               securityConfiguration: SecurityConfiguration,
               userInfoValidator: UserInfoValidator.UserInfoValidator,
               errorOnUnauthenticatedUserInfo: Boolean = true,
               stateTokenProvider: () => String = () => UUID.randomUUID().toString,
               nonceTokenProvider: () => String= () => UUID.randomUUID().toString)
              (implicit ec: ExecutionContext, actorSystem: ActorSystem) extends RouteProvider {
  private val baseUri: Uri = {
    val (scheme, host) = securityConfiguration.host match {
      case Some(host) => ("https", addPort(host))
      case None => ("http", addPort("localhost"))
    }
    Uri(scheme + "://" + host)
  }

  /**
   * setSession, optionalSession, requiredSession and invalidateSession used below all come from
   * this instance, built with the same key, base path and base URI.
   */
  private val sessionDirectives = new SessionDirectives(securityConfiguration.serverKey, securityConfiguration.basePath, baseUri)
  import sessionDirectives._

  object Directives {

    /**
     * Compares only the host name of the Host header against the base URI; the port is not checked
     * here.
     */
    val restrictToDeclaredHost: Directive0 = {
      val baseUriHost = baseUri.authority.host.address()
      host(baseUriHost)
    }

    // A user stored in the session only counts if the validator accepts them.
    val optionalUser: Directive1[Option[UserInfo]] = {
      optionalSession.flatMap {
        case Some(UserInfoSessionData(userInfo)) =>
          // The validator's future is awaited per request, and a failed future fails the request
          // rather than yielding None.
          onSuccess(userInfoValidator(userInfo)).map(valid => if (valid) Option(userInfo) else None)
        case _ =>
          // Covers both a missing session and one that still holds only a login state token.
          Directive.Empty.tmap(_ => Option.empty[UserInfo])
      }
    }

    val optionalUser0: Directive0 = optionalUser.tmap(_ => ())

    // Completes with 401 Unauthorized when there is no valid user.
    val requireUser: Directive1[UserInfo] = {
      optionalUser.flatMap { maybeUserInfo =>
        // Written as a raw directive so a missing user completes with 401 instead of rejecting,
        // which would let other routes try the request.
        Directive[Tuple1[UserInfo]] { inner => ctx =>
          maybeUserInfo match {
            case Some(userInfo) => inner(Tuple1(userInfo))(ctx)
            case None => complete(Unauthorized, HttpEntity.Empty).apply(ctx)
          }
        }
      }
    }

    val requireUser0: Directive0 = requireUser.tmap(_ => ())

    val basePath: Directive0 =
    if (securityConfiguration.basePath.isEmpty)
      Directive.Empty
    else
      // Consumes exactly as many segments as the configured path and then demands they are equal.
      // For example, base path Seq("app","auth") lets /app/auth/login through but rejects
      // /app/other/login.
      pathPrefix(Segments(securityConfiguration.basePath.length, securityConfiguration.basePath.length)).filter(segments => segments == securityConfiguration.basePath).map(_ => ())
  }

  /**
   * If discovery returns an error, the route rejects, so requests fall through to any other
   * routes.
   */
  private val routeIO: IO[Route] = Discovery().flatMap {
    case (discovery, idTokenVerifier) =>
      discovery.getConfig.map {
        case Left(_) => reject()
        case Right((_, oidcEndpointConfig)) =>
          createRoutes(oidcEndpointConfig, idTokenVerifier)
      }
  }

  // The discovery document is fetched each time a request reaches this route.
  val route: Route = onSuccess(routeIO.unsafeToFuture())(identity)

  /**
   * Any step that fails fails the returned IO, and authenticate's onSuccess then fails the
   * request. This covers the HTTP call, unmarshalling the token response and a verification Left
   * raised by IO.fromEither.
   */
  private def extractUserInfo(code: String, oidcEndpointConfig: OidcEndpointConfig, redirectUri: Uri, idTokenVerifier: IdTokenVerifier[IO]): IO[UserInfo] = {
    val request =
      HttpRequest(
        method = HttpMethods.POST,
        uri = Uri(oidcEndpointConfig.tokenEndpoint),
        entity = FormData(
          "code" -> code,
          "client_id" -> securityConfiguration.clientId,
          "client_secret" -> securityConfiguration.clientSecret,
          "redirect_uri" -> redirectUri.toString,
          "grant_type" -> "authorization_code"
        ).toEntity
      )
    import de.heikoseeberger.akkahttpcirce.FailFastCirceSupport._

    import TokenResponse._

    for {
      response <- IO.fromFuture(IO(http.singleRequest(request)))
      tokenResponse <- IO.fromFuture(IO(Unmarshal(response).to[TokenResponse]))
      errorOrClaims <- {
        import UserInfo._
        import CirceJsonSupport._
        idTokenVerifier.verifyAndDecodeCustom[UserInfo](tokenResponse.idToken)
      }
      userInfo <- IO.fromEither(errorOrClaims)
    } yield userInfo
  }

  private def createRoutes(oidcEndpointConfig: OidcEndpointConfig, idTokenVerifier: IdTokenVerifier[IO]): Route = {

    import Directives._
    import de.heikoseeberger.akkahttpcirce.FailFastCirceSupport._

    def createUri(path: Seq[String]): Uri =
      path.map {
        p => Uri(p + "/")
      }.foldLeft(baseUri) { case (uri, segmentUri) => segmentUri.resolvedAgainst(uri) }

    val homePageUri = createUri(securityConfiguration.basePath)

    val redirectOnLoginUri =
      securityConfiguration.redirectOnLoginPath match {
        case Some(redirectOnLoginPath) => createUri(redirectOnLoginPath)
        case None => homePageUri
      }

    // Falls back to the login target, which in turn falls back to the home page.
    val redirectOnLogoutUri =
      securityConfiguration.redirectOnLogoutPath match {
        case Some(redirectOnLogoutPath) => createUri(redirectOnLogoutPath)
        case None => redirectOnLoginUri
      }

    val redirectUri: Uri = Uri("authenticate").resolvedAgainst(homePageUri)

    // A user who is already valid gets 204 with no redirect. Otherwise a fresh state token
    // overwrites the session, so a repeated login invalidates an earlier pending state.
    val initiateLogin = {
      optionalUser {
        case Some(_) =>
          complete(StatusCodes.NoContent, HttpEntity.Empty)
        case None =>
          val stateToken = stateTokenProvider()
          setSession(StateTokenSessionData(stateToken)) {
            redirect(Uri(oidcEndpointConfig.authorizationEndpoint)
              .withQuery(Uri.Query(
                "client_id" -> securityConfiguration.clientId,
                "response_type" -> "code",
                "scope" -> "openid profile email",
                "state" -> stateToken,
                "redirect_uri" -> redirectUri.toString,
                "nonce" -> nonceTokenProvider()
              )), TemporaryRedirect)

          }
      }
    }

    // Accepts the callback only when the session still holds the exact state token issued at
    // login. A mismatch, or a session that already holds user info, gets 401. On success the state
    // token is replaced by the user info.
    val authenticate: Route = requiredSession { sessionData =>
      parameters("state", "code") { (returnedStateToken, code) =>
        sessionData match {
          case StateTokenSessionData(stateToken) if stateToken == returnedStateToken =>
            onSuccess(extractUserInfo(code, oidcEndpointConfig, redirectUri, idTokenVerifier).unsafeToFuture()) { userInfo =>
              setSession(UserInfoSessionData(userInfo)) {
                redirect(redirectOnLoginUri, TemporaryRedirect)
              }
            }
          case _ =>
            complete(Unauthorized, HttpEntity.Empty)
        }
      }
    }

    restrictToDeclaredHost {
      basePath {
        concat(
          ((post | get) & path("login")) {
            initiateLogin
          },
          ((post | get) & path("logout")) {
            invalidateSession {
              redirect(redirectOnLogoutUri, TemporaryRedirect)
            }
          },
          (get & path("userinfo")) {
            // When true, a request without a valid user gets 401; when false, it gets 200 with a
            // JSON null body.
            if (errorOnUnauthenticatedUserInfo) {
              requireUser { userInfo => complete(userInfo) }
            }
            else {
              optionalUser {
                case Some(userInfo) => complete(userInfo)
                case None => complete(Json.Null)
              }
            }
          },
          (get & path("authenticate")) {
            authenticate
          }
        )
      }
    }

  }

  /**
   * Joins the host and the optional port with a colon: "localhost" with port 8080 gives
   * "localhost:8080", and with no port it stays "localhost".
   */
  private def addPort(host: String): String =
    (Seq(host) ++ securityConfiguration.port).mkString(":")
}
