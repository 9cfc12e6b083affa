// Stand-in for the maker's private utilities: labels of referential codes.
package fr.aquasys.utils

import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode

object ReferentialUtil {
  // The label of the code among the Sandre codes of the field, "" when unknown.
  def getSandreLabel(field: String, code: Long, codes: Seq[SandreCode]): String =
    codes.find(_.code == code).map(_.name).getOrElse("")
}
