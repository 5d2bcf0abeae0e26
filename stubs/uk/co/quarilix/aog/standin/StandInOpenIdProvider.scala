/*
 * Serves discovery, a JWKS holding its one RSA key, an authorize endpoint that stores a one-time
 * code and redirects, and a token endpoint trading that code for an RS256-signed ID token.
 */
package uk.co.quarilix.aog.standin

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.StatusCodes.{BadRequest, Found}
import akka.http.scaladsl.model.{FormData, Uri}
import akka.http.scaladsl.server.Directives._
import akka.http.scaladsl.server.Route
import de.heikoseeberger.akkahttpcirce.FailFastCirceSupport._
import io.circe.Json

import java.nio.charset.StandardCharsets.UTF_8
import java.security.interfaces.RSAPublicKey
import java.security.{KeyPairGenerator, Signature}
import java.util.concurrent.ConcurrentHashMap
import java.util.{Base64, UUID}
import scala.concurrent.duration._

/**
 * A plain stand-in for Google's sign-in, for runs and tests on this machine: an OpenID provider
 * that signs in whoever the authorization request names in login_hint, with no password. Its
 * RSA key pair is generated when it starts.
 */
class StandInOpenIdProvider(issuer: String) {
  private case class Grant(email: String, givenName: Option[String], familyName: Option[String], nonce: Option[String])

  private val keyPair = {
    val generator = KeyPairGenerator.getInstance("RSA")
    generator.initialize(2048)
    generator.generateKeyPair()
  }
  private val publicKey = keyPair.getPublic.asInstanceOf[RSAPublicKey]
  private val keyId = UUID.randomUUID().toString
  // One-time codes, each removed when the token endpoint takes it.
  private val grants = new ConcurrentHashMap[String, Grant]()

  private def base64Url(bytes: Array[Byte]): String = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)

  private def unsigned(value: BigInt): String = base64Url(value.toByteArray.dropWhile(_ == 0))

  private def signedToken(claims: Json): String = {
    val header = Json.obj("alg" -> Json.fromString("RS256"), "typ" -> Json.fromString("JWT"), "kid" -> Json.fromString(keyId))
    val content = Seq(header, claims).map(json => base64Url(json.noSpaces.getBytes(UTF_8))).mkString(".")
    val signature = Signature.getInstance("SHA256withRSA")
    signature.initSign(keyPair.getPrivate)
    signature.update(content.getBytes(UTF_8))
    content + "." + base64Url(signature.sign())
  }

  val route: Route = concat(
    path(".well-known" / "openid-configuration") {
      complete(Json.obj(
        "issuer" -> Json.fromString(issuer),
        "authorization_endpoint" -> Json.fromString(s"$issuer/authorize"),
        "token_endpoint" -> Json.fromString(s"$issuer/token"),
        "jwks_uri" -> Json.fromString(s"$issuer/jwks")
      ))
    },
    path("jwks") {
      complete(Json.obj("keys" -> Json.arr(Json.obj(
        "kty" -> Json.fromString("RSA"),
        "alg" -> Json.fromString("RS256"),
        "use" -> Json.fromString("sig"),
        "kid" -> Json.fromString(keyId),
        "n" -> Json.fromString(unsigned(publicKey.getModulus)),
        "e" -> Json.fromString(unsigned(publicKey.getPublicExponent))
      ))))
    },
    path("authorize") {
      // Any redirect_uri is taken, unlike Google, which redirects only to URIs registered for the
      // client.
      parameters("redirect_uri", "state", "login_hint", "nonce".optional, "given_name".optional, "family_name".optional) {
        (redirectUri, state, email, nonce, givenName, familyName) =>
          val code = UUID.randomUUID().toString
          grants.put(code, Grant(email, givenName, familyName, nonce))
          redirect(Uri(redirectUri).withQuery(Uri.Query("code" -> code, "state" -> state)), Found)
      }
    },
    // Like a standards-compliant token endpoint, it reads URL-encoded form data only.
    (path("token") & post & toStrictEntity(5.seconds) & entity(as[FormData])) { _ =>
      // Only the code is checked: the client secret, redirect_uri and grant_type are ignored,
      // whereas Google rejects a wrong secret or a redirect_uri unlike the authorize one.
      formFields("code", "client_id", "client_secret", "redirect_uri", "grant_type") { (code, clientId, _, _, _) =>
        Option(grants.remove(code)) match {
          case None =>
            complete(BadRequest, Json.obj("error" -> Json.fromString("invalid_grant")))
          case Some(grant) =>
            val now = System.currentTimeMillis() / 1000
            val claims = Json.obj(
              "iss" -> Json.fromString(issuer),
              "aud" -> Json.fromString(clientId),
              "sub" -> Json.fromString(UUID.nameUUIDFromBytes(grant.email.getBytes(UTF_8)).toString),
              "email" -> Json.fromString(grant.email),
              "given_name" -> grant.givenName.fold(Json.Null)(Json.fromString),
              "family_name" -> grant.familyName.fold(Json.Null)(Json.fromString),
              "iat" -> Json.fromLong(now),
              "exp" -> Json.fromLong(now + 3600),
              "nonce" -> grant.nonce.fold(Json.Null)(Json.fromString)
            ).dropNullValues
            complete(Json.obj(
              "access_token" -> Json.fromString(UUID.randomUUID().toString),
              "id_token" -> Json.fromString(signedToken(claims)),
              "token_type" -> Json.fromString("Bearer")
            ))
        }
      }
    }
  )
}

/**
 * Starts the stand-in provider: arguments host and port, localhost 9001 by default.
 */
object StandInOpenIdProvider {
  def main(args: Array[String]): Unit = {
    val host = args.lift(0).getOrElse("localhost")
    val port = args.lift(1).fold(9001)(_.toInt)
    implicit val actorSystem: ActorSystem = ActorSystem("stand-in-openid-provider")
    Http().newServerAt(host, port).bind(new StandInOpenIdProvider(s"http://$host:$port").route)
    println(s"Stand-in OpenID provider at http://$host:$port")
  }
}
