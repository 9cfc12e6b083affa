// Stand-in for the maker's private data library: the agricultural links of exploitations, points and declarations.
package fr.aquasys.daeau.agri_mobile.links

package exploitation.contributors {

  import anorm.{Macro, RowParser}

  case class ExploitationContributor(contactCode: Option[Long], contributorType: Option[Int])

  object ExploitationContributor {
    val parser: RowParser[ExploitationContributor] = Macro.parser[ExploitationContributor]("codecontact", "typeintervenant")
  }
}

package exploitation.samplingPoint.sample {

  import anorm.{Macro, RowParser}

  // The agricultural characteristics of a sampling point (agri_prel).
  case class InstallationSample(idInstallation: Long, sampleType: Option[Int], sampleNature: Option[Int], bvCode: Option[Long],
                                accompanyingAquiferCode: Option[Long], lisaDbCode: Option[Int], carthageDbCode: Option[Int],
                                sandreCode: Option[String], droughtSector: Option[Int], zre: Option[Boolean],
                                miocene: Option[Boolean], reserveFlow: Option[Double], referenceVolume: Option[Double],
                                description: Option[String])

  object InstallationSample {
    val parser: RowParser[InstallationSample] = Macro.parser[InstallationSample]("codeinstallation", "typeprelevement",
      "natureprelevement", "codebv", "codenappeaccompagnement", "bdlisa", "bdcarthage", "codesandre", "secteursecheresse",
      "zre", "miocene", "debitreserve", "volumereference", "description")
  }
}

package exploitation.samplingPoint.sampleCasing {

  import anorm.{Macro, RowParser}
  import org.joda.time.DateTime

  // The work (well or borehole) of a sampling point (agri_prel_ouvrages).
  case class SampleCasing(depth: Option[Double], realizationDate: Option[DateTime], receiptNumber: Option[String],
                          receiptDate: Option[DateTime])

  object SampleCasing {
    val parser: RowParser[SampleCasing] = Macro.parser[SampleCasing]("profondeur", "datereal", "numrecepisse",
      "daterecepisse")
  }
}

package exploitation.samplingPoint.sampleTank {

  import anorm.{Macro, RowParser}

  // A water storage of a sampling point (agri_prel_reservoirs).
  case class SampleTankWithLinks(idTank: Option[String], capacity: Option[Double], tankType: Option[Int], fillingMode: Option[Int],
                                 sharedWater: Option[Boolean])

  object SampleTankWithLinks {
    val parser: RowParser[SampleTankWithLinks] = Macro.parser[SampleTankWithLinks]("identifiant", "capacite",
      "typereservoir", "moderemplissage", "partage")
  }
}

package declaration.updatedContributor {

  import anorm.{Macro, RowParser}

  // A contributor as the exploitant updated it in a declaration (agri_declarations_intervenants_maj).
  case class UpdatedContributorWithLinks(idContributor: Option[Long], contactType: Option[Int], name: Option[String],
                                         road: Option[String], addressComplement: Option[String], cityCode: Option[String],
                                         postalCode: Option[String], phoneTel: Option[String], mobile: Option[String],
                                         fax: Option[String], email: Option[String], siret: Option[String],
                                         pacage: Option[String])

  object UpdatedContributorWithLinks {
    val parser: RowParser[UpdatedContributorWithLinks] = Macro.parser[UpdatedContributorWithLinks]("codeintervenant",
      "typecontact", "nom", "rue", "complementadresse", "codecommune", "codepostal", "telephone", "portable", "fax", "email",
      "siret", "pacage")
  }
}
