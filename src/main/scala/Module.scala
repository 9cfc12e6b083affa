/*
 * Registers the startup hook and every controller with Guice as eager singletons, so each is built
 * when the injector is created rather than on first injection.
 */
import zenberio.ZenberioExportController
import com.google.inject.AbstractModule
import controllers.{ExportController, ExportJobController}
import controllers.exportTmp.ExportTmpController
import alnebex.controller.ALNEBEXController
import fr.aquasys.rabbitmq.api.Model
import braralio.BraralioController
import ping.PingController
import play.api.{Configuration, Environment}
import zennera.controller.ZenneraController
import norraTor.NorraTorExportControler
import lorvonor.controller.LorvonorController

class Module[T <: Model](environment: Environment, configuration: Configuration) extends AbstractModule {

  override def configure() = {
    // OnStartupModule does its database work in its constructor, so this eager binding is what
    // makes that work run when the application starts.
    bind(classOf[OnStartupModule]).asEagerSingleton
    // Eager binding also makes controller construction failures surface at startup.
    bind(classOf[ExportController]).asEagerSingleton
    bind(classOf[ExportJobController]).asEagerSingleton
    bind(classOf[ZenneraController]).asEagerSingleton
    bind(classOf[ALNEBEXController]).asEagerSingleton
    bind(classOf[LorvonorController]).asEagerSingleton
    bind(classOf[ZenberioExportController]).asEagerSingleton
    bind(classOf[PingController]).asEagerSingleton
    bind(classOf[ExportTmpController]).asEagerSingleton
    bind(classOf[BraralioController]).asEagerSingleton
    bind(classOf[NorraTorExportControler]).asEagerSingleton
  }
}
