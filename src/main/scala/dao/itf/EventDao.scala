/*
 * Marker trait with no members and no default Guice binding.
 */
package dao.itf

trait EventDao
