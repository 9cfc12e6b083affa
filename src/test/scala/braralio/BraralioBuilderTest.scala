/*
 * Calls BraralioBuilder.getBraralioNode for station ST00000001, with three points and both valid
 * and brute measures asked for, and reads every observation as (series code, date, value). The
 * series code is the station code followed by the sensor code.
 */
package braralio

import fr.aquasys.daeau.referentials.contributor.model.ContributorLight
import fr.aquasys.daeau.station.links.pointprel.PointPrel
import fr.aquasys.daeau.station.model.SmallMeasure
import org.joda.time.DateTime
import org.junit.Assert._
import org.junit.Test

class BraralioBuilderTest {

  private val points = Seq(PointPrel(1, "ST00000001P1", 1, 4), PointPrel(2, "ST00000001P2", 2, 4), PointPrel(3, "ST00000001P3", 1, 5))

  private def node(measures: List[SmallMeasure], typeIdStr: String) =
    BraralioBuilder.getBraralioNode("ST00000001", ContributorLight(Some(1), Some("123"), None), measures,
      BraralioFilter(validMeasures = Some(true), bruteMeasures = Some(true)), points, typeIdStr, "C1")

  // (code of the series, date, value) of every observation.
  private def observations(n: scala.xml.Node) = (n \\ "SerieObsHydro").flatMap(s => (s \\ "ObsHydro").map(o =>
    ((s \ "CdStationHydro").text + (s \ "CdCapteur").text, (o \ "DtObsHydro").text, (o \ "ResObsHydro").text))).toSet

  @Test
  def heightsAreInMillimetresAndFlowsInLitresPerSecondRoundedAtThreeDecimals(): Unit = {
    // A height of 0.0123456 is multiplied by 1000 and rounded to 3 decimals, giving 12.346, on the
    // series of point P1 chosen by the measure's fourth field, 1.
    val heights = node(List(SmallMeasure(new DateTime(2024, 3, 1, 10, 0), 0.0123456, 0.0123456, 1, 1, 1, None)), "H")
    assertEquals(Set(("ST00000001P1", "2024-03-01T10:00:00", "12.346")), observations(heights))
    val flows = node(List(SmallMeasure(new DateTime(2024, 3, 1, 10, 0), 10, 10, 3, 1, 1, None)), "Q")
    // A flow of 10 is divided by 3.6, giving 2.7778 and then 2.778, on the series of point P3
    // chosen by the fourth field, 3.
    assertEquals(Set(("ST00000001P3", "2024-03-01T10:00:00", "2.778")), observations(flows))
  }

  // Validated values go day by day to the station: from the main point, or else from a secondary one.
  @Test
  def everyDayOfValidatedMeasuresGoesToTheStation(): Unit = {
    val validated = node(List(
      SmallMeasure(new DateTime(2024, 3, 1, 10, 0), 1.2, 1.2, 1, 3, 1, None),
      SmallMeasure(new DateTime(2024, 3, 2, 9, 0), 1.5, 1.5, 2, 4, 1, None)), "H")
    // The two measures come from points 1 and 2, with fifth fields 3 and 4, yet both appear on the
    // station series, scaled by 1000: 1.2 becomes 1200.0 and 1.5 becomes 1500.0.
    assertEquals(Set(("ST00000001", "2024-03-01T10:00:00", "1200.0"), ("ST00000001", "2024-03-02T09:00:00", "1500.0")),
      observations(validated).filter(_._1 == "ST00000001"))
  }
}
