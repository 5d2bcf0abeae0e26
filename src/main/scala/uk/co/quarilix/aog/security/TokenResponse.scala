/*
 * Decodes and encodes this three-string record as JSON through a circe codec derived from its
 * fields.
 */
package uk.co.quarilix.aog.security

import io.circe.Codec
import io.circe.generic.extras.semiauto.deriveConfiguredCodec
import io.circe.generic.extras.Configuration

case class TokenResponse(accessToken: String, idToken: String, tokenType: String)

object TokenResponse {

  /**
   * Must be implicit before derivation so fields map to snake_case keys, e.g. idToken to id_token.
   */
  implicit val config: Configuration = Configuration.default.withSnakeCaseMemberNames
  implicit val tokenResponseCodec: Codec[TokenResponse] = deriveConfiguredCodec[TokenResponse]
}
