package com.ixdatix.Presentity.data

data class AppData(
  val hvdCodes: List<Any?> = mutableListOf(),
  val quickbuttons: List<Any?> = mutableListOf(),
  val routes: List<Any?> = mutableListOf(),
  val dynamicFields: List<Any?> = mutableListOf(),
  val deviceClasses: List<Any?> = mutableListOf(),
  val searchProviders: List<Any?> = mutableListOf()
) {

  /**
   * True when routes has at least one entry, even if that entry is null.
   */
  val haveRoutes: Boolean
    get() = routes.any()
}
