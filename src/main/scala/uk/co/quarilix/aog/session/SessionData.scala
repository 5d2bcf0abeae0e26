/*
 * Models a session as either a pending state token or a signed-in user's info, with a circe codec
 * that writes each as bare JSON without any type tag.
 */
package uk.co.quarilix.aog.session

import io.circe.{Codec, Decoder, Encoder}
import uk.co.quarilix.aog.security.UserInfo

sealed trait SessionData

object SessionData {

  case class UserInfoSessionData(userInfo: UserInfo) extends SessionData

  case class StateTokenSessionData(stateToken: String) extends SessionData

  implicit val sessionDataCodec: Codec[SessionData] =
    // Decoding tries a JSON string first, so any string becomes a state token; all other JSON is
    // tried as UserInfo.
    Codec.from(
      Decoder[String].map(StateTokenSessionData.apply).or(Decoder[UserInfo].map(UserInfoSessionData.apply)),
      Encoder.instance {
        case stateTokenSessionData: StateTokenSessionData => Encoder[String].apply(stateTokenSessionData.stateToken)
        case userInfoSessionData: UserInfoSessionData     => Encoder[UserInfo].apply(userInfoSessionData.userInfo)
      }
    )
}
