/*
 * Starts the security web app: it builds an actor system, reads a SecurityConfiguration from
 * config through Ficus, and serves Security with a user validator derived from that same
 * configuration.
 */
package uk.co.quarilix.aog

import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import net.ceedubs.ficus.Ficus._
import uk.co.quarilix.aog.security.{Security, SecurityConfiguration}

import scala.concurrent.ExecutionContext

/**
 * Serves Security's routes with the settings under "security" in application.conf.
 */
object Main extends WebApp {
  implicit val actorSystem: ActorSystem = ActorSystem("security")
  implicit val ec: ExecutionContext = actorSystem.dispatcher

  val securityConfiguration =
    // Fails at startup with ConfigException.Missing when a required key such as clientId is
    // absent.
    actorSystem.settings.config.as[SecurityConfiguration]("security")

  serveWebApp(new Security(Http(), securityConfiguration, securityConfiguration.asUserInfoValidator))
}
