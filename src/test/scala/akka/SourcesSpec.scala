/*
 * Exercises the Sources and Flows extensions on akka-stream. It covers head, last, default and
 * required views of a source, for-comprehensions with guards, restarting with backoff filtered by
 * a predicate, and discarding a materialized value. run drains a source into a Seq and waits up to
 * the five-second patience.
 */
package akka

import akka.Flows._
import akka.Sources._
import akka.actor.ActorSystem
import akka.stream.RestartSettings
import akka.stream.scaladsl.{Flow, Keep, Sink, Source}
import cats.data.{Chain, Validated}
import org.scalatest.concurrent.ScalaFutures
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration.DurationInt

class SourcesSpec extends AnyWordSpec with Matchers with ScalaFutures {
  implicit val system: ActorSystem = ActorSystem("SourcesSpec")
  implicit override val patienceConfig: PatienceConfig = PatienceConfig(5.seconds)

  def run[A](source: Source[A, _]): Seq[A] = source.runWith(Sink.seq).futureValue

  val noElements = Source.empty[Int]
  val oneTwo = Source(List(1, 2))

  "Sources" should {
    "give the head, the last element, a default or a validation on an empty and a non-empty source" in {
      (run(noElements.headOption), run(oneTwo.headOption)) shouldBe ((Seq(None), Seq(Some(1))))
      (run(noElements.lastOption), run(oneTwo.lastOption)) shouldBe ((Seq(None), Seq(Some(2))))
      (run(noElements.headOrElse(0)), run(oneTwo.headOrElse(0))) shouldBe ((Seq(0), Seq(1)))
      (run(noElements.required("none")), run(oneTwo.required("none"))) shouldBe ((Seq(Validated.Invalid(Chain("none"))), Seq(Validated.Valid(1))))
      (run(Sources.fromOption(None)), run(Sources.fromOption(Some(1)))) shouldBe ((Seq(), Seq(1)))
    }

    "run for-comprehensions with guards" in {
      // a takes 1 and 3, because 2 is filtered out. For a = 1 the inner source gives 1 and 10, and
      // the guard b > 1 keeps only 10, giving 11. For a = 3 both 3 and 30 pass, giving 6 and 33.
      run(for {
        a <- Source(1 to 3) if a != 2
        b <- Source(List(a, a * 10)) if b > 1
      } yield a + b) shouldBe Seq(11, 6, 33)
    }

    "restart on a failure that restartWhen accepts and fail on one it doesn't" in {
      // Minimum and maximum backoff of 10 ms with a random factor of 0 keep each restart short and
      // its delay fixed.
      val settings = RestartSettings(10.millis, 10.millis, 0)
      val restartWhen: PartialFunction[Throwable, Boolean] = { case _: IllegalStateException => true }
      // Counts factory calls. The first call fails with IllegalStateException, which restartWhen
      // accepts, so a second call supplies 1 and 2, and attempts ends at 2.
      val attempts = new AtomicInteger()
      run(Sources.restartOnFailuresWithBackoff(settings, restartWhen) { () =>
        if (attempts.incrementAndGet() == 1) Source.failed(new IllegalStateException) else oneTwo
      }) shouldBe Seq(1, 2)
      attempts.get shouldBe 2
      // IllegalArgumentException lies outside restartWhen's domain, so the failure reaches the
      // sink instead of restarting.
      Sources.restartOnFailuresWithBackoff(settings, restartWhen)(() => Source.failed(new IllegalArgumentException))
        .runWith(Sink.seq).failed.futureValue shouldBe an[IllegalArgumentException]
    }
  }

  "Flows" should {
    "discard the materialized value" in {
      // The flow materializes 5, and notUsed replaces it, so Keep.right yields NotUsed.
      oneTwo.viaMat(Flow[Int].mapMaterializedValue(_ => 5).notUsed)(Keep.right).to(Sink.ignore).run() shouldBe NotUsed
    }
  }
}
