package me.wojnowski.oidc4s.json

import me.wojnowski.oidc4s.{IdTokenClaims, JoseHeader, JsonWebKey}
import me.wojnowski.oidc4s.config.OpenIdConfig

// Replacement for the oidc4s library, which the registry does not serve: the JSON decoding it
// leaves to a JSON library.

trait JsonDecoder[A] {
  def decode(raw: String): Either[String, A]
}

object JsonDecoder {
  def apply[A](implicit decoder: JsonDecoder[A]): JsonDecoder[A] = decoder
}

trait JsonSupport {
  def openIdConfigDecoder: JsonDecoder[OpenIdConfig]
  def jwksDecoder: JsonDecoder[List[JsonWebKey]]
  def joseHeaderDecoder: JsonDecoder[JoseHeader]
  def idTokenClaimsDecoder: JsonDecoder[IdTokenClaims]
}
