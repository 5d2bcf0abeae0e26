package uk.co.quarilix.aog.security.discovery

import akka.actor.ActorSystem
import cats.effect.IO
import cats.effect.unsafe.IORuntime
import me.wojnowski.oidc4s.config.Location
import me.wojnowski.oidc4s.IdTokenVerifier

object Discovery {

  def apply()(implicit
      actorSystem: ActorSystem,
      ioRuntime: IORuntime
  ): IO[(CustomOpenIdConnectDiscovery[IO], IdTokenVerifier[IO])] = {
    import sttp.client3.akkahttp.AkkaHttpBackend
    import sttp.client3.impl.cats.implicits._
    import FutureToIO._

    // Akka's backend yields Futures. mapK adapts it to IO both ways, and the IO-to-Future
    // direction needs the implicit IORuntime.
    val backend = AkkaHttpBackend.usingActorSystem(actorSystem).mapK(futureToIO, IOtoFuture)
    SttpCirceIdTokenVerifierWithEndpointConfig.cachedWithCatsRef(google)(backend)
  }

  /**
   * The discovery URL is this location with /.well-known/openid-configuration appended. The system
   * property oidc.issuer points it at another provider.
   */
  private val google = Location.unsafeCreate(sys.props.getOrElse("oidc.issuer", "https://accounts.google.com"))
}
