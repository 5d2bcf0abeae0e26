/*
 * Verifies an RS256 ID token and decodes it into the caller's type. Discovery gives the expected
 * issuer and the key provider gives keys by kid. The header, the signature over header.payload,
 * the issuer and the expiry are checked in that order before the payload is decoded. Each failure
 * maps to one Error case.
 */
package me.wojnowski.oidc4s

import cats.Monad
import cats.data.EitherT
import cats.effect.kernel.Clock
import cats.syntax.all._
import me.wojnowski.oidc4s.IdTokenVerifier.Error._
import me.wojnowski.oidc4s.config.OpenIdConnectDiscovery
import me.wojnowski.oidc4s.json.{JsonDecoder, JsonSupport}

import java.nio.charset.StandardCharsets.UTF_8
import java.security.Signature
import java.util.Base64
import scala.util.Try

// Replacement for the oidc4s library, which the registry does not serve: verifies an RS256 ID
// token against the provider's keys and issuer, then decodes its claims.

final case class JsonWebKey(kid: String, n: String, e: String)
final case class JoseHeader(kid: String, alg: String)
final case class IdTokenClaims(issuer: String, expiration: Long)

trait IdTokenVerifier[F[_]] {
  def verifyAndDecodeCustom[A: JsonDecoder](rawToken: String): F[Either[IdTokenVerifier.Error, A]]
}

object IdTokenVerifier {
  sealed abstract class Error(message: String) extends Exception(message)

  object Error {
    final case class CouldNotDiscoverConfig(details: String) extends Error(details)
    final case class CouldNotGetPublicKeys(details: String) extends Error(details)
    final case class MalformedToken(details: String) extends Error(details)
    final case class CouldNotFindPublicKey(keyId: String) extends Error(s"No public key $keyId")
    case object InvalidSignature extends Error("Invalid signature")
    final case class UnexpectedIssuer(found: String, expected: String) extends Error(s"Issuer $found, expected $expected")
    final case class TokenExpired(expiration: Long) extends Error(s"Expired at $expiration")
    final case class CouldNotDecodeClaim(details: String) extends Error(details)
  }

  def discovery[F[_]: Monad: Clock](
    publicKeyProvider: PublicKeyProvider[F],
    discovery: OpenIdConnectDiscovery[F],
    jsonSupport: JsonSupport
  ): IdTokenVerifier[F] = new IdTokenVerifier[F] {
    override def verifyAndDecodeCustom[A: JsonDecoder](rawToken: String): F[Either[Error, A]] =
      (for {
        config <- EitherT(discovery.getConfig).leftMap(error => CouldNotDiscoverConfig(error.toString)).leftWiden[Error]
        keys   <- EitherT(publicKeyProvider.getAll)
        now    <- EitherT.liftF[F, Error, Long](Clock[F].realTime.map(_.toSeconds))
        claims <- EitherT.fromEither[F](verify[A](rawToken, config.issuer, keys, now))
      } yield claims).value

    private def verify[A: JsonDecoder](rawToken: String, issuer: String, keys: PublicKeyProvider.KeyMap, now: Long): Either[Error, A] =
      rawToken.split('.') match {
        case Array(rawHeader, rawPayload, rawSignature) =>
          for {
            header    <- base64UrlText(rawHeader).flatMap(jsonSupport.joseHeaderDecoder.decode).leftMap(MalformedToken)
            key       <- keys.get(header.kid).toRight(CouldNotFindPublicKey(header.kid))
            signature <- base64Url(rawSignature).leftMap(MalformedToken)
            _         <- Either.cond(header.alg == "RS256" && {
                           val verifier = Signature.getInstance("SHA256withRSA")
                           verifier.initVerify(key)
                           verifier.update(s"$rawHeader.$rawPayload".getBytes(UTF_8))
                           verifier.verify(signature)
                         }, (), InvalidSignature)
            payload   <- base64UrlText(rawPayload).leftMap(MalformedToken)
            claims    <- jsonSupport.idTokenClaimsDecoder.decode(payload).leftMap(MalformedToken)
            _         <- Either.cond(claims.issuer == issuer, (), UnexpectedIssuer(claims.issuer, issuer))
            _         <- Either.cond(now < claims.expiration, (), TokenExpired(claims.expiration))
            decoded   <- JsonDecoder[A].decode(payload).leftMap(CouldNotDecodeClaim)
          } yield decoded
        case _ =>
          Left(MalformedToken("A token has three dot-separated parts"))
      }

    private def base64Url(part: String): Either[String, Array[Byte]] =
      Try(Base64.getUrlDecoder.decode(part)).toEither.leftMap(_.toString)

    private def base64UrlText(part: String): Either[String, String] = base64Url(part).map(new String(_, UTF_8))
  }
}
