/*
 * Decodes just the named fields through circe; any failure becomes Left with circe's error
 * message.
 */
package me.wojnowski.oidc4s.json.circe

import io.circe.Decoder
import me.wojnowski.oidc4s.{IdTokenClaims, JoseHeader, JsonWebKey}
import me.wojnowski.oidc4s.config.OpenIdConfig
import me.wojnowski.oidc4s.json.{JsonDecoder, JsonSupport}

// Replacement for the oidc4s library, which the registry does not serve: JsonSupport on circe,
// and any circe Decoder as a JsonDecoder.

trait CirceJsonSupport extends JsonSupport {
  implicit def circeDecoderIsJsonDecoder[A: Decoder]: JsonDecoder[A] =
    raw => io.circe.parser.decode[A](raw).left.map(_.getMessage)

  override def openIdConfigDecoder: JsonDecoder[OpenIdConfig] =
    circeDecoderIsJsonDecoder(Decoder.forProduct2("issuer", "jwks_uri")(OpenIdConfig.apply))

  override def jwksDecoder: JsonDecoder[List[JsonWebKey]] =
    circeDecoderIsJsonDecoder(Decoder.decodeList(Decoder.forProduct3("kid", "n", "e")(JsonWebKey.apply)).at("keys"))

  override def joseHeaderDecoder: JsonDecoder[JoseHeader] =
    circeDecoderIsJsonDecoder(Decoder.forProduct2("kid", "alg")(JoseHeader.apply))

  override def idTokenClaimsDecoder: JsonDecoder[IdTokenClaims] =
    circeDecoderIsJsonDecoder(Decoder.forProduct2("iss", "exp")(IdTokenClaims.apply))
}

object CirceJsonSupport extends CirceJsonSupport
