/*
 * Sends job and step e-mails through an actor that loads cached SMTP settings, builds a courier
 * envelope and resends failed sends on a timer. A job or step request loads the settings and pipes
 * an EmailMessageInternal with attempt 0 back to this actor. That message starts the send and
 * replies Queued. The send's outcome comes back as Sent, which is forwarded to the requester, or
 * as SendFailed, which schedules a resend or reports Failed.
 */
package esri.workflow.actors

import java.nio.charset.StandardCharsets
import javax.inject.Inject
import javax.mail.internet.{AddressException, InternetAddress}

import courier.{Envelope, Multipart, Text}
import esri.workflow.WorkflowConstants
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.da.{ConfigDB, Database}
import esri.workflow.exceptions.MissingConfigItemException
import esri.workflow.models.da.SMTPProtocol
import esri.workflow.utils.CaseInsensitiveOrdered

import scala.collection.immutable.TreeMap
import scala.concurrent.duration._
import scala.util.Try
import scala.util.control.Exception.Catcher
import akka.actor.{Actor, ActorRef, Timers}
import EmailServerActor._
import akka.pattern.pipe
import play.api.Logger
import play.api.cache.AsyncCacheApi
import play.api.libs.Files

import scala.concurrent.{ExecutionContext, Future}

object EmailServerActor {
  /**
   * With maxAttempts of 10, a message that keeps failing is sent 10 times, with a one-minute wait
   * before each resend.
   */
  val messageDelay: FiniteDuration = 1.minute
  val maxAttempts = 10

}
class EmailServerActor @Inject()(db: Database, cache: AsyncCacheApi, mailerFactory: MailerFactory)
  extends Actor with Timers {

  private lazy val configDB: ConfigDB = db.configDB
  val logger: Logger = Logger(this.getClass)
  /**
   * The future transformations in this actor run on the dispatcher configured as
   * email-sender-dispatcher.
   */
  implicit val executionContext: ExecutionContext = context.system.dispatchers.lookup("email-sender-dispatcher")
  /**
   * The cache key is fixed, so ctx is only used to read the config database on a cache miss; a
   * missing or invalid required item fails the future with MissingConfigItemException.
   */
  def getSettings(ctx: RequestContext): Future[EmailSettings] = cache.getOrElseUpdate(WorkflowConstants.SystemSettings.smtpCacheKey) {
      configDB.getSettings(ctx).map { settingsSeq =>
        logger.trace("Retrieving e-mail settings")
        //filter out all the None values
        val settings = TreeMap(settingsSeq
          .filter(_.value.isDefined)
          .map(s => (s.propName, s.value.get)): _*)(CaseInsensitiveOrdered)
        val server = settings.getOrElse(WorkflowConstants.SystemSettings.smtpServer, {
          throw new MissingConfigItemException("Missing SMTP Server")
        })
        val defaultSender = settings.getOrElse(WorkflowConstants.SystemSettings.smtpDefaultSenderEmail, {
          throw new MissingConfigItemException("Missing SMTP Default Sender Email")
        })
        // No port setting gives None, "587" gives Some(587), and "abc" raises
        // MissingConfigItemException.
        val port = settings.get(WorkflowConstants.SystemSettings.smtpPort).map(p => Try {
            p.toInt
          }
            .recover {
              case _: NumberFormatException => throw new MissingConfigItemException("SMTP Port was not a valid number")
            }
            .get
        )

        val username = settings.get(WorkflowConstants.SystemSettings.smtpUsername)
        val password = settings.get(WorkflowConstants.SystemSettings.smtpPassword)

        // Either credential turns authentication on, but then both must be present; the protocol
        // falls back to SMTPProtocol.default when unset.
        val secureSettings = if (username.isDefined || password.isDefined) {
          logger.trace("Username or password is defined, so using secure settings")
          val protocol = settings.get(WorkflowConstants.SystemSettings.smtpProtocol)
            .map(SMTPProtocol.parse)
            .getOrElse(SMTPProtocol.default)
          Some(SecureSMTPSettings(username.getOrElse {
            throw new MissingConfigItemException("Both username and password need to be defined")
          },
            password.getOrElse {
              throw new MissingConfigItemException("Both username and password need to be defined")
            },
            protocol
          ))
        } else None

        // Only true or false in any letter case is read; anything else, such as yes, leaves HTML
        // off.
        val html = settings.get(WorkflowConstants.SystemSettings.smtpHTML).flatMap(s => Try {
          s.toBoolean
        }.toOption).getOrElse(false)

        EmailSettings(server, port, defaultSender, secureSettings, html)
      }
  }

  def receive: Receive = {
    case StepEmailMessage(emailMessage, jobId, stepId, ctx) => logger.trace(s"Sending e-mail $emailMessage")
      val s = sender()
      // The requester is the sender of the piped result, so a failed settings load reaches the
      // Status.Failure case and the requester gets Failed.
      getSettings(ctx).map(settings => EmailMessageInternal(emailMessage, StepEmailTimerKey(jobId, stepId, ctx), settings, 0, s)).pipeTo(self)(sender())
    case JobEmailMessage(emailMessage, jobId, ctx) => logger.trace(s"Sending e-mail $emailMessage")
      val s = sender()
      getSettings(ctx).map(settings => EmailMessageInternal(emailMessage, JobEmailTimerKey(jobId, ctx), settings, 0, s)).pipeTo(self)(sender())

    // Every send, first or resend, runs here; s is the requester captured at the start, kept in
    // the message so that resend outcomes still reach it.
    case EmailMessageInternal(emailMessage, key, settings, attempt, s) =>

      if (attempt > 0) {
        logger.trace(s"Resending e-mail $emailMessage")
      }

      // Exceptions while building the mailer, addresses or envelope reply Failed to the current
      // sender at once; only a failed send leads to a resend.
      Try {
        val mailer = mailerFactory.apply(settings.server, settings.port, settings.secureSettings)

        // A malformed address throws AddressException, and a sender setting that parses to no
        // address makes head throw; both end in Failed.
        val senderAddress = InternetAddress.parse(settings.defaultSenderEmail)
        val toRecipients = InternetAddress.parse(emailMessage.to.mkString(","))
        val ccRecipients = InternetAddress.parse(emailMessage.cc.mkString(","))
        val bccRecipients = InternetAddress.parse(emailMessage.bcc.mkString(","))
        def addAttachments(m: Multipart): Multipart = emailMessage.attachments.map { attachments => attachments.foldLeft(m) {
            case(m2, a) => m2.attach(Files.TemporaryFile.temporaryFileToFile(a.file), Some(a.alias))
        } }.getOrElse(m)

        // HTML bodies are always multipart; plain text is multipart only when attachments is Some,
        // even an empty one, and otherwise a single UTF-8 text part.
        val email = Envelope.from(senderAddress.head)
          .to(toRecipients: _*)
          .cc(ccRecipients: _*)
          .bcc(bccRecipients: _*)
          .subject(emailMessage.subject)
          .content(if (settings.html) {
            addAttachments(Multipart().html(emailMessage.body, StandardCharsets.UTF_8))
          } else if (emailMessage.attachments.isDefined) {
            addAttachments(Multipart().text(emailMessage.body))
          } else {
            Text(emailMessage.body, StandardCharsets.UTF_8)
          })

        mailer(email).map{ _ =>
          logger.trace(s"Message sent successfully: $emailMessage ")
          EmailServerResponseState.Sent
        }.recover { case t: Throwable =>
          //a failed send is reported back to this actor with the attempt count increased, so it can be retried
          logger.debug(s"Sending message failed: $emailMessage. Error:", t)
          SendFailed(EmailMessageInternal(emailMessage, key, settings, attempt + 1, s))
        }.pipeTo(self)(s)

        // Queued is sent once, right after the first send starts and before its outcome is known.
        if (attempt == 0) {
          s ! EmailServerResponse(EmailServerResponseState.Queued)
        }
      }.recover(handleExceptions)

    case SendFailed(msg) =>
      // attempt counts failed sends: the tenth failure arrives with attempt 10, which is not below
      // maxAttempts, so Failed is reported instead of another resend.
      if (msg.attempt < maxAttempts) {
        logger.trace(s"Retrying message ${msg.emailArgs} in $messageDelay")
        // Each retry gets its own timer key, so pending retries for the same job or step do not replace each other.
        timers.startSingleTimer((msg.key, java.util.UUID.randomUUID()), msg, messageDelay)
        sender ! EmailServerResponse(EmailServerResponseState.Retrying)
      } else {
        logger.warn(s"Email ${msg.emailArgs.toString} failed to send $maxAttempts times. Check SMTP settings")
        sender ! EmailServerResponse(EmailServerResponseState.Failed)
      }

    case EmailServerResponseState.Sent =>
      sender ! EmailServerResponse(EmailServerResponseState.Sent)

    //a failed future piped to this actor arrives as a Status.Failure
    case akka.actor.Status.Failure(t) => handleExceptions(t)

  }

  /**
   * Every throwable ends in a Failed reply to the current sender; the cases differ only in log
   * message and level.
   */
  val handleExceptions: Catcher[Unit] = {
    case t: AddressException =>
      logger.error("Could not send the email:", t)
      sender ! EmailServerResponse(EmailServerResponseState.Failed)
    case t: MissingConfigItemException  =>
      logger.error("Could not start email server:", t)
      sender ! EmailServerResponse(EmailServerResponseState.Failed)
    case t: Throwable =>
      logger.debug("Exception thrown in Email Server Actor:", t)
      sender ! EmailServerResponse(EmailServerResponseState.Failed)
  }

  /**
   * Identifies the job or step a message belongs to, and is paired with a random UUID to form
   * retry timer keys.
   */
  sealed trait EmailTimerKey
  case class JobEmailTimerKey(jobId: String, ctx: RequestContext) extends EmailTimerKey
  case class StepEmailTimerKey(jobId: String, stepId: String, ctx: RequestContext) extends EmailTimerKey

  case class SendFailed(emailMessage: EmailMessageInternal)
  /**
   * attempt is 0 for the first send and grows by one per failure; originalSender receives the
   * outcome replies.
   */
  case class EmailMessageInternal(
    emailArgs: EmailMessage,
    key: EmailTimerKey,
    settings: EmailSettings,
    attempt: Int,
    originalSender: ActorRef
  )
}
