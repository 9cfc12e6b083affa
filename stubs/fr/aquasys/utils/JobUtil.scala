// Stand-in for the maker's private utilities: the filters of a job message.
package fr.aquasys.utils

import fr.aquasys.daeau.job.model.{JobParameters, JobState}
import play.api.libs.json.{JsError, JsString, Json, Reads}

import scala.util.Try

object JobUtil {

  // The filters are a JSON object, or its text; missing or unreadable filters give the default.
  def getFilters[T](jobParameters: JobParameters, jobExecutionId: Long, jobLogUtil: JobLogUtil, default: T,
                    debug: Boolean = false)(implicit reads: Reads[T]): T =
    jobParameters.filters.map {
      case JsString(text) => Try(Json.parse(text)).getOrElse(JsString(text))
      case json => json
    } match {
      case None => default
      case Some(json) =>
        if (debug) jobLogUtil.log(jobExecutionId, JobState.INFO, "Filters : " + json, "")
        json.validate[T].fold(errors => {
          jobLogUtil.log(jobExecutionId, JobState.WARNING, "Invalid filters, default filters used : " + JsError.toJson(errors), "")
          default
        }, filters => filters)
    }
}
