// Stand-in for the maker's private utilities: collections.
package fr.aquasys.utils

object AlgoUtil {
  def makeMapId[A, K](values: Seq[A], key: A => K): Map[K, A] = values.map(value => key(value) -> value).toMap
}
