/*
 * Converts JSON trees between circe and json4s in both directions, recursing through arrays and
 * objects. This lets any type with a circe Encoder and Decoder act as a SessionSerializer whose
 * stored form is a json4s JValue. Serialising encodes with circe and then converts to json4s.
 * Deserialising converts back to circe and then decodes.
 */
package uk.co.quarilix.aog.session

import com.softwaremill.session.SessionSerializer
import org.json4s.JsonAST._
import org.json4s.JValue
import io.circe.{Decoder, Encoder, Json, JsonNumber, JsonObject}

import scala.util.Try

object Json4sCirceAdaptors {

  def circeToJson4s(json: Json): JValue = json.foldWith(new Json.Folder[JValue] {
    override def onNull: JValue = JNull

    override def onBoolean(value: Boolean): JValue = JBool(value)

    // The narrowest exact form is tried first. For example, 42 gives JLong(42), while 1e30 does
    // not fit a Long but is integral, so it becomes JInt. A value like 1.5 is not integral and
    // becomes JDecimal(1.5), and JDouble is used only when none of these succeed.
    override def onNumber(value: JsonNumber): JValue = value.toLong.map(JLong(_))
      .orElse(value.toBigInt.map(JInt(_)))
      .orElse(value.toBigDecimal.map(JDecimal(_)))
      .getOrElse(JDouble(value.toDouble))

    override def onString(value: String): JValue = JString(value)

    override def onArray(value: Vector[Json]): JValue = JArray(value.map(circeToJson4s).toList)

    override def onObject(value: JsonObject): JValue = JObject(value.toList.map { case (k, v) => JField(k, circeToJson4s(v)) })
  })

  def json4sToCirce(jvalue: JValue): Json = jvalue match {
    // JNothing has no circe counterpart, so it becomes null, the same as JNull.
    case JNothing =>
      Json.Null
    case JNull =>
      Json.Null
    case JBool(value) =>
      Json.fromBoolean(value)
    case JLong(value) =>
      Json.fromLong(value)
    case JDouble(value) =>
      Json.fromDouble(value).get
    case JInt(value) =>
      Json.fromBigInt(value)
    case JDecimal(value) =>
      Json.fromBigDecimal(value)
    case JString(value) =>
      Json.fromString(value)
    // Circe has no set type, so a JSet becomes an array.
    case JSet(value) =>
      Json.fromValues(value.map(json4sToCirce))
    case JArray(value) =>
      Json.fromValues(value.map(json4sToCirce))
    case JObject(value) =>
      Json.obj(value.map { case JField(k, v) => (k, json4sToCirce(v))}: _*)
  }

  /**
   * Implicitly convert a circe compatible type into a session serialiser. This allows a circe
   * <code>Encoder</code> and <code>Decoder</code> for the type to act as a <code>SessionSerializer</code>.
   */
  implicit def circeSessionSerialiser[T](implicit encoder: Encoder[T], decoder: Decoder[T]): SessionSerializer[T, JValue] =
    new SessionSerializer[T, JValue] {
      def serialize(t: T): JValue = circeToJson4s(encoder.apply(t))
      // A decoding failure comes back as a Failure carrying the circe error rather than being
      // thrown.
      def deserialize(r: JValue): Try[T] = decoder.decodeJson(json4sToCirce(r)).toTry
    }
}
