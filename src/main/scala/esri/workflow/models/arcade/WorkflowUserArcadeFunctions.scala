/*
 * Exposes an Arcade function that returns the request user's group ids, encoded according to the
 * implicit parse mode.
 */
package esri.workflow.models.arcade

import com.esri.arcgis.arcade.fn.FunctionAnnotations.NewFunctionAPI
import esri.workflow.da.Database
import esri.workflow.da.featureLayer.RequestContext
import esri.workflow.models.portal.User
import play.api.Configuration

class WorkflowUserArcadeFunctions(db: Database, override val config: Configuration)(implicit ctx: RequestContext, user: User, parseMode: ArcadeParseMode) extends ArcadeFunctions {

  import ArcadeHelper._

  @NewFunctionAPI
  def UserGroups(username: String): String = {
    // Any other username fails assertArcade; a user with no groups encodes zero values.
    assertArcade(user.username == username, "Incorrect username passed to UserGroups")
    encodeValues(user.groups.getOrElse(Seq()).map(_.id): _*)(parseMode)
  }
}
