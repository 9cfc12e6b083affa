/*
 * Inserts and deletes a fixed quality dataset, each as one multi-statement string. Sample dates
 * are computed from now(), so sliding-period tests keep the same outcome whenever they run.
 * prelevements rows are copied from the operations, so each sample number equals its operation
 * code. The saved research stores as JSON both stations, both parameters and the threshold list,
 * which the export job reads back.
 */
package support

import support.TestSupport.sql

/** Two quality stations with three samples (3 years, 6 months and 1 month old; the second of S1 in a campaign, at a
  * point), their analyses and a threshold list. */
object QualityRows {
  val S1 = 8101
  val S2 = 8102
  val ThresholdList = 81
  /**
   * A Long, because ExportResearchParam takes the research id as one.
   */
  val Research = 8100L
  val Campaign = 81

  /**
   * Nitrates: S1 has 30 and 60 and S2 has 12, all in unit U1 and fraction 23, the same key as the
   * threshold list with 25 and 50; S1's temperature analysis has no threshold.
   */
  def insert(): Unit = sql(s"""
    insert into communes values ('99001', 'Ville T');
    insert into qualitometres (codequalitometre, codebss, nom, codecommune) values ($S1, 'T$S1', 'Station A', '99001'),
      ($S2, 'T$S2', 'Station B', null);
    insert into qualitometres_points_operations (codequalitometre, codeoperation, datedebut, codeproducteur, supportbiologique,
      codepoint, codecampagne, protocolebiologique) values ($S1, 1, now() - interval '3 years', 70, 3, null, null, null),
      ($S1, 2, now() - interval '6 months', 71, 3, 1, $Campaign, 'M1'), ($S2, 1, now() - interval '1 month', 70, 3, null, null, null);
    insert into qualitometres_points values ($S1, 1, 'P1', 'Point 1');
    insert into campagnes_parametres values ($Campaign, '9340');
    insert into prelevements (numprelevement, codequalitometre, codeoperation, datedebut, codeproducteurprincipal)
      select codeoperation, codequalitometre, codeoperation, datedebut, codeproducteur from qualitometres_points_operations
      where codequalitometre in ($S1, $S2);
    insert into chroniques_analyses (numanalyse, numprelevement, codequalitometre, codeoperation, resultat, codeparametre,
      codeunite, coderemarque, codefraction) values (1, 1, $S1, 1, 30, '9340', 'U1', '1', '23'),
      (2, 2, $S1, 2, 60, '9340', 'U1', '1', '23'), (3, 2, $S1, 2, 0.02, '9301', 'U2', '10', '23'),
      (1, 1, $S2, 1, 12, '9340', 'U1', '1', '23');
    insert into analyses_parametres (code, nom) values ('9340', 'Nitrates T'), ('9301', 'Temperature T');
    insert into analyses_unites (code, symbole) values ('U1', 'mg/L');
    insert into seuils_parametres (codeseuil, codeparametre, codeunite, codefraction, seuil1, seuil2)
      values ($ThresholdList, '9340', 'U1', '23', 25, 50);
    insert into qualite_recherches values ($Research, 'Recherche T',
      '{"stations": [$S1, $S2], "parameters": ["9340", "9301"], "threshold": $ThresholdList}');""")

  /**
   * The parameters, the unit and the commune are deleted by code regardless of who inserted them,
   * as are all operations and analyses of the two stations.
   */
  def delete(): Unit = sql(s"""
    delete from communes where codecommune = '99001';
    delete from qualitometres where codequalitometre in ($S1, $S2);
    delete from qualitometres_points_operations where codequalitometre in ($S1, $S2);
    delete from qualitometres_points where codequalitometre in ($S1, $S2);
    delete from campagnes_parametres where codecampagne = $Campaign;
    delete from prelevements where codequalitometre in ($S1, $S2);
    delete from chroniques_analyses where codequalitometre in ($S1, $S2);
    delete from analyses_parametres where code in ('9340', '9301');
    delete from analyses_unites where code = 'U1';
    delete from seuils_parametres where codeseuil = $ThresholdList;
    delete from qualite_recherches where id = $Research;""")
}
