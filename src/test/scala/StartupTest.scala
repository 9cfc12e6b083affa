/*
 * Starts the application over rows left in export_tmp and jobs_execution and checks what start-up
 * does to them. An export with statut 2 ends with statut 4, and an execution inserted before start
 * then reads codestatut 7. With no such export, the execution is expected to read as None.
 */
import anorm.SqlParser.scalar
import anorm._
import org.junit.Assert._
import org.junit.Test
import support.TestSupport._

class StartupTest {

  private def exportStatus(id: Int) = withConnection(implicit c => SQL"select statut from export_tmp where id = $id".as(scalar[Int].single))

  private def executionStatus(id: Long) =
    withConnection(implicit c => SQL"select codestatut from jobs_execution where id = $id".as(scalar[Int].singleOpt))

  private def insertExecution() =
    // Inserts an execution of job -2 and returns the id the database generated for it.
    withConnection(implicit c => SQL"insert into jobs_execution(job_id) values (-2)".executeInsert(scalar[Long].single))

  private def cleanUp(exportId: Option[Int], executionId: Long): Unit = withConnection { implicit c =>
    exportId.foreach(id => SQL"delete from export_tmp where id = $id".executeUpdate())
    SQL"delete from jobs_execution where id = $executionId".executeUpdate()
  }

  @Test
  def startEndsTheExportsLeftRunning(): Unit = {
    val exportId = withConnection(implicit c =>
      SQL"insert into export_tmp(exporttype, statut) values ('stationsMeasures', 2)".executeInsert(scalar[Int].single))
    val executionId = insertExecution()
    val app = startApplication()
    // The finally block stops the application and deletes the rows even when an assertion fails,
    // so the next test starts from the same tables.
    try {
      assertEquals(4, exportStatus(exportId))
      assertEquals(Some(7), executionStatus(executionId))
    } finally {
      stopApplication(app)
      cleanUp(Some(exportId), executionId)
    }
  }

  @Test
  def startWithoutRunningExportLeavesExecutions(): Unit = {
    val executionId = insertExecution()
    val app = startApplication()
    try assertEquals(None, executionStatus(executionId))
    finally {
      stopApplication(app)
      cleanUp(None, executionId)
    }
  }
}
