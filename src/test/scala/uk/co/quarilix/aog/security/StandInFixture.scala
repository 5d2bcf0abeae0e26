package uk.co.quarilix.aog.security

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.server.{Directives, Route}
import uk.co.quarilix.aog.standin.StandInOpenIdProvider

import java.net.ServerSocket
import scala.concurrent.Await
import scala.concurrent.duration.DurationInt

/**
 * Serves the stand-in OpenID provider, and any extraRoute beside it, on a free port of this machine.
 */
trait StandInFixture extends Directives {
  implicit def system: ActorSystem

  def extraRoute: Route = reject

  val port: Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }
  val issuer = s"http://localhost:$port"
  val standIn = new StandInOpenIdProvider(issuer)
  Await.result(Http().newServerAt("localhost", port).bind(concat(extraRoute, standIn.route)), 10.seconds)
}
