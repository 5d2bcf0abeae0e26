/*
 * Checks the round trip between circe and json4s ASTs, and the session serialiser built on it for
 * both kinds of SessionData.
 */
package uk.co.quarilix.aog.session

import io.circe.parser.parse
import org.json4s.JsonAST._
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec
import uk.co.quarilix.aog.security.UserInfo
import uk.co.quarilix.aog.session.Json4sCirceAdaptors._
import uk.co.quarilix.aog.session.SessionData.{StateTokenSessionData, UserInfoSessionData}

import scala.util.Success

class Json4sCirceAdaptorsSpec extends AnyWordSpec with Matchers {
  "Json4sCirceAdaptors" should {
    "convert circe JSON to json4s and back" in {
      val json = parse("""{"whole": 3, "big": 100000000000000000000, "decimal": 1.5, "text": "a", "array": [true, "b"], "nested": {"none": null}}""").toOption.get
      /**
       * Integers that fit a Long map to JLong and larger ones to JInt. Fractions map to JDecimal
       * and null maps to JNull, and each maps back to the same circe value.
       */
      val jvalue = JObject(
        "whole" -> JLong(3), "big" -> JInt(BigInt("100000000000000000000")), "decimal" -> JDecimal(1.5), "text" -> JString("a"),
        "array" -> JArray(List(JBool(true), JString("b"))), "nested" -> JObject("none" -> JNull)
      )
      circeToJson4s(json) shouldBe jvalue
      json4sToCirce(jvalue) shouldBe json
    }

    "serialise both kinds of session data and refuse JSON that is neither" in {
      val serialiser = circeSessionSerialiser[SessionData]
      Seq(StateTokenSessionData("state"), UserInfoSessionData(UserInfo(Some("Ann"), None, "ann@x.org", None))).foreach { data =>
        serialiser.deserialize(serialiser.serialize(data)) shouldBe Success(data)
      }
      // An object that matches neither SessionData shape fails to deserialise instead of producing
      // a value.
      serialiser.deserialize(JObject("name" -> JString("Ann"))).isFailure shouldBe true
    }
  }
}
