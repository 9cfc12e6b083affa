// Stand-in for the maker's private contributor library: the contributors' DAO, injected in the quality export, which calls none of its members.
package fr.aquasys.daeau.contributor.itf

import com.google.inject.ImplementedBy

@ImplementedBy(classOf[AnormContributorDao])
trait ContributorDao

class AnormContributorDao extends ContributorDao
