package uk.co.quarilix.aog.security

import akka.NotUsed
import akka.actor.ActorSystem
import akka.stream.scaladsl.{Sink, Source}

import scala.concurrent.{ExecutionContext, Future}

object UserInfoValidator {
  type UserInfoValidator = UserInfo => Future[Boolean]

  // A user is valid if their email address appears in a freshly built source.
  def fromSource(sourceBuilder: () => Source[String, NotUsed])(
      implicit actorSystem: ActorSystem,
      ec: ExecutionContext): UserInfoValidator =
    // A new stream is built for every check. headOption stops at the first match, and no match
    // yields false.
    userInfo => {
      val emailAddress = userInfo.email
      sourceBuilder().filter(_ == emailAddress).runWith(Sink.headOption).map(_.isDefined)
    }
}
