package me.wojnowski.oidc4s.transport

import scala.concurrent.duration.FiniteDuration

// Replacement for the oidc4s library, which the registry does not serve: fetching a document
// over HTTP.

trait Transport[F[_]] {
  def get(url: String): F[Either[Transport.Error, Transport.Response]]
}

object Transport {
  // expiresIn is how long the document may be cached, when the response says so.
  final case class Response(data: String, expiresIn: Option[FiniteDuration])

  final case class Error(details: String)
}
