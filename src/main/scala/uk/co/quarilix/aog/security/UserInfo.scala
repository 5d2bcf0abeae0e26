package uk.co.quarilix.aog.security

import io.circe.Codec
import io.circe.generic.semiauto._

case class UserInfo(
    givenName: Option[String],
    familyName: Option[String],
    email: String,
    picture: Option[String]
)

object UserInfo {
  /**
   * JSON keys match field names; decoding fails without email.
   */
  implicit val userInfoCodec: Codec[UserInfo] = deriveCodec[UserInfo]
}
