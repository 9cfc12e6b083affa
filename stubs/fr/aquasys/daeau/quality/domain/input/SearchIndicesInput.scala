// Stand-in for the maker's private quality library: the criteria of an index search.
package fr.aquasys.daeau.quality.domain.input

// indiceList: the parameter codes of the indices wanted (all when None). The slots are read by nobody here.
case class SearchIndicesInput(slot1: Seq[Int] = Nil, slot2: String = "", slot3: Option[String] = None,
                              indiceList: Option[Seq[String]] = None)
