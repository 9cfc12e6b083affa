// Stand-in for the maker's private messaging library: the routing keys of the export exchange.
package fr.aquasys.rabbitmq.api.constant

object ExportRouting {
  val PING = "export.ping"

  // RPC calls, one key per handler.
  val EXPORT_RPC_TOPIC = "export.rpc.*"
  val EXPORT_TO_FILE = "export.rpc.exportToFile"
  val EXPORT_PLANNING = "export.rpc.exportPlanning"
  val GET_EXPLOITATIONS_SERVICES = "export.rpc.getExploitationsServices"
  val EXPORT_CONTACTS_SURVEY = "export.rpc.exportContactsSurvey"
  val EXPORT_CONSOS_EXPLOITATIONS = "export.rpc.exportConsosExploitations"
  val EXPORT_CONSOS_SURVEY = "export.rpc.exportConsosSurvey"
  val EXPORT_CONSOS_ALL_SURVEY = "export.rpc.exportConsosAllSurvey"
  val GET_EXPORT_AGENCY_SURVEY = "export.rpc.getExportAgencySurvey"
  val GET_EXPORT_SURVEY_USAGES_REAL = "export.rpc.getExportSurveyUsagesReal"
  val GET_EXPORT_SURVEY_NO_USES = "export.rpc.getExportSurveyNoUses"
  val EXPORT_PAR_FULL = "export.rpc.exportPARFull"
  val GET_EXPORT_VOLUMES_HISTO = "export.rpc.getExportVolumesHisto"
  val GET_EMPTY_DECLARATION_EDITION = "export.rpc.getEmptyDeclarationEdition"
  val GET_EMPTY_DECLARATION_EDITION_JSON = "export.rpc.getEmptyDeclarationEditionJson"
  val GET_SYNTHESE_EDITION = "export.rpc.getSyntheseEdition"
  val GET_FULL_DECLARATION_EDITION_JSON = "export.rpc.getFullDeclarationEditionJson"
  val GET_NOTIFICATION_EDITION = "export.rpc.getNotificationEdition"
  val EXPORT_STATE_PARCELS = "export.rpc.exportStateParcels"
  val EXPORT_STATE_PERIMETER = "export.rpc.exportStatePerimeter"
  val CREATE_INSTALLATION_EDITION = "export.rpc.createInstallationEdition"
  val MODEL_FILE_EXPORT = "export.rpc.modelFileExport"
  val GET_MODEL_FILES_BY_TYPE = "export.rpc.getModelFilesByType"
  val GENERATE_MODEL_PDF = "export.rpc.generateModelPdf"
  val AEP_EXPORT = "export.rpc.aepExport"

  val EXPORT_JOB_TOPIC = "export.job.*"
  val EXPORT_JOB_FACEBOOK = "export.job.facebook"

  val EXPORT_TMP_TOPIC = "export.tmp.*"
  val EXPORT_TMP_SCHEDULEDJOB = "export.tmp.scheduledjob"

  val ZENNERA_TOPIC = "export.zennera.*"
  val EXPORT_ZENNERA = "export.zennera.piezometry"
  val EXPORT_ZENNERA_QUALITO = "export.zennera.quality"
  val EXPORT_ZENNERA_ACK = "export.zennera.ack"

  val ALNEBEX_TOPIC = "export.alnebex.*"
  val EXPORT_ALNEBEX = "export.alnebex.campaign"
  val EXPORT_ALNEBEX_RAI = "export.alnebex.rai"

  val LORVONOR_TOPIC = "export.lorvonor.*"
  val EXPORT_LORVONOR = "export.lorvonor.quality"

  val QUALITY_RESEARCH_TOPIC = "export.research.*"
  val EXPORT_QUALITY_RESEARCH_STATS = "export.research.stats"

  val EXPORT_BRARALIO = "export.braralio"

  val EXPORT_ZENBERIO_FINISH = "export.zenberio.finish"
}
