/*
 * Fetches an OpenID Connect provider's discovery document, decodes it into both the library's
 * OpenIdConfig and an OidcEndpointConfig, and caches the pair. getConfig checks the cache first.
 * On a miss it fetches the well-known document, decodes the one body twice and stores the pair for
 * the response's expiresIn. An implicit conversion lets it serve wherever a plain
 * OpenIdConnectDiscovery is expected.
 */
package uk.co.quarilix.aog.security.discovery

import cats.Monad
import cats.data.EitherT
import cats.syntax.all._
import me.wojnowski.oidc4s.Cache
import me.wojnowski.oidc4s.config.{Location, OpenIdConfig, OpenIdConnectDiscovery}
import me.wojnowski.oidc4s.json.{JsonDecoder, JsonSupport}
import me.wojnowski.oidc4s.transport.Transport
import me.wojnowski.oidc4s.config.OpenIdConnectDiscovery.Error
import me.wojnowski.oidc4s.config.OpenIdConnectDiscovery.Error.{CouldNotDecodeResponse, CouldNotFetchResponse}

trait CustomOpenIdConnectDiscovery[F[_]] {
  def getConfig: F[Either[Error, (OpenIdConfig, OidcEndpointConfig)]]
}

object CustomOpenIdConnectDiscovery {

  /**
   * Keeps any error as it is and drops the endpoint config, so library callers see only the
   * OpenIdConfig half of the pair.
   */
  implicit def toOpenIdConnectDiscovery[F[_]: Monad](
      customOpenIdConnectDiscovery: CustomOpenIdConnectDiscovery[F]
  ): OpenIdConnectDiscovery[F] =
    new OpenIdConnectDiscovery[F] {
      override def getConfig: F[Either[Error, OpenIdConfig]] =
        Monad[F].map(customOpenIdConnectDiscovery.getConfig)(_.map(_._1))
    }

  def instance[F[_]: Monad](location: Location)(
      httpTransport: Transport[F],
      jsonSupport: JsonSupport,
      cache: Cache[F, (OpenIdConfig, OidcEndpointConfig)]
  ): CustomOpenIdConnectDiscovery[F] = new CustomOpenIdConnectDiscovery[F] {

    // Decodes the same raw JSON document with two decoders and pairs the results.
    private def jsonPairDecoder[A: JsonDecoder, B: JsonDecoder]: JsonDecoder[(A, B)] = (raw: String) =>
      // Stops at the first failure: if A fails to decode, B is never tried.
      for {
        a <- JsonDecoder[A].decode(raw)
        b <- JsonDecoder[B].decode(raw)
      } yield (a, b)

    override def getConfig: F[Either[Error, (OpenIdConfig, OidcEndpointConfig)]] =
      cache.get.flatMap {
        case Some(config) => config.asRight[Error].pure[F]
        case None         =>
          (for {
            rawResponse <-
              EitherT(httpTransport.get(s"${location.url}/.well-known/openid-configuration"))
                .leftMap(cause => CouldNotFetchResponse(cause))
                .leftWiden[Error]
            // A decode failure becomes CouldNotDecodeResponse, and since the EitherT stops there,
            // nothing is cached.
            config      <- EitherT.fromEither[F](
                             jsonPairDecoder(jsonSupport.openIdConfigDecoder, OidcEndpointConfig.oidcEndpointJsonDecoder)
                               .decode(rawResponse.data)
                           )
                             .leftMap(details => CouldNotDecodeResponse(details))
                             .leftWiden[Error]
            // Runs only after fetch and decode both succeed, so failures are retried on the next
            // call.
            _           <- EitherT.liftF[F, Error, Unit](cache.put(config, rawResponse.expiresIn))
          } yield config).value
      }
  }
}
