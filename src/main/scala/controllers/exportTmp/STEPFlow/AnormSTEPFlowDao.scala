/*
 * Runs Anorm SQL queries that read the establishments tied to one STEP installation code, along
 * with their emissions, analyses and declarations. Each query runs on the caller's implicit JDBC
 * connection, and a model parser maps every row into the returned Seq. Three queries reach the
 * STEP through the basin link, then the basin, then the basin's installation, whose code must
 * equal the STEP argument. The theoretical-emissions query matches codestep on the link table
 * directly. Every query drops sites whose statutactivite is '1' and installations whose end date
 * falls before a fixed cutoff. The class keeps no state, so its methods can be called in any
 * order.
 */
package controllers.exportTmp.STEPFlow

import java.sql.Connection
import anorm._
import controllers.exportTmp.STEPFlow.model._
import javax.inject.Inject

/**
 * The constructor takes no arguments, so Guice can build this class directly; STEPFlowDao names it
 * as its default implementation.
 */
class AnormSTEPFlowDao @Inject() extends STEPFlowDao {


  /**
   * Lists the distinct industrial establishments (typeinstallation 1, with a siret) linked to the
   * STEP, with their labels, commune, coordinates and linking basin. The interpolated $STEP is
   * passed as a bind parameter. Rows are sorted by category label, commune name, then
   * establishment name, and no match yields an empty Seq.
   */
  override def get_Etablissements(STEP: Int)(implicit c: Connection): Seq[Flow_Etablissements] = {
    // A site's category falls back to its activity's category when the site's own is null. The
    // champ test keeps only code-list entries for the matching field, or entries with no field.
    // For example, a site with a null category whose activity has category 2 gets the label for
    // code 2.
    SQL"""
            select distinct LEX_Categories.libelle, communes.nom, aep_installations.nom, siret, communes.codecommune ,
            inst_sites_indus.codeactivite, inst_activites.libelle, conventionDeversement, LEX_Effectifs.libelle, icpe, aep_installations.x, aep_installations.y,
            step.identifiant, step.nom , inst_sites_indus.trancheeffectif, identifiantBassin, nomBassin
            from aep_installations left join inst_sites_indus on (aep_installations.codeinstallation=inst_sites_indus.codeinstallation)
            left join communes on (aep_installations.codecommune=communes.codecommune)
            left join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
            left join codes_sandre LEX_Categories on (LEX_Categories.code=COALESCE(inst_sites_indus.categorieActivite, inst_activites.categorieActivite) and (LEX_Categories.champ='ACTIVITES.CATEGORIE' or LEX_Categories.champ is null))
            left join codes_sandre LEX_Effectifs on (inst_sites_indus.trancheeffectif=LEX_Effectifs.code and (LEX_Effectifs.champ='SITE_INDUS.EFFECTIF' or LEX_Effectifs.champ is null))
            inner join INST_step_bassins_etablissements liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            inner join INST_step_bassins Bassins on (liens_bassins.idBassin=Bassins.idBassin)
            inner join aep_installations step on (bassins.codeinstallation=step.codeinstallation)
            where aep_installations.typeinstallation=1
            and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018')
            and siret is not null
            and step.codeinstallation=$STEP
            order by 1,2,3
             """.as(Flow_Etablissements.parser.*)
  }

