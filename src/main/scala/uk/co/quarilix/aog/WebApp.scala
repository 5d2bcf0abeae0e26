/*
 * Binds a route on all interfaces at port 9000 and then blocks the calling thread. Shutdown
 * unbinds the server, runs the caller's shutdown future and then terminates the actor system,
 * waiting at most one minute. It is registered as a JVM shutdown hook, and under sbt it also runs
 * when RETURN is pressed.
 */
package uk.co.quarilix.aog

import akka.Done
import akka.actor.ActorSystem
import akka.http.scaladsl.server.Route
import akka.http.scaladsl.{Http, ServerBuilder}

import scala.concurrent.duration.{Duration, DurationInt}
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.io.StdIn

trait WebApp extends App {

  def serveWebApp(
    route: Route,
    shutdown: () => Future[Done] = () => Future.successful(Done),
    serverCustomizer: ServerBuilder => ServerBuilder = identity
  )(
    implicit ec: ExecutionContext,
    actorSystem: ActorSystem
  ): Unit = {
    // serverCustomizer may adjust the builder before binding; the default identity leaves it
    // unchanged.
    val bindingFuture: Future[Http.ServerBinding] =
      serverCustomizer(
        Http()
          .newServerAt("0.0.0.0", 9000)
      ).bind(route)

    def runShutdown(): Unit = {
      Await.ready(
        bindingFuture
          .flatMap { binding =>
            binding.unbind().flatMap { _ =>
              shutdown().flatMap { _ =>
                actorSystem.terminate().map(_ => Done)
              }
            }
          },
        1.minute
      )
      ()
    }

    // Shutdown on SIGINT
    sys.addShutdownHook(runShutdown())

    // Shutdown on RETURN if running in sbt to stop the server and not sbt itself.
    if (SbtDetector.isRunningInSbt) {
      println("Server now online. Please navigate to http://localhost:9000/\nPress RETURN to stop...")
      StdIn.readLine()
      runShutdown()
    } else {
      // Outside sbt the thread waits forever, so the process ends only through a signal and the
      // shutdown hook.
      Await.result(Future.never, Duration.Inf)
    }
  }
}
