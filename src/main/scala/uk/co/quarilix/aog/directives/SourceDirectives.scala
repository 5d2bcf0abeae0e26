/*
 * Runs an Akka Streams source to completion with the implicit ActorSystem and answers the request
 * with what it emitted. The three routes differ in how much they take: every element as a
 * sequence, the first element or a rejection, or the first validated element. The last two reuse
 * FindingDirectives, so they share its rejection and 400 rules.
 */
package uk.co.quarilix.aog.directives

import akka.NotUsed
import akka.actor.ActorSystem
import akka.http.scaladsl.marshalling.ToEntityMarshaller
import akka.http.scaladsl.server.Directives.{complete, onSuccess}
import akka.http.scaladsl.server.Route
import akka.stream.scaladsl.{Sink, Source}
import cats.data.ValidatedNec
import io.circe.Json
import uk.co.quarilix.aog.directives.FindingDirectives.{eventuallyComplete, maybeEventuallyComplete}

trait SourceDirectives {

  def sourceAsSequence[A](source: Source[A, NotUsed])(implicit actorSystem: ActorSystem, marshaller: ToEntityMarshaller[Seq[A]]): Route = {
      // Sink.seq keeps every element in memory until the stream ends, so the response waits for
      // completion and an endless source never answers.
      val eventualElements = source.runWith(Sink.seq)
      onSuccess(eventualElements) { as => complete(as) }
    }

  def sourceAsSingle[A](source: Source[A, NotUsed])(implicit actorSystem: ActorSystem, marshaller: ToEntityMarshaller[A]): Route = {
    // Sink.headOption cancels the source after the first element; an empty source yields None,
    // which rejects.
    val maybeEventualElement = source.runWith(Sink.headOption)
    maybeEventuallyComplete(maybeEventualElement)
  }

  def validatedSourceAsSingle[A](source: Source[ValidatedNec[String, A], NotUsed])(implicit  actorSystem: ActorSystem, marshaller: ToEntityMarshaller[A], jsonErrorMarshaller: ToEntityMarshaller[Json]): Route = {
    // Sink.head fails the future on an empty source, so an empty stream gives neither a 400 nor a
    // rejection.
    val validatedEventualElement = source.runWith(Sink.head)
    eventuallyComplete(validatedEventualElement)
  }

}

object SourceDirectives extends SourceDirectives
