/*
 * Groups the lists of codes, quick buttons, routes, dynamic fields, device classes and search
 * providers. Each list starts empty and is changed in place.
 */
package com.ixdatix.Presentity.data

import com.ixdatix.Presentity.callprofiles.Device
import com.ixdatix.Presentity.diversion.HvdCodeInfo
import com.ixdatix.Presentity.quickbuttons.QuickbuttonInfo
import com.ixdatix.Presentity.route.RouteInfo

data class AppData(
  val hvdCodes: MutableList<HvdCodeInfo> = mutableListOf(),
  val quickbuttons: MutableList<QuickbuttonInfo> = mutableListOf(),
  val routes: MutableList<RouteInfo> = mutableListOf(),
  val dynamicFields: MutableList<DynamicField> = mutableListOf(),
  val deviceClasses: MutableList<Device> = mutableListOf(),
  val searchProviders: MutableList<SearchProvider> = mutableListOf()
) {

  /**
   * True once at least one route has been added.
   */
  val haveRoutes: Boolean
    get() = routes.any()
}
