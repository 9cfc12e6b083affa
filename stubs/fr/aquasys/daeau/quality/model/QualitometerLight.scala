// Stand-in for the maker's private quality library: a quality station reduced to its id and code (qualitometres.codebss).
package fr.aquasys.daeau.quality.model

case class QualitometerLight(id: Double, code: String)
