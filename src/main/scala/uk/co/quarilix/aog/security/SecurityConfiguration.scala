/*
 * Builds the security settings from a config block through an implicit Ficus reader, and turns the
 * optional email allow-list into an asynchronous per-user check.
 */
package uk.co.quarilix.aog.security

import net.ceedubs.ficus.readers.ValueReader
import uk.co.quarilix.aog.configuration.Split.{ByComma, BySlash}

import scala.concurrent.Future

object SecurityConfiguration {

  implicit val securityConfigurationValueReader: ValueReader[SecurityConfiguration] =
    // Keys are read relative to the path the reader is given: the three strings and basePath must
    // be present, while absent optional keys become None.
    ValueReader.relative { config =>
      import net.ceedubs.ficus.Ficus._
      SecurityConfiguration(
        host = config.as[Option[String]]("host"),
        port = config.as[Option[Int]]("port"),
        basePath = config.as[BySlash]("basePath").values,
        redirectOnLoginPath =
          config.as[Option[BySlash]]("redirectOnLoginPath").map(_.values),
        redirectOnLogoutPath =
          config.as[Option[BySlash]]("redirectOnLogoutPath").map(_.values),
        clientId = config.as[String]("clientId"),
        clientSecret = config.as[String]("clientSecret"),
        serverKey = config.as[String]("serverKey"),
        validEmails = config.as[Option[ByComma]]("validEmails").map(_.values)
      )
    }

}

case class SecurityConfiguration(
    host: Option[String],
    port: Option[Int],
    basePath: Seq[String],
    redirectOnLoginPath: Option[Seq[String]],
    redirectOnLogoutPath: Option[Seq[String]],
    clientId: String,
    clientSecret: String,
    serverKey: String,
    validEmails: Option[Seq[String]]) {
  // Without a list of valid emails, every user is accepted.
  def asUserInfoValidator: UserInfo => Future[Boolean] =
    // The match runs once, when the validator is built, so the returned function never re-inspects
    // validEmails.
    validEmails match {
      case Some(emails) =>
        // Matching is exact and case-sensitive, so a present but empty list rejects every user,
        // unlike None.
        userInfo => Future.successful(emails.contains(userInfo.email))
      case None => _ => Future.successful(true)
    }
}
