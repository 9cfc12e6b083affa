// Stand-in for the maker's private job library: the states of a job-log row.
package fr.aquasys.daeau.job.model

object JobState {
  val INFO = "info"
  val SUCCESS = "success"
  val WARNING = "warning"
  val ERROR = "error"
  val NOTHING_TO_DO = "nothing_to_do"
}
