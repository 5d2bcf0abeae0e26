/*
 * Reads the authorization and token endpoints from an OIDC discovery JSON document, by deriving a
 * circe codec and wrapping it in an oidc4s JsonDecoder that parses the raw text.
 */
package uk.co.quarilix.aog.security.discovery

import cats.implicits.catsSyntaxEither
import io.circe.Codec
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.semiauto.deriveConfiguredCodec
import me.wojnowski.oidc4s.json.JsonDecoder
import me.wojnowski.oidc4s.json.circe.CirceJsonSupport

case class OidcEndpointConfig(
    authorizationEndpoint: String,
    tokenEndpoint: String
)

object OidcEndpointConfig extends CirceJsonSupport {
  /**
   * Maps field names to snake_case, so authorizationEndpoint is read from the key
   * authorization_endpoint.
   */
  implicit val config: Configuration = Configuration.default.withSnakeCaseMemberNames

  implicit val oidcDiscoveryCodec: Codec[OidcEndpointConfig] = deriveConfiguredCodec[OidcEndpointConfig]

  implicit val oidcEndpointJsonDecoder: JsonDecoder[OidcEndpointConfig] =
    new JsonDecoder[OidcEndpointConfig] {
      override def decode(raw: String): Either[String, OidcEndpointConfig] =
        // Any circe parse or decode failure becomes a Left holding only the error's message.
        io.circe.parser.decode[OidcEndpointConfig](raw).leftMap(_.getMessage)
    }
}
