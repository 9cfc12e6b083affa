/*
 * Declares four read queries keyed by a STEP installation code, each run on the caller's implicit
 * connection. @ImplementedBy makes Guice inject AnormSTEPFlowDao unless another binding is
 * configured.
 */
package controllers.exportTmp.STEPFlow

import java.sql.Connection
import com.google.inject.ImplementedBy
import controllers.exportTmp.STEPFlow.model._

@ImplementedBy(classOf[AnormSTEPFlowDao])
trait STEPFlowDao {

  def get_Etablissements(STEP: Int)(implicit c: Connection): Seq[Flow_Etablissements]

  def get_Emissions_Theo(STEP: Int, parameters : Seq[String])(implicit c: Connection): Seq[Flow_Emissions_Theo]

  def get_Emissions_Conv_Etablis(STEP: Int)(implicit c: Connection): Seq[Flow_Emissions_Conv_Etablis]

  def get_Declaration_Etablis(STEP: Int)(implicit c: Connection): Seq[Flow_Declaration_Etablis]
}
