/*
 * Mutable station record; codeLong joins nom and designation with "/".
 */
package model.bookmark

class Station {
  var code: String = _
  var nom: String = _
  var designation: String = _
  def codeLong = if (designation != null) {
    nom + "/" + designation
  } else {
    nom
  }
}
