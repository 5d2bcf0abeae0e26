/*
 * Akka HTTP directives that wait for a future result and answer with it. An Option completes with
 * the value or rejects; a cats ValidatedNec completes with the value or a 400 Bad Request whose
 * JSON body lists the messages. onSuccess does the waiting, so a failed future is left to its
 * failure handling.
 */
package uk.co.quarilix.aog.directives

import akka.http.scaladsl.marshalling.ToEntityMarshaller
import akka.http.scaladsl.model.StatusCodes.BadRequest
import akka.http.scaladsl.server.Directives._
import cats.data.Validated.{Invalid, Valid}
import cats.data.ValidatedNec
import io.circe.Json

import scala.concurrent.Future

trait FindingDirectives {
  def maybeEventuallyComplete[V](emv: Future[Option[V]])(implicit marshaller: ToEntityMarshaller[V]) = onSuccess(emv) {
    case Some(v) => complete(v)
    // An empty reject() lets a later route try; if none matches, Akka HTTP answers 404 Not Found.
    case None => reject()
  }

  def eventuallyComplete[V](emv: Future[ValidatedNec[String, V]])(implicit marshaller: ToEntityMarshaller[V], jsonErrorMarshaller: ToEntityMarshaller[Json]) =
    onSuccess(emv) {
      case Valid(v) => complete(v)
      case Invalid(messages) =>
        complete(
          BadRequest, Json.obj(
            "errors" -> Json.arr(messages.map(Json.fromString).toChain.toVector: _*)
          )
        )
    }
}

object FindingDirectives extends FindingDirectives
