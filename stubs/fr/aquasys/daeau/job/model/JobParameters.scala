// Stand-in for the maker's private job library: the parameters of a job message.
package fr.aquasys.daeau.job.model

import play.api.libs.json.{JsValue, Json, Reads}

case class JobParameters(jobExecutionId: Long,
                         user: Option[String] = None,
                         path: Option[String] = None,
                         pathType: Option[String] = None,
                         parameters: Option[Seq[String]] = None,
                         filters: Option[JsValue] = None,
                         propertiesFile: Option[Boolean] = None,
                         dataTypes: Option[Seq[String]] = None,
                         isManualImport: Option[Boolean] = None)

object JobParameters {
  implicit val reads: Reads[JobParameters] = Json.reads[JobParameters]
}
