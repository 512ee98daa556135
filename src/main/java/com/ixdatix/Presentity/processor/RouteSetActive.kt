/*
 * Switches the user's active route on the server, then mirrors the change in the app's route list
 * and broadcasts the route id with a success or failure state. Two list shapes are handled. A
 * single route group uses its true and false ids for its two states. In a list of separate routes,
 * one route becomes active and one previously active route is cleared. parserResult.success is
 * overwritten with whether the local update took place.
 */
package com.ixdatix.Presentity.processor

import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.ixdatix.Presentity.PresentityApplication
import com.ixdatix.Presentity.extensions.clone
import com.ixdatix.Presentity.parser.ParserResult
import com.ixdatix.Presentity.parser.xml.RouteSetActiveParser
import com.ixdatix.Presentity.route.PickRoutesDialog
import com.ixdatix.Presentity.route.RouteGroupInfo
import com.ixdatix.Presentity.route.RouteInfo

class RouteSetActive(appContext: PresentityApplication, processorContext: ProcessorContext) : ProcessorBase(appContext, processorContext), Processor
{
    // Set in sendRequest and read by processResponse and the broadcast.
    private var _routeId = 0

	override fun sendRequest(): RequestResult
	{
        _routeId = processorContext.extras.getInt("extra.route_id")
        val response = client.setRoute(appContext.appUser.extension, _routeId)
        return RequestResultBase(response)
    }


	override fun processResponse(result: RequestResult): ParserResult
	{
		val parser = RouteSetActiveParser()
		val parserResult = parser.parse(result)
        if(parserResult.success)
        {
            if(parser.success)
            {
                // The updated list is assigned back to the application as a whole rather than
                // edited in place.
                val routes = PresentityApplication.instance().routes.clone()
	            // single route group: the route id selects its true or false state
				if (routes.size == 1)
				{
					var routeGroup = routes[0] as RouteGroupInfo
					val builder = RouteGroupInfo.Builder(routeGroup)
					// With trueId 5 and falseId 6, route id 5 marks the group active and 6 marks
					// it inactive; any other id fails.
					if (_routeId == routeGroup.trueId)
					{
						builder.setActive(true)
						routeGroup = builder.build()
						PresentityApplication.instance().routes = listOf(routeGroup)
						parserResult.success = true
					}
					else if (_routeId == routeGroup.falseId)
					{
						builder.setActive(false)
						routeGroup = builder.build()
						PresentityApplication.instance().routes = listOf(routeGroup)
						parserResult.success = true
					} else
						parserResult.success = false
				}
				else // list of separate routes
				{
					// find index of the new active route, and of the currently active other route
					val activeRouteIndex = routes.indexOfFirst { rt -> rt?.id == _routeId }
					// This is the first route with a different id that is currently marked active.
					val oldActiveRouteIndex = routes.indexOfFirst { rt -> rt?.id != _routeId && rt?.isActive == true }

					// If route 3 is chosen while route 7 is active, 3 is set active and 7
					// inactive, and all other routes keep their flags. An id that is not in the
					// list fails without changing anything.
					if(activeRouteIndex > -1)
					{
						// activate the new route and deactivate the other one, if found
						val cBuilder = RouteInfo.Builder(routes[activeRouteIndex] as RouteInfo)
						cBuilder.isActive = true
						val updatedRoutes = routes.toMutableList()
						updatedRoutes[activeRouteIndex] = cBuilder.build()

						if (oldActiveRouteIndex > -1)
						{
							val builder = RouteInfo.Builder(routes[oldActiveRouteIndex] as RouteInfo)
							builder.isActive = false

							updatedRoutes[oldActiveRouteIndex] = builder.build()
						}
						PresentityApplication.instance().routes = updatedRoutes
						parserResult.success = true
					}
                    else
						parserResult.success = false
				}
            }
            else
                parserResult.success = false
        }

        // Runs for every outcome, including an unparsable reply, which reaches this point with
        // parserResult.success false.
        sendActiveRouteChanged(_routeId, parserResult.success)
        return parserResult
    }

    private fun sendActiveRouteChanged(routeId: Int, success: Boolean)
	{
		val bus = LocalBroadcastManager.getInstance(appContext)
		val intent = Intent(appContext, PickRoutesDialog.ActiveRouteStateChangedBroadCastReceiver::class.java)
		intent.action = ACTION
		intent.putExtra(EXTRA_LOGON_STATE_ROUTE_ID, routeId)
		// Listeners read state 1 for success and 2 for failure.
		if (success)
			intent.putExtra(EXTRA_LOGON_STATE_STATE, 1)
		else
			intent.putExtra(EXTRA_LOGON_STATE_STATE, 2)

		bus.sendBroadcast(intent)
	}

	companion object
	{
		const val ACTION = "com.ixdatix.presentity.ACTION_ROUTE_LOGON_STATE_CHANGED"
		const val EXTRA_LOGON_STATE_ROUTE_ID = "com.ixdatix.presentity.EXTRA_LOGON_STATE_ROUTE_ID"
		const val EXTRA_LOGON_STATE_STATE = "com.ixdatix.presentity.EXTRA_LOGON_STATE_STATE"
	}
}
