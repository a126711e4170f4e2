/*
 * Contract the holes helper drives: reload and loadNext return a hole with its request observable,
 * which the helper transforms and hands back through onNewData.
 */
package cat.face.paging.holes

import io.reactivex.Observable

interface HolesDataSource<Hole, Result> {
    fun reload(helper: HolesHelper<Hole>): Pair<Hole?, Observable<Result>>
    fun loadNext(helper: HolesHelper<Hole>, hole: Hole): Pair<Hole, Observable<Result>>
    fun visibleHole(scrollToTop: Boolean): Hole?
    fun onNewData(helper: HolesHelper<Hole>, data: Pair<Hole?, Observable<Result>?>, isReload: Boolean)
}
