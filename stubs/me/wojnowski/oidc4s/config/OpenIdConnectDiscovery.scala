package me.wojnowski.oidc4s.config

import me.wojnowski.oidc4s.transport.Transport

// Replacement for the oidc4s library, which the registry does not serve: where the provider is
// and what its discovery document says.

final case class Location private (url: String)

object Location {
  // Throws for anything but an http or https URL; a trailing slash is dropped.
  def unsafeCreate(url: String): Location = {
    require(url.startsWith("https://") || url.startsWith("http://"), s"Not an http(s) URL: $url")
    Location(url.stripSuffix("/"))
  }
}

final case class OpenIdConfig(issuer: String, jwksUri: String)

trait OpenIdConnectDiscovery[F[_]] {
  def getConfig: F[Either[OpenIdConnectDiscovery.Error, OpenIdConfig]]
}

object OpenIdConnectDiscovery {
  sealed trait Error extends Product with Serializable

  object Error {
    final case class CouldNotFetchResponse(cause: Transport.Error) extends Error
    final case class CouldNotDecodeResponse(details: String) extends Error
  }
}
