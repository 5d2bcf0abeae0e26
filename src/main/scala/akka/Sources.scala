package akka

import akka.stream.scaladsl.{Keep, RestartSource, Source}
import akka.stream.RestartSettings
import cats.data.ValidatedNec
import cats.implicits._

import scala.util.{Failure, Success, Try}

trait Sources {

  implicit class SourceExtensions[A, M](source: Source[A, M]) {

    def notUsed: Source[A, NotUsed] = source.mapMaterializedValue(_ => NotUsed)
        
    /**
     * The appended None is emitted only when the source is empty; take(1) then cancels the rest.
     */
    def headOption: Source[Option[A], M] = 
      source
        .map(Option.apply)
        .concatMat(Source.single(None))(Keep.left)
        .take(1)

    /**
     * Emits once, only after the source completes; a source that never completes yields nothing.
     */
    def lastOption: Source[Option[A], M] =
      source.fold(Option.empty[A]) { case (_, a) => Some(a) }
        
    def headOrElse(element: A): Source[A, M] = 
      source.concatMat(Source.single(element))(Keep.left).take(1)
        
    def required(errorMessage: => String): Source[ValidatedNec[String, A], M] = 
      headOption.map(_.toRight(errorMessage).toValidatedNec)
    
    /**
     * Lets sources be used in for-comprehensions; inner sources run one at a time, in order.
     */
    def flatMap[B](f: A => Source[B, M]): Source[B, M] = 
      source.flatMapConcat(f)

    def withFilter(p: A => Boolean): WithFilter =
      new WithFilter(p)

    class WithFilter(p: A => Boolean) {
      
      def flatMap[B](f: A => Source[B, M]): Source[B, M] =
        source.filter(p).flatMapConcat(f)

      def map[B](f: A => B): Source[B, M] =
        source.filter(p).map(f)

      def withFilter(q: A => Boolean): WithFilter =
        new WithFilter(x => p(x) && q(x))
    }

  }

}

object Sources extends Sources {
  def fromOption[A](oa: Option[A]): Source[A, NotUsed] = Source(oa.toSeq)

  /**
   * Wrap the given [[Source]] with a [[RestartSource]] that will restart it when it fails with certain exceptions.
   * @param restartSettings The restart settings to use
   * @param restartWhen A [[PartialFunction]] that determines if a [[Throwable]] thrown by the source should cause a
   *                    restart
   * @param sourceFactory A function that will be called to create the source
   * @tparam A The output type of the source
   * @return The new source that wraps a restartable [[Source]]
   */
  def restartOnFailuresWithBackoff[A](restartSettings: RestartSettings, restartWhen: PartialFunction[Throwable, Boolean])(sourceFactory: () => Source[A, _]): Source[A, NotUsed] = {
    val restartPredicate: Throwable => Boolean = t => restartWhen.lift(t).getOrElse(false)
    // Restartable failures are rethrown so RestartSource restarts; others become a Failure
    // element, ending this attempt normally.
    val innerSourceFactory: () => Source[Try[A], _] = () => sourceFactory().map(Success.apply).recover { case t => if (restartPredicate(t)) throw t else Failure(t) }
    // Rethrows a non-restartable failure, failing the returned source.
    RestartSource.onFailuresWithBackoff(restartSettings)(innerSourceFactory).map(_.get)
  }
}
