/*
 * Reports whether a search produced results, so the caller can swap views.
 */
package comm.mscbas.bstplyr.interfaces;

public interface EBOnSearchResult {
    void noResultFound();

    void ResultFound();
}
