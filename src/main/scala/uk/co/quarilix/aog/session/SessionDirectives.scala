/*
 * Builds cookie-based JWT session directives for SessionData from a secret key, base path and base
 * URI. The encoder and manager are implicits used by the library directive calls.
 */
package uk.co.quarilix.aog.session

import akka.http.scaladsl.model.Uri
import akka.http.scaladsl.server.{Directive0, Directive1}
import com.softwaremill.session.SessionDirectives.{setSession => setSessionDirective, _}
import com.softwaremill.session.SessionOptions._
import com.softwaremill.session._
import uk.co.quarilix.aog.session.Json4sCirceAdaptors._

class SessionDirectives(secretKey: String, basePath: Seq[String], baseUri: Uri) {

  implicit val sessionEncoder: JwtSessionEncoder[SessionData] =
    new JwtSessionEncoder[SessionData]()
  private val sessionConfig: SessionConfig = {
    val defaultConfig = SessionConfig.default(secretKey)
    // Scopes the cookie to the base path, e.g. Seq("api","v1") gives "/api/v1/" and an empty path
    // gives "/". The cookie is marked secure only for an https base URI.
    val cookieConfig = defaultConfig.sessionCookieConfig.copy(
      path = Some("/" + basePath.map(p => s"$p/").mkString("")),
      secure = baseUri.scheme == "https"
    )
    defaultConfig.copy(sessionCookieConfig = cookieConfig)
  }

  /**
   * Declared above the directive vals because vals initialise in order, and those vals need this
   * manager when they are built.
   */
  implicit val sessionManager: SessionManager[SessionData] =
    new SessionManager[SessionData](sessionConfig)

  /**
   * Sessions are one-off, meaning no refresh token, and travel in cookies.
   */
  def setSession(v: SessionData): Directive0 = setSessionDirective(oneOff, usingCookies, v)

  val requiredSession: Directive1[SessionData]                      = SessionDirectives.requiredSession(oneOff, usingCookies)
  val invalidateSession: Directive0                                 = SessionDirectives.invalidateSession(oneOff, usingCookies)
  val session: Directive1[SessionResult[SessionData]]               = SessionDirectives.session(oneOff, usingCookies)
  val optionalSession: Directive1[Option[SessionData]]              = SessionDirectives.optionalSession(oneOff, usingCookies)
}
