package me.wojnowski.oidc4s

import cats.Monad
import cats.effect.kernel.{Clock, Ref, Sync}
import cats.syntax.all._

import scala.concurrent.duration.{DurationInt, FiniteDuration}

// Replacement for the oidc4s library, which the registry does not serve: a single-entry cache
// whose entry is a miss once past its expiry.

trait Cache[F[_], A] {
  def get: F[Option[A]]
  def put(value: A, expiresIn: Option[FiniteDuration]): F[Unit]
}

object Cache {
  val DefaultExpiration: FiniteDuration = 1.hour

  def catsRef[F[_]: Sync, A](defaultExpiration: FiniteDuration): F[Cache[F, A]] =
    Ref.of[F, Option[(A, FiniteDuration)]](None).map { ref =>
      new Expiring[F, A](defaultExpiration) {
        override protected def read: F[Option[(A, FiniteDuration)]] = ref.get
        override protected def write(entry: (A, FiniteDuration)): F[Unit] = ref.set(Some(entry))
      }
    }

  // Keeps the value with the time it expires at; expiresIn falls back to defaultExpiration.
  abstract class Expiring[F[_]: Monad: Clock, A](defaultExpiration: FiniteDuration) extends Cache[F, A] {
    protected def read: F[Option[(A, FiniteDuration)]]
    protected def write(entry: (A, FiniteDuration)): F[Unit]

    override def get: F[Option[A]] =
      (read, Clock[F].realTime).mapN { (entry, now) => entry.collect { case (value, expiresAt) if now < expiresAt => value } }

    override def put(value: A, expiresIn: Option[FiniteDuration]): F[Unit] =
      Clock[F].realTime.flatMap(now => write((value, now + expiresIn.getOrElse(defaultExpiration))))
  }
}
