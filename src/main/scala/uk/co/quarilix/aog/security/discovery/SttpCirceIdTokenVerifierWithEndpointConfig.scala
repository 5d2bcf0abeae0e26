/*
 * Wires together an OpenID Connect discovery client and an ID token verifier that both use sttp
 * for HTTP and circe for JSON. The verifier reads issuer metadata and signing keys through that
 * same discovery instance. The two cachedWith entry points differ only in how their two caches are
 * built. Each passes its caches to cached, which builds the discovery and hands it to create.
 */
package uk.co.quarilix.aog.security.discovery

import cats.Monad
import cats.effect.kernel.{Clock, Sync}
import cats.syntax.all._
import sttp.client3.SttpBackend
import me.wojnowski.oidc4s.{impure, Cache, IdTokenVerifier, PublicKeyProvider}
import me.wojnowski.oidc4s.config.{Location, OpenIdConfig}
import me.wojnowski.oidc4s.json.circe.CirceJsonSupport
import me.wojnowski.oidc4s.transport.sttp.SttpTransport

import scala.concurrent.duration.FiniteDuration

object SttpCirceIdTokenVerifierWithEndpointConfig {

  def cachedWithCatsRef[F[_]: Sync](
      location: Location,
      defaultExpiration: FiniteDuration = Cache.DefaultExpiration
  )(
      backend: SttpBackend[F, Any]
  ): F[(CustomOpenIdConnectDiscovery[F], IdTokenVerifier[F])] =
    for {
      // Both caches take the same defaultExpiration, and they are allocated inside F, so each run
      // of the returned effect yields new caches that no earlier run shares.
      configCache            <- Cache.catsRef[F, (OpenIdConfig, OidcEndpointConfig)](defaultExpiration)
      publicKeyProviderCache <- Cache.catsRef[F, PublicKeyProvider.KeyMap](defaultExpiration)
    } yield cached(location, configCache, publicKeyProviderCache)(backend)

  def cachedWithAtomicRef[F[_]: Monad: Clock](location: Location, defaultExpiration: FiniteDuration = Cache.DefaultExpiration)(
      backend: SttpBackend[F, Any]
  ): (CustomOpenIdConnectDiscovery[F], IdTokenVerifier[F]) = {
    // These caches are built eagerly outside F, so they exist as soon as this method returns and
    // every later use of the returned pair shares them.
    val configCache: Cache[F, (OpenIdConfig, OidcEndpointConfig)] = new impure.AtomicRefCache(defaultExpiration)
    val publicKeyProviderCache: Cache[F, PublicKeyProvider.KeyMap] = new impure.AtomicRefCache(defaultExpiration)

    cached(location, configCache, publicKeyProviderCache)(backend)
  }

  def cached[F[_]: Monad: Clock](
      location: Location,
      configCache: Cache[F, (OpenIdConfig, OidcEndpointConfig)],
      publicKeyCache: Cache[F, PublicKeyProvider.KeyMap]
  )(
      backend: SttpBackend[F, Any]
  ): (CustomOpenIdConnectDiscovery[F], IdTokenVerifier[F]) = {
    // The config cache holds the OpenIdConfig and the OidcEndpointConfig as one pair, so both are
    // stored and expire as a single entry.
    val discovery = CustomOpenIdConnectDiscovery.instance[F](location)(SttpTransport.instance(backend), CirceJsonSupport, configCache)
    create(discovery, publicKeyCache.some)(backend)
  }

  def create[F[_]: Monad: Clock](
      discovery: CustomOpenIdConnectDiscovery[F],
      publicKeyCache: Option[Cache[F, PublicKeyProvider.KeyMap]]
  )(backend: SttpBackend[F, Any]): (CustomOpenIdConnectDiscovery[F], IdTokenVerifier[F]) = {
    // The key provider and the verifier both see the custom discovery through its standard
    // OpenIdConnectDiscovery view.
    val publicKeyProvider: PublicKeyProvider[F] = PublicKeyProvider.discovery(
      CustomOpenIdConnectDiscovery.toOpenIdConnectDiscovery(discovery)
    )(SttpTransport.instance(backend), CirceJsonSupport)
    val idTokenVerifier = IdTokenVerifier.discovery(
      publicKeyCache.fold(publicKeyProvider)(PublicKeyProvider.cached(publicKeyProvider, _)),
      CustomOpenIdConnectDiscovery.toOpenIdConnectDiscovery(discovery),
      CirceJsonSupport
    )
    (discovery, idTokenVerifier)
  }

}
