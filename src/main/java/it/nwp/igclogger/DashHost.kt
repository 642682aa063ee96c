/*
 * Host contract: a scale percentage per page index, plus eleven no-argument action callbacks.
 */
package it.nwp.igclogger

interface DashHost {
  /** Percentuale di scala della pagina. */
  fun pageScalePct(page: Int): Int
  fun onToggle()
  fun openFiles()
  fun openSetup()
  fun onStatusTap()
  fun onLandList()
  fun onLandMap()
  fun onLandGps()
  fun onCompassTap()
  fun onCalClose()
  fun onOpenLast()
  fun onShare()
}