  /**
   * Returns per-company and per-employee daily flux ratios for establishments linked to the STEP,
   * limited to the given parameter codes. Anorm expands the Seq into one placeholder per element
   * inside the IN list. Rows where both flux values are 0 are dropped, and the result is ordered
   * by siret, then parameter code.
   */
  override def get_Emissions_Theo(STEP: Int, parameters: Seq[String])(implicit c: Connection): Seq[Flow_Emissions_Theo] = {
    // The two UNION branches split sites into complementary groups. The first labels as
    // 'Industrie' any site with effective category 1, an ICPE flag, a discharge convention or any
    // declaration row. The second takes the rest and names them from the category: 4 gives
    // 'Agriculture', null gives 'Assimilés domestique', and a category outside 2 to 5 gives NULL.
    // A sourcedonnees of 0 maps to 'RSDE', and anything else, NULL included, maps to 'BDREP'.
    // UNION also removes duplicate rows.
    SQL"""
            select siret, trancheeffectif, 'Industrie', case when sourcedonnees=0 then 'RSDE' else 'BDREP' end sourcedonnees,
            inst_activites_emissions.codeparametre, analyses_parametres.nom, fluxkgjourentreprise, fluxkgjouremploye
            from inst_activites_emissions
            inner join analyses_parametres on (inst_activites_emissions.codeParametre=analyses_parametres.code)
            inner join inst_sites_indus on (inst_activites_emissions.codeActivite=inst_sites_indus.codeActivite )
            inner join aep_installations on (aep_installations.codeInstallation=inst_sites_indus.codeinstallation and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018'))
            inner join inst_step_bassins_etablissements Liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            left join inst_activites activite on (activite.codeactivite = inst_activites_emissions.codeactivite)
            where (COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 1
            or (
                inst_sites_indus.icpe
                or inst_sites_indus.conventiondeversement
                or exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation)
            ))
            and (fluxkgjourentreprise<>0 or fluxkgjouremploye <>0)
            and siret is not null
            and analyses_parametres.code in ($parameters)
            and Liens_Bassins.codestep=$STEP
            union
            select siret, trancheeffectif,
                CASE
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 2 then 'ARTISAN'
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 4 then 'Agriculture'
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 5 then 'Hospitalier'
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) = 3 then 'Assimilés domestique'
                    WHEN COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) is null then 'Assimilés domestique'
                END, case when sourcedonnees=0 then 'RSDE' else 'BDREP' end sourcedonnees,
            inst_activites_emissions.codeparametre, analyses_parametres.nom, fluxkgjourentreprise, fluxkgjouremploye
            from inst_activites_emissions
            inner join analyses_parametres on (inst_activites_emissions.codeParametre=analyses_parametres.code)
            inner join inst_sites_indus on (inst_activites_emissions.codeActivite=inst_sites_indus.codeActivite )
            inner join aep_installations on (aep_installations.codeInstallation=inst_sites_indus.codeinstallation and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018'))
            inner join inst_step_bassins_etablissements Liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            left join inst_activites activite on (activite.codeactivite = inst_activites_emissions.codeactivite)
            where COALESCE(inst_sites_indus.categorieActivite, activite.categorieActivite) is distinct from 1
            and inst_sites_indus.icpe is not true
            and inst_sites_indus.conventiondeversement is not true
            and not exists (select codeinstallation from inst_activites_declarations where codeinstallation = inst_sites_indus.codeinstallation)
            and (fluxkgjourentreprise<>0 or fluxkgjouremploye <>0)
            and siret is not null
            and analyses_parametres.code in ($parameters)
            and Liens_Bassins.codestep=$STEP
            order by 1,5
           """.as(Flow_Emissions_Theo.parser.*)
  }

  /**
   * Lists each analysis result and its comment for every establishment linked to the STEP, ordered
   * by STEP identifier, commune code and siret. The activity, commune and parameter labels come
   * from left joins, so a row is kept with NULL labels when a code has no match.
   */
  override def get_Emissions_Conv_Etablis(STEP: Int)(implicit c: Connection): Seq[Flow_Emissions_Conv_Etablis] = {
    SQL"""
            select step.identifiant, step.nom, aep_installations.codecommune codeCommune, communes.nom commune, siret, aep_installations.nom etablissement, inst_sites_indus.codeactivite, inst_activites.libelle, codeparametre, analyses_parametres.libellelong, resultat, commentaireanalyse
            from inst_analyses inner join inst_sites_indus on (inst_analyses.codeInstallation=inst_sites_indus.codeInstallation)
            inner join aep_installations on (inst_analyses.codeInstallation=aep_installations.codeInstallation  and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018'))
            left join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
            left join communes on (communes.codecommune=aep_installations.codecommune)
            inner join INST_step_bassins_etablissements liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            inner join INST_step_bassins Bassins on (liens_bassins.idBassin=Bassins.idBassin)
            inner join aep_installations step on (Bassins.codeInstallation=step.codeInstallation)
            left join analyses_parametres on (analyses_parametres.code=inst_analyses.codeparametre)
            where step.codeinstallation=$STEP
            order by 1,3,5
           """.as(Flow_Emissions_Conv_Etablis.parser.*)
  }

  /**
   * Lists the pollutant quantities declared by establishments linked to the STEP, keeping only
   * declaration years from a fixed year onward, in the same order as get_Emissions_Conv_Etablis.
   * Unlike get_Etablissements, no siret or installation-type filter applies here.
   */
  override def get_Declaration_Etablis(STEP: Int)(implicit c: Connection): Seq[Flow_Declaration_Etablis] = {
    SQL"""
            select step.identifiant, step.nom, aep_installations.codecommune codeCommune, communes.nom commune, siret, aep_installations.nom etablissement, inst_sites_indus.codeactivite, inst_activites.libelle, polluant, quantite, unite
            from inst_activites_declarations inner join inst_sites_indus on (inst_activites_declarations.codeInstallation=inst_sites_indus.codeInstallation)
            inner join aep_installations on (inst_activites_declarations.codeInstallation=aep_installations.codeInstallation and (statutactivite is null or statutactivite<>'1') and (aep_installations.datefin is null or aep_installations.datefin>='01/01/2018'))
            left join inst_activites on (inst_sites_indus.codeactivite=inst_activites.codeactivite)
            left join communes on (communes.codecommune=aep_installations.codecommune)
            inner join INST_step_bassins_etablissements liens_Bassins on (inst_sites_indus.codeinstallation=Liens_Bassins.codeInstallation)
            inner join INST_step_bassins Bassins on (liens_bassins.idBassin=Bassins.idBassin)
            inner join aep_installations step on (Bassins.codeInstallation=step.codeInstallation)
            where anneedeclaration>=2018
            and step.codeinstallation=$STEP
            order by 1,3,5
           """.as(Flow_Declaration_Etablis.parser.*)
  }
}
