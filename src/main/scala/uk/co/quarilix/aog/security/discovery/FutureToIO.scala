/*
 * Converts between Scala Futures and cats-effect IO in both directions, through the mixin trait or
 * its companion object.
 */
package uk.co.quarilix.aog.security.discovery

import cats.arrow.FunctionK
import cats.effect.IO
import cats.effect.unsafe.IORuntime
import cats.~>

import scala.concurrent.Future

trait FutureToIO {
  def futureToIO: Future ~> IO = {
    // The Future arrives already started, so the IO only awaits its result, and rerunning the IO
    // never restarts that work.
    def f[A](future: Future[A]): IO[A] = IO.fromFuture(IO(future))
    FunctionK.lift(f)
  }
  def IOtoFuture(implicit ioRuntime: IORuntime): IO ~> Future = {
    // unsafeToFuture starts the IO at once on the given runtime.
    def f[A](io: IO[A]): Future[A] = io.unsafeToFuture()
    FunctionK.lift(f)
  }
}

object FutureToIO extends FutureToIO
