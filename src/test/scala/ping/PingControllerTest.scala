/*
 * One RPC round trip on the ping routing key checks that the started application answers {"ping":
 * "pong"}.
 */
package ping

import org.junit.Assert.assertEquals
import fr.aquasys.rabbitmq.api.constant.ExportRouting
import org.junit.Test
import play.api.libs.json.Json
import support.TestSupport._

class PingControllerTest {

  @Test
  def pingIsAnswered(): Unit = {
    app
    assertEquals(Json.obj("ping" -> "pong"), Json.parse(call(ExportRouting.PING, "{}")))
  }
}
