/*
 * Builds INSERT and SELECT statement texts for Anorm from a table name and column names, leaving
 * every value as a {name} placeholder to bind later.
 */
package util

import anorm._

object AbstractDao{

  def insert(table: String, fields: Seq[String]): SqlQuery = {
    SQL(getStringInsert(table, fields))
  }

  // Values are left as named placeholders ({field}) to be bound on the query
  def getStringInsert(table: String, fields: Seq[String]) = {
    s"INSERT INTO ${table}(${fields.mkString(",")}) VALUES(${fields.map(it => s"{${it}}").mkString(",")})"
  }

  def find(table: String, id: Long) = {
    findBy(table, "id")
  }

  def findBy(table: String, field: String) :String = {
    findBy(table, List(field))
  }

  def findBy(table: String, fields: Seq[String]) : String = {
    // Fields a and b give WHERE a={a} AND b={b}, while an empty list leaves a bare WHERE with
    // nothing after it.
    s"""SELECT * FROM ${table} WHERE ${fields.map(field => s"${field}={${field}}").mkString(" AND ")}"""
  }

}
