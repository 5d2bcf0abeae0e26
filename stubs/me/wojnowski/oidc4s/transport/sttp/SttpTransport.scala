package me.wojnowski.oidc4s.transport.sttp

import _root_.sttp.client3.{basicRequest, SttpBackend, UriContext}
import me.wojnowski.oidc4s.transport.Transport

import scala.concurrent.duration.DurationLong

// Replacement for the oidc4s library, which the registry does not serve: a Transport that sends
// GET requests through an sttp backend.

object SttpTransport {
  private val MaxAge = "max-age=(\\d+)".r

  def instance[F[_]](backend: SttpBackend[F, Any]): Transport[F] = url => {
    val monad = backend.responseMonad
    // A failure to connect becomes a Left, like an error status.
    monad.handleError(monad.map(basicRequest.get(uri"$url").send(backend)) { response =>
      val expiresIn = response.header("Cache-Control").flatMap(MaxAge.findFirstMatchIn).map(_.group(1).toLong.seconds)
      response.body.left
        .map(body => Transport.Error(s"${response.code}: $body"))
        .map(Transport.Response(_, expiresIn))
    }) { case t => monad.unit(Left(Transport.Error(t.toString))) }
  }
}
