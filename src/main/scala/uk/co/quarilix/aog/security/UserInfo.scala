package uk.co.quarilix.aog.security

import io.circe.Codec
import io.circe.generic.extras.Configuration
import io.circe.generic.extras.semiauto.deriveConfiguredCodec

case class UserInfo(
    givenName: Option[String],
    familyName: Option[String],
    email: String,
    picture: Option[String]
)

object UserInfo {
  /**
   * JSON keys are the field names in snake case, as the ID token's claims name them (givenName
   * reads given_name); decoding fails without email.
   */
  implicit val config: Configuration = Configuration.default.withSnakeCaseMemberNames
  implicit val userInfoCodec: Codec[UserInfo] = deriveConfiguredCodec[UserInfo]
}
