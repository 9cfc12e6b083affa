// Stand-in for the maker's private quality library: an analysis of AnalysisDao.searchAnalysis with its station.
package fr.aquasys.daeau.quality.domain.output

import fr.aquasys.daeau.quality.domain.SearchAnalysisResult
import fr.aquasys.daeau.quality.model.QualitometerLight

case class SearchAnalysisOutput(analysis: SearchAnalysisResult, qualitometer: QualitometerLight)
