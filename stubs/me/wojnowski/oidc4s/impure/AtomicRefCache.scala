package me.wojnowski.oidc4s.impure

import cats.Monad
import cats.effect.kernel.Clock
import me.wojnowski.oidc4s.Cache

import java.util.concurrent.atomic.AtomicReference
import scala.concurrent.duration.FiniteDuration

// Replacement for the oidc4s library, which the registry does not serve: a Cache on a java
// AtomicReference, for effects without Sync.
class AtomicRefCache[F[_]: Monad: Clock, A](defaultExpiration: FiniteDuration) extends Cache.Expiring[F, A](defaultExpiration) {
  private val ref = new AtomicReference[Option[(A, FiniteDuration)]](None)

  override protected def read: F[Option[(A, FiniteDuration)]] = Monad[F].map(Monad[F].unit)(_ => ref.get)
  override protected def write(entry: (A, FiniteDuration)): F[Unit] = Monad[F].map(Monad[F].unit)(_ => ref.set(Some(entry)))
}
