/*
 * Loads the default Typesafe configuration once and renders it as concise JSON.
 */
package util

object ConfUtil {
  val conf = com.typesafe.config.ConfigFactory.load().root.render(com.typesafe.config.ConfigRenderOptions.concise())
}
