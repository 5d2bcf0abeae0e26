/*
 * Checks how SecurityConfiguration is read from HOCON and how users are accepted. Acceptance comes
 * either from the configuration's validator or from UserInfoValidator.fromSource. read wraps the
 * settings in a security block and decodes that block with Ficus. required supplies clientId,
 * clientSecret and serverKey, so each case varies only the keys under test.
 */
package uk.co.quarilix.aog.security

import akka.actor.ActorSystem
import akka.stream.scaladsl.Source
import com.typesafe.config.{ConfigException, ConfigFactory}
import net.ceedubs.ficus.Ficus._
import org.scalatest.concurrent.ScalaFutures
import org.scalatest.matchers.should.Matchers
import org.scalatest.wordspec.AnyWordSpec

import scala.concurrent.duration.DurationInt

class SecurityConfigurationSpec extends AnyWordSpec with Matchers with ScalaFutures {
  implicit override val patienceConfig: PatienceConfig = PatienceConfig(5.seconds)

  def read(settings: String): SecurityConfiguration =
    ConfigFactory.parseString(s"security { $settings }").as[SecurityConfiguration]("security")

  val required = """clientId = "id", clientSecret = "secret", serverKey = "key""""

  "securityConfigurationValueReader" should {
    "split basePath by slash and validEmails by comma, and give None for absent optional keys" in {
      // basePath "/app/v1/" yields app and v1 with the empty segments dropped. In validEmails the
      // blank entry between the two commas is dropped, which leaves two addresses.
      val configuration = read(s"""basePath = "/app/v1/", validEmails = "a@x.org, ,b@x.org", $required""")
      configuration shouldBe SecurityConfiguration(None, None, Seq("app", "v1"), None, None, "id", "secret", "key", Some(Seq("a@x.org", "b@x.org")))
    }

    "take an empty basePath as no segments and HOCON lists as they are" in {
      // The same keys also accept HOCON lists, which are taken element by element without
      // splitting.
      val configuration = read(s"""basePath = "", validEmails = ["a@x.org", "b@x.org"], redirectOnLoginPath = ["home", "in"], $required""")
      configuration.basePath shouldBe Seq()
      configuration.validEmails shouldBe Some(Seq("a@x.org", "b@x.org"))
      configuration.redirectOnLoginPath shouldBe Some(Seq("home", "in"))
    }

    "fail without a clientId" in {
      a[ConfigException.Missing] should be thrownBy read("""basePath = "", clientSecret = "secret", serverKey = "key"""")
    }
  }

  val ann = UserInfo(None, None, "ann@x.org", None)
  val bob = ann.copy(email = "bob@x.org")

  "asUserInfoValidator" should {
    "accept exactly the listed emails, and everyone without a list" in {
      val listed = read(s"""basePath = "", validEmails = "ann@x.org", $required""").asUserInfoValidator
      Seq(ann, bob, ann.copy(email = "Ann@x.org")).map(listed(_).futureValue) shouldBe Seq(true, false, false)
      // Without validEmails the validator accepts every user.
      read(s"""basePath = "", $required""").asUserInfoValidator(bob).futureValue shouldBe true
    }
  }

  "UserInfoValidator.fromSource" should {
    "accept an email the source emits and no other" in {
      implicit val system: ActorSystem = ActorSystem("fromSource")
      import system.dispatcher
      // The factory's source emits carl and ann, so ann is found and gives true, and bob is not
      // found and gives false.
      val validator = UserInfoValidator.fromSource(() => Source(List("carl@x.org", "ann@x.org")))
      (validator(ann).futureValue, validator(bob).futureValue) shouldBe ((true, false))
      // Terminates this test's own actor system so its threads do not outlive the test.
      system.terminate()
    }
  }
}
