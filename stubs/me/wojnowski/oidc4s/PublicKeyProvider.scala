package me.wojnowski.oidc4s

import cats.Monad
import cats.data.EitherT
import cats.syntax.all._
import me.wojnowski.oidc4s.IdTokenVerifier.Error.CouldNotGetPublicKeys
import me.wojnowski.oidc4s.config.OpenIdConnectDiscovery
import me.wojnowski.oidc4s.json.JsonSupport
import me.wojnowski.oidc4s.transport.Transport

import java.math.BigInteger
import java.security.KeyFactory
import java.security.spec.RSAPublicKeySpec
import java.util.Base64
import scala.util.Try

// Replacement for the oidc4s library, which the registry does not serve: the provider's RSA
// public keys by key id, from the JWKS that its discovery document names.

trait PublicKeyProvider[F[_]] {
  def getAll: F[Either[IdTokenVerifier.Error, PublicKeyProvider.KeyMap]]
}

object PublicKeyProvider {
  type KeyMap = Map[String, java.security.PublicKey]

  def discovery[F[_]: Monad](discovery: OpenIdConnectDiscovery[F])(transport: Transport[F], jsonSupport: JsonSupport): PublicKeyProvider[F] =
    new PublicKeyProvider[F] {
      override def getAll: F[Either[IdTokenVerifier.Error, KeyMap]] =
        (for {
          config   <- EitherT(discovery.getConfig).leftMap(error => CouldNotGetPublicKeys(error.toString))
          response <- EitherT(transport.get(config.jwksUri)).leftMap(error => CouldNotGetPublicKeys(error.toString))
          keys     <- EitherT.fromEither[F](jsonSupport.jwksDecoder.decode(response.data).leftMap(CouldNotGetPublicKeys))
          keyMap   <- EitherT.fromEither[F](Try(keys.map(key => key.kid -> rsaKey(key)).toMap).toEither.leftMap(t => CouldNotGetPublicKeys(t.toString)))
        } yield keyMap).leftWiden[IdTokenVerifier.Error].value
    }

  // Keys are fetched once and then read from the cache until it expires; a failure is not cached.
  def cached[F[_]: Monad](underlying: PublicKeyProvider[F], cache: Cache[F, KeyMap]): PublicKeyProvider[F] =
    new PublicKeyProvider[F] {
      override def getAll: F[Either[IdTokenVerifier.Error, KeyMap]] =
        cache.get.flatMap {
          case Some(keyMap) => keyMap.asRight[IdTokenVerifier.Error].pure[F]
          case None         => underlying.getAll.flatTap(_.traverse_(cache.put(_, None)))
        }
    }

  private def rsaKey(key: JsonWebKey) = {
    def unsigned(base64Url: String) = new BigInteger(1, Base64.getUrlDecoder.decode(base64Url))
    KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(unsigned(key.n), unsigned(key.e)))
  }
}
