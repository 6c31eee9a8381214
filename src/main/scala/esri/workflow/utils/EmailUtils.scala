package esri.workflow.utils

import akka.stream.Materializer
import akka.stream.scaladsl.FileIO
import esri.workflow.da.JobsDB
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.arcade.{ArcadeParseMode, ArcadeParser}
import esri.workflow.models.da.{AttachmentFile, DataStoreJob, DataStoreJobAttachmentDescription}
import esri.workflow.models.portal.User
import esri.workflow.utils.security.SanitizeUtil
import play.api.Logger
import play.api.libs.Files.TemporaryFileCreator

import javax.inject.Inject
import scala.collection.immutable.TreeSet
import scala.concurrent.{ExecutionContext, Future}
import scala.util.matching.Regex
import scala.util.{Failure}

class EmailUtils @Inject()
(
  jobsDB: JobsDB,
  arcadeParser: ArcadeParser,
  sanitizeUtil: SanitizeUtil,
  tfc: TemporaryFileCreator,
  zipHelper: ZipHelper
 )
 (
   implicit val ec: ExecutionContext,
   val mat: Materializer
 ) {
  private val logger = Logger(this.getClass)

  private val emailValidationRegEx: Regex = ".[@].".r

  def getAttachments
  (
    job: DataStoreJob,
    attachmentSelection: AttachmentSelectionType,
    attachmentFolder: Option[String]
  )
  (
    implicit ctx:RequestContext
  ):Future[Option[AttachmentFile]] = {
    attachmentSelection match {
      case AttachmentSelectionType.None =>
        Future.successful(None) // Nothing to do
      // Must stay above the general Folder case: with no folder text the mapped value would be
      // None, which collectEmbeddedAttachments reads as every folder.
      case AttachmentSelectionType.Folder if attachmentFolder.isEmpty =>
        Future.successful(None) // Selected folder but didn't supply a folder -- nothing to do
      case AttachmentSelectionType.All =>
        // This will get us all embedded attachments
        collectEmbeddedAttachments(job, None)
      // A value like "Photos, Docs" becomes Seq("Photos", "Docs").
      case AttachmentSelectionType.Folder =>
        // Process just this folder
        // Allow user to supply a comma-separated list of folders
        collectEmbeddedAttachments(
          job,
          attachmentFolder.map(_.split(",").map(_.trim))
        )
    }
  }

  private def collectEmbeddedAttachments
  (
    job:DataStoreJob,
    maybeFolders:Option[Seq[String]]
  )
  (
    implicit ctx:RequestContext
  ):Future[Option[AttachmentFile]] =
    for {
    // Get the attachment descriptions
      jobAttachments <- jobsDB.getJobAttachments(job.jobId)
      // We only want to deal with embedded attachments
      // Attachments added via URL are ignored
      embeddedAttachments = jobAttachments.filterNot(_.attachmentUri.isDefined)

      // Filter out the ones that aren't in one of the
      // selected folders if we're limiting the number
      // of folders
      attachments = maybeFolders match {

        // None indicates that we want all folders, including root
        case None => embeddedAttachments

        // Attachments without a folder (root) never pass this filter, so root files are only sent
        // when no folders are given.
        case Some(folders) =>
          // make a set of folders
          val folderSet = TreeSet(folders:_*)(CaseInsensitiveOrdered)
          embeddedAttachments.filter(a => a.folder.exists(f => folderSet.contains(f)))
      }

      _ = logger.trace(s"Filtered embedded attachments on job ${job.jobId} to ${attachments.map(a => s"${a.attachmentId} (${a.alias.getOrElse("No Alias")})").mkString(", ")}")

      // Handle the attachments we need to send
      // A single one is sent unzipped
      file <- {

        // A non-empty list with an empty tail holds exactly one attachment, which is sent under
        // its own filename rather than zipped.
        if( attachments.isEmpty ) {
          Future.successful(None)
        } else if( attachments.tail.isEmpty ) {
          // Just 1
          extractSingleAttachment(job, attachments.head)
        } else {
          // Need to zip them up
          zipAttachments(job, attachments)
        }
      }

    } yield {
      file
    }

  private def extractSingleAttachment
  (
    job: DataStoreJob,
    attachment: DataStoreJobAttachmentDescription
  )
  (
    implicit ctx: RequestContext
  ): Future[Option[AttachmentFile]] =
    for {
      // Get the data for the attachment
      (description, info, stream) <- jobsDB.getAttachment(job.jobId, attachment.attachmentId)

      // Create a new temporary file for the attachment
      tempFile = tfc.create()
      _ = logger.trace(s"Created temporary file ${tempFile.path.toAbsolutePath} for attachment ${attachment.attachmentId}")

      // Copy the stream to the temporary file
      result <- stream.runWith(FileIO.toPath(tempFile.path))

    } yield {
      // A failed copy becomes None instead of failing the future; a failure in getAttachment
      // itself still fails it.
      result.status.toEither match {
        case Left(e) =>
          logger.warn(s"Unable to retrieve attachment ${attachment.attachmentId} from ${job.jobId}", e)
          None

        case Right(_) =>
          logger.trace(s"Wrote attachment ${attachment.attachmentId} from ${job.jobId} to ${tempFile.path.toAbsolutePath}. Size = ${result.count}")
          // Map the row to a file
          val streamedFile = description.getFilename(info.attName)

          Some(AttachmentFile(streamedFile,tempFile))
      }
    }

  private def zipAttachments
  (
    job:DataStoreJob,
    attachments:Seq[DataStoreJobAttachmentDescription]
  )
  (
    implicit ctx: RequestContext
  ):Future[Option[AttachmentFile]] = {
    val tempFile = tfc.create()
    logger.debug(s"Created temporary file ${tempFile.path.toAbsolutePath} for zipped attachments")

    // Entries are prefixed with their folder, e.g. "Photos/site.jpg", so the zip keeps the folder
    // layout.
    zipHelper.zipFiles(
      attachments.toList, // The files to zip
      tempFile.path)(                              // The file to write to
      a =>                                         // Get the filename and stream for the attachment
        (for {
          (description, info, stream) <- jobsDB.getAttachment(job.jobId, a.attachmentId)
          filename = description.getFilename(info.attName)
          // Prepend the folder if necessary
          fullPath = description.folder.map(
            f => s"$f/$filename"
          ).getOrElse(filename)

          _ = logger.trace(s"Writing $fullPath to zipfile")
        } yield {
          fullPath -> stream
        }):Future[(String,akka.stream.scaladsl.Source[akka.util.ByteString, Any])]
    )
      .recover{
        // zipfile might fail
        case e:Throwable => akka.stream.IOResult(0L,Failure(e))
      }
      .map( result => {
        result.status match {
          // Both a failed IOResult and an exception turned into one by recover end up here; the 0
          // count is never read.
          case Failure(e) =>
            logger.error(
              s"Unable to write zipfile: ${e.getMessage}"
            )
            logger.debug(s"Error while writing zipfile:",e)
            None

          case util.Success(_) =>
            logger.debug(s"Done writing zipfile ${tempFile.path.toAbsolutePath}")
            // The zip is named after the job, e.g. a job named "Survey" gives "Survey.zip".
            Some(
              AttachmentFile(
                s"${job.jobName}.zip",
                tempFile
              )
            )
        }
      })
  }

  /**
   * Returns (to, cc, bcc, subject, body); a missing subject or body becomes "".
   */
  def parseEmailInfo
  (
    job:DataStoreJob,
    jobProgress: LatestJobProgressRecords,
    to: Option[Seq[String]],
    cc: Option[Seq[String]],
    bcc: Option[Seq[String]],
    subject: Option[String],
    body: Option[String],
    user: User,
    stepId:Option[String]
  )
  (
    implicit ctx:RequestContext
  ): (Seq[String],Seq[String],Seq[String],String,String) = {

    // If parseStrict yields nothing, the raw text is kept unchanged.
    def parseText(text:String):String = arcadeParser.parseStrict(
      ctx,
      user,
      Some(job),
      jobProgress,
      stepId
    )(
      text,
      ArcadeParseMode.Standard,
      false
    ).getOrElse(text)

    def parseMaybeText(text:Option[String]):Option[String] = text.map(parseText)

    // Several of the fields can contain expressions >:(
    def parseAddress(address:String):Seq[String] = {
      // Expressions must be surrounded by quotes
      if( address.startsWith("\"") && address.endsWith("\"") ) {
        // Drops one quote from each end; a lone quote character passes both checks and becomes an
        // empty expression.
        val strippedAddress = address.drop(1).dropRight(1)
        val addressParsed = parseText(strippedAddress)
        // This could be a comma-separated list of e-mails
        // Let's make sure it looks like an e-mail
        // (at least x@y)

        addressParsed
          .split(',')
          .toSeq
          .filter(
            value => emailValidationRegEx.findFirstMatchIn(value).isDefined
          )
          .map(_.trim)
      } else {
        // Unquoted addresses are neither evaluated nor checked against emailValidationRegEx.
        Seq(address)
      }
    }

    def parseAddressFields(addresses:Option[Seq[String]]):Seq[String] = {
      addresses.getOrElse(Seq()).flatMap(
        parseAddress
      )
    }

    val subjectParsed = parseMaybeText(subject)
    logger.debug(s"Decoding e-mail body: $body")
    // The body is decoded before Arcade parsing; the subject is parsed without decoding.
    val decodedBody = body.map(
      sanitizeUtil.safeDecode
    )
    logger.debug(s"Decoded e-mail body: $decodedBody")

    val bodyParsed = parseMaybeText(decodedBody)

    val toSeq = parseAddressFields(to)
    val ccSeq = parseAddressFields(cc)
    val bccSeq = parseAddressFields(bcc)

    logger.trace(s"Parsed e-mail to is $toSeq")
    logger.trace(s"Parsed e-mail cc is $ccSeq")
    logger.trace(s"Parsed e-mail bcc is $bccSeq")

    logger.trace(s"Parsed e-mail subject is $subjectParsed")
    logger.trace(s"Parsed e-mail body is $bodyParsed")

    // Only a warning; empty lists are still returned to the caller.
    if( toSeq.isEmpty && ccSeq.isEmpty && bccSeq.isEmpty ) {
      logger.warn("No email addresses found")
    }

    (toSeq,ccSeq,bccSeq,subjectParsed.getOrElse(""),bodyParsed.getOrElse(""))

  }
}
