import javax.inject.{Inject, Singleton}

import anorm.SqlStringInterpolation
import play.api.db.Database

/**
 * Runs code when the application starts. It uses a standard
 * Guice feature to eagerly instantiate this class.
 *
 * @see [[Module]] for how this class is bound and instantiated.
 */
@Singleton
class OnStartupModule @Inject() (database:Database) {

  // The body runs in the constructor, so it executes once per injector creation, on one pooled
  // connection.
  database.withConnection(implicit c => {
    val res = SQL"UPDATE export_tmp set statut = 4 where statut = 2".executeUpdate()

    // The jobs_execution update is skipped when no export_tmp row had statut 2.
    if(res > 0){
      SQL"UPDATE jobs_execution SET codestatut=7 WHERE codestatut IS NULL and job_id = -2".executeUpdate()
    }

  })
}
