// Stand-in for the maker's private user library: a saved filter of a module, a query and its parameters.
package fr.aquasys.daeau.user.model

import anorm.{Macro, RowParser}

case class UserFilter(filterSelection: Option[String], link_parameters: Option[List[String]])

object UserFilter {
  val parser: RowParser[UserFilter] = Macro.parser[UserFilter]("requete", "parametres")
}
